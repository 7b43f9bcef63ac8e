/*
 * Shows the full overlay during an active call on top of BaseCallService, but only while the phone
 * is off hook. For outgoing calls, a runnable posted on the shared handler minimizes the overlay
 * six seconds after it is shown. minimizeDialog passes the call extras to
 * DuringCallMinimizedService before stopping. Showing the overlay also makes sure a preference
 * entry exists for the number, which RefreshMeService.syncCalls later attaches as a note to the
 * synced call.
 */
package me.getrefresh.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.error.report.ErrorReporter;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.ui.OutsideTouchLinearLayout;

public class DuringCallService extends BaseCallService {
    static final String TAG = DuringCallService.class.getName();
    private boolean outgoing;
    String analyticsName = "unknown";
    Intent callIntent;

    // Replaces the full dialog by the minimized one with the same call extras
    static void minimizeDialog(DuringCallService service) {
        // The pending auto-minimize is removed first so it cannot trigger a second minimize while
        // this service stops.
        service.cancelDelayedHide();
        Intent intent = new Intent(service, DuringCallMinimizedService.class);
        intent.putExtras(service.callIntent);
        service.startService(intent);
        service.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        dialogLayout = (OutsideTouchLinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_duringcall,
                null);
        dialogLayout.setOnTouchedOutsideAction(new DuringCallMinimizeCallback(this));
        ImageButton hideDialogButton = (ImageButton) dialogLayout.findViewById(R.id.hide_dialog);
        hideDialogButton.setOnClickListener(new DuringCallMinimizeListener(this));
        ImageButton writeNoteButton = (ImageButton) dialogLayout.findViewById(R.id.new_note);
        writeNoteButton.setOnClickListener(new DuringCallWriteNoteListener(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base class's START_NOT_STICKY result and its number and receiver setup.
        int retVal = super.onStartCommand(intent, flags, startId);
                    Log.d(TAG, "onStartCommand");

        callIntent = intent;

        outgoing = intent.getBooleanExtra("CA_OUTGOING", false);
        analyticsName = "Dialog_DuringCall_" + (outgoing ? "Out" : "In");

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any state other than off hook, such as ringing or idle, stops the service without
        // showing anything.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            stopSelf();
        } else {
            showDialog();
        }

        return retVal;
    }


    @Override
    protected final synchronized void showDialog() {
        // The base part sets contact, numberView and layoutParams, which every step below relies
        // on.
        super.showDialog();
        try {
            Log.d(TAG, "handleDialog");

            if (contact != null) {
                String impliedName = contact.sortKey;
                if (impliedName != null && !impliedName.isEmpty()) {
                    // When a name is shown, the number line is hidden.
                    numberView.setVisibility(View.GONE);
                }
            }

            if (!viewAdded)
                windowManager.addView(dialogLayout, layoutParams);

            viewAdded = true;
            AnalyticsTracker.getInstance().setScreenName(analyticsName);
            Log.d(TAG, "show during call dialog ");
            if (outgoing) {
                cancelDelayedHide();
                hideRunnable = new OutgoingMinimizeThread(this);
                // An outgoing call's overlay minimizes itself 6000 ms after it appears; the cancel
                // just before keeps only one such runnable pending.
                handler.postDelayed(hideRunnable, 6000L);
            }

            SharedPreferences prefs = RefreshMeHelper.getPreferences(this);
            // Writes the number's current value back, or "" when there is none, so the key exists;
            // syncCalls gives the stored value to a newly synced event for that number and then
            // removes the key.
            prefs.edit()
                    .putString(number, prefs.getString(number, ""))
                    .commit();

        } catch (Throwable ex) {
            Log.e(TAG, "Error in handle dialog", ex);
            ErrorReporter.report(ex);
        }
    }
}
