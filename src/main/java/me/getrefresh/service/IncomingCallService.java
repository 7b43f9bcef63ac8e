/*
 * Shows the overlay for a ringing incoming call on top of BaseCallService, adding the contact's
 * stored photo when there is one. Unlike the during-call overlay, it shows on every start without
 * checking the call state. Outside touches and the close button go to callbacks bound to this
 * service.
 */
package me.getrefresh.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.error.report.ErrorReporter;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.ui.OutsideTouchLinearLayout;

public class IncomingCallService extends BaseCallService {
    private static final String TAG = IncomingCallService.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        dialogLayout = (OutsideTouchLinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_incomecall,
                null);
        dialogLayout.setOnTouchedOutsideAction(new IncomingCallDismissCallback(this));
        ImageButton closeButton = (ImageButton) dialogLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new IncomingCallCloseListener(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retVal = super.onStartCommand(intent, flags, startId);
            Log.d(TAG, "onStartCommand");
        showDialog();
        return retVal;
    }

    @Override
    protected final synchronized void showDialog() {
        // The base part runs first and sets contact and layoutParams, which the photo and addView
        // steps below use.
        super.showDialog();
        try {
            Log.d(TAG, "handleDialog in EXTRA_STATE_RINGING");

            if (contact != null) {
                byte[] rawPhoto = contact.photo;
                // Photo bytes are optional; a null or empty array leaves the photo view untouched.
                if (rawPhoto != null && rawPhoto.length > 0) {
                    ImageView photoView = (ImageView) dialogLayout.findViewById(R.id.in_contactPhoto);

                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // image view empty.
                    Bitmap photo = BitmapFactory.decodeByteArray(
                            rawPhoto, 0, rawPhoto.length);

                    photoView.setImageBitmap(photo);
                }
            }
            // viewAdded prevents adding the same view again when another start arrives while the
            // phone is ringing.
            if (!viewAdded)
                windowManager.addView(dialogLayout, layoutParams);
            viewAdded = true;
            AnalyticsTracker.getInstance().setScreenName("Dialog_IncomingCall");
            Log.d(TAG, "show incoming call dialog");
        } catch (Throwable ex) {
            Log.e(TAG, "Error in handle dialog", ex);
            ErrorReporter.report(ex);
        }
    }
}
