/*
 * Shows a small overlay at the top right of the screen while a call is active, with buttons to
 * return to the full dialog, write a note, switch calls and close. It is started by
 * DuringCallService.minimizeDialog with that service's call extras. openFullDialog hands the same
 * extras back, so the two services swap places without losing the call details. The view is
 * inflated once in onCreate and reused across starts. onStartCommand stops the service when no
 * call is in progress and otherwise attaches the view once; onDestroy unregisters the phone-state
 * receiver and detaches the view.
 */
package me.getrefresh.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;

public class DuringCallMinimizedService extends Service {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View dialogView;
    private ImageButton openDialogButton;
    private ImageButton swapCallButton;
    private boolean viewAdded;

    String TAG = this.getClass().getName();
    /**
     * The last start intent, kept so its extras can be forwarded when the full dialog is restored.
     */
    Intent callIntent;
    BroadcastReceiver phoneStateReceiver = new MinimizedStateReceiver(this);
    private String callNumber = null;
    private IntentFilter phoneStateFilter = new IntentFilter();
    private boolean outgoing = false;
    String analyticsName = "unknown";
    /**
     * True when the start intent carries CA_MULTI_NUMBERS at all; the value of that extra is never
     * read.
     */
    private boolean multiNumbers = false;

    // Switches back to the full during-call dialog with the same call extras
    static void openFullDialog(DuringCallMinimizedService service) {
        Intent intent = new Intent(service, DuringCallService.class);
        // Copying all extras carries the number, direction and multi-number flag to
        // DuringCallService; stopSelf follows so this overlay is removed in onDestroy.
        intent.putExtras(service.callIntent);
        service.startService(intent);
        service.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Inflated without a parent because it is attached directly through the window manager.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_call_minimized, null);
        openDialogButton = (ImageButton) dialogView.findViewById(R.id.open_dialog);
        openDialogButton.setOnClickListener(new MinimizedRestoreListener(this));
        ImageButton writeNoteButton = (ImageButton) dialogView.findViewById(R.id.new_note);
        writeNoteButton.setOnClickListener(new MinimizedWriteNoteListener(this));

        // load up visual components
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Uses the same non-focusable, outside-watching, not-touch-modal flags as the full dialog,
        // but always the phone window type; gravity and margin are set in onStartCommand.
        layoutParams = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

        swapCallButton = (ImageButton) dialogView.findViewById(R.id.swap_call_button);
        swapCallButton.setOnClickListener(new MinimizedCallsListener(this));
        ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.close_dialog);
        closeButton.setOnClickListener(new MinimizedCloseListener(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        RefreshMeHelper.getPreferences(this);
        callIntent = intent;

        outgoing = intent.getBooleanExtra("CA_OUTGOING", false);
        callNumber = intent.getStringExtra("CA_NUMBER");
        multiNumbers = intent.hasExtra("CA_MULTI_NUMBERS");

        // With several numbers, the swap button takes the place of the restore button.
        if (multiNumbers) {
            swapCallButton.setVisibility(View.VISIBLE);
            openDialogButton.setVisibility(View.GONE);
        }

        Log.d(TAG, "onStartCommand number:" + callNumber);
        phoneStateFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, phoneStateFilter);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Idle means no call is ringing or active, so there is nothing to show; in any other state
        // the overlay is placed and shown.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            stopSelf();
        } else {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // 15% of the screen height down from the top right corner.
            layoutParams.verticalMargin = 0.15f;
            layoutParams.windowAnimations = android.R.style.Animation_Dialog;
            // viewAdded keeps a repeated start from adding the same view twice, which the window
            // manager rejects.
            if (!viewAdded)
                windowManager.addView(dialogView, layoutParams);

            viewAdded = true;
            // e.g. an outgoing call gives the screen name "Dialog_DuringCallMinimized_Out".
            analyticsName = "Dialog_DuringCallMinimized_" + (outgoing ? "Out" : "In");
            AnalyticsTracker.getInstance().setScreenName(analyticsName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (IllegalArgumentException e) {
            // Only a receiver that is not registered is tolerated; other IllegalArgumentExceptions
            // propagate.
            if (e.getMessage().contains("Receiver not registered")) {
                Log.w(TAG, "Tried to unregister the reciver when it's not registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
        try {
            // This fails when the view was never added, for example after stopping on an idle call
            // state; the failure is ignored.
            windowManager.removeView(dialogView);
        } catch (Exception e) {
           // view already removed;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
