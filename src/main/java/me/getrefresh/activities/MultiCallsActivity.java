/*
 * Shows a small dialog at the top of the screen while a phone call is in progress, with one row
 * per number from the CA_MULTI_NUMBERS extra. Each row shows the contact's sortKey and photo, or
 * the raw number, and clicking it runs StartCallServiceClickListener for that number. The
 * activity's own window is made untouchable and unfocusable so the call screen behind it stays
 * usable. onResume registers a phone-state receiver and shows the dialog only while the call is
 * off-hook; onPause unregisters the receiver and dismisses the dialog.
 */
package me.getrefresh.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.error.report.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;

public class MultiCallsActivity extends CalligraphyActivity {
    final String logTag = MultiCallsActivity.class.getName();

	/**
	 * Built with a reference to this activity; it is registered in onResume and unregistered in
	 * onPause.
	 */
	BroadcastReceiver callStateReceiver = new MultiCallsStateReceiver(this);
    private IntentFilter callStateFilter = new IntentFilter();

    private Dialog callDialog;
    private LinearLayout numbersContainer;
    /**
     * Raw list of String numbers taken from the intent extra; showCallDialog casts each entry back
     * to String.
     */
    private ArrayList callNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        callDialog = new Dialog(this, R.style.ActivityDialog);
        // Back and outside taps cannot cancel it; it closes only through dismiss in onPause or
        // when the activity finishes.
        callDialog.setCancelable(false);
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.dialog_multicalls);

        Window dialogWindow = callDialog.getWindow();
        Window activityWindow = this.getWindow();

        // These flags keep the activity window from taking touches, focus or input, and allow it
        // to show over the lock screen.
        activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        activityWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // No dimming or blurring behind the dialog
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Let touches outside the dialog reach the windows behind it
        dialogWindow.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        dialogWindow.setGravity(Gravity.TOP);
        // Vertical margin as a fraction of the screen height, so the dialog sits just below the
        // top edge.
        dialogWindow.getAttributes().verticalMargin = 0.02F;
        dialogWindow.getAttributes().y = 0;
        numbersContainer = (LinearLayout) callDialog.findViewById(R.id.lv_multiCalls);

        Intent intent = getIntent();
        callNumbers = intent.getStringArrayListExtra("CA_MULTI_NUMBERS");
        // With no numbers the activity finishes in onCreate; Android then skips onResume, so
        // showCallDialog never runs on a null list.
        if(callNumbers == null || callNumbers.size() == 0) {
            Log.d(logTag, "handleGetExtra no numbers received, finished.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        callStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(callStateReceiver, callStateFilter);

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int state = manager.getCallState();
        // The dialog makes sense only during an active call; any other state ends the activity.
        if (state != TelephonyManager.CALL_STATE_OFFHOOK) {
            // Just exit
            finish();
        } else {
            showCallDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every launch is expected to create a fresh instance, so a reused one just finishes.
        Log.w(logTag, "onNewIntent - shouldn't happen, finishing.");
        finish();
        super.onNewIntent(intent);
    }

    private synchronized void showCallDialog() {
        try {
            Log.d(logTag, "handleDialog:" + callNumbers);
            // Rows are rebuilt from scratch on every show, so repeated resumes do not duplicate
            // them.
            numbersContainer.removeAllViews();

            Iterator numberIterator = callNumbers.iterator();
            while(numberIterator.hasNext()) {
                String number = (String)numberIterator.next();

                View singleCall = View.inflate(this, R.layout.listrow_multicalls, null);

                TextView nameView = (TextView) singleCall.findViewById(R.id.nameTV);
                ImageView iconView = (ImageView) singleCall.findViewById(R.id.imgIcon);
                ContactEntry contact = CallEventStore.getInstance(this).getContact(number);

                if (contact != null) {
                    nameView.setText(contact.sortKey);
                    byte[] photoBytes = contact.photo;
                    // The photo is decoded only when bytes exist; otherwise the layout's default
                    // icon stays.
                    if(photoBytes != null && photoBytes.length > 0) {
                        Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(photoBytes));
                        iconView.setImageBitmap(photo);
                    }
                } else {
                    nameView.setText(number);
                }

                singleCall.setOnClickListener(new StartCallServiceClickListener(this, number));
                numbersContainer.addView(singleCall);
            }
            callDialog.show();

            AnalyticsTracker.getInstance().setScreenName("MultiCallsDialog");
        } catch(Throwable e) {
            Log.e(logTag, "Error in handle dialog", e);
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onPause() {
        try {
            // Only the "Receiver not registered" IllegalArgumentException is swallowed; any other
            // one is rethrown.
            unregisterReceiver(callStateReceiver);
        } catch(IllegalArgumentException e) {
            String msg = e.getMessage();
            if(msg.contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.w(logTag, "Tried to unregister the reciver when it's not registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }

        if(callDialog != null && callDialog.isShowing()) {
            callDialog.dismiss();
        }

        super.onPause();
    }

}
