/*
 * Provides the behaviour shared by the floating call overlays. Each subclass inflates dialogLayout
 * in its onCreate. Then onStartCommand here reads the number and state extras and registers the
 * phone-state receiver, and the subclass calls showDialog. showDialog fills in the number and
 * contact name, builds the window parameters and starts the history lookup, after which the
 * subclass adds the view to the window manager. Preferences kept per subclass hold a stored
 * vertical offset and height, and onDestroy undoes the pending hide, the receiver, the lookup task
 * and the window view.
 */
package me.getrefresh.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.error.report.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.adapters.ContactHistoryAdapter;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.ui.LongPressFrame;
import me.getrefresh.ui.OutsideTouchLinearLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseCallService extends Service {
    static final String TAG = BaseCallService.class.getName();


    /**
     * Inflated by each subclass in its onCreate; showDialog and onDestroy both rely on it being
     * set by then.
     */
    protected OutsideTouchLinearLayout dialogLayout;
    protected CallEventStore contactStore;
    protected TextView numberView;
    protected ListView listView;
    private View headerView;
    protected WindowManager windowManager;
    /**
     * Created anew in every showDialog call, so onDestroy only cancels the most recent lookup.
     */
    protected HistoryLoadTask lookupTask;
    protected String number = null;
    protected WindowManager.LayoutParams layoutParams;
    /**
     * Guards windowManager.addView, which rejects adding the same view twice; cleared in onDestroy
     * after the view is removed.
     */
    protected boolean viewAdded = false;
    protected ArrayList items;
    protected HashMap numberCache;
    protected Handler handler;
    protected ContactEntry contact;
    /**
     * Delayed action posted on handler; cancelDelayedHide removes it and clears this field so a
     * later one can be posted.
     */
    protected Runnable hideRunnable = null;
    SharedPreferences prefs;
    LongPressFrame bottomArea;
    protected ContactHistoryAdapter adapter;
    int lastTouchY;
    float lastTouchX;
    boolean touchHandled;
    String callState;
    protected IntentFilter phoneStateFilter = new IntentFilter();
    /**
     * Given this service at construction; registered on every onStartCommand and unregistered in
     * onDestroy.
     */
    BroadcastReceiver phoneStateReceiver = new StateChangeReceiver(this);

    /**
     * Always returns true after setting touchHandled, so its result can be returned directly from
     * a listener callback.
     */
    static boolean markTouchHandled(BaseCallService service) {
        service.touchHandled = true;
        return true;
    }

    static void toggleDragMode(BaseCallService service) {
        service.touchHandled = !service.touchHandled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        Log.d(TAG, "onCreate");
        // The store and window manager are fetched once here; showDialog and the subclasses use
        // both without null checks.
        contactStore = CallEventStore.getInstance(getApplicationContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        RefreshMeHelper.getPreferences(this);
        number = intent.getStringExtra("CA_NUMBER");
        callState = intent.getStringExtra("CA_STATE");

        // A missing CA_NUMBER stops the service, since the contact lookup and history task both
        // work from the number.
        if (number == null) {
            Log.d(TAG, "handleGetExtra no number received, finished.");
            stopSelf();
        }

        phoneStateFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, phoneStateFilter);
        // START_NOT_STICKY: if the process is killed, the overlay is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending hide is cancelled first so it cannot run against a service that is being
        // torn down.
        cancelDelayedHide();
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; only that message is logged, and any other such exception propagates.
            if (e.getMessage().contains("Receiver not registered")) {
                Log.w(TAG, "Tried to unregister the reciver when it's not registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
        if (lookupTask != null) {
            lookupTask.cancel(true);
        }
        try {
            // removeView throws when the view was never added, for example when the service
            // stopped before showing; that failure is only logged.
            windowManager.removeView(dialogLayout);
        } catch (Exception e) {
            Log.w(TAG, "Failed to remove view", e);
        }
        viewAdded = false;
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }


    protected synchronized void showDialog() {

        try {
            Log.d(TAG, "handleDialog in EXTRA_STATE_RINGING");

            // Up to the window parameters only the inflated view is changed; nothing is attached
            // to a window until the subclass adds it.
            numberView = (TextView) dialogLayout.findViewById(R.id.in_contactNumber);
            numberView.setText(number);


            contact = contactStore.getContact(number);

            if (contact != null) {
                TextView impliedName = (TextView) dialogLayout.findViewById(R.id.in_contactName);
                // The contact's sortKey is shown as the name; when it is null or empty, the name
                // view keeps its layout visibility.
                String contactName = contact.sortKey;
                if (contactName != null && !contactName.isEmpty()) {
                    impliedName.setText(contactName);
                    impliedName.setVisibility(View.VISIBLE);
                    dialogLayout.findViewById(R.id.dialog_header).invalidate();
                }
            }

            int type;
            // While the keyguard restricts input, the system-error window type is used so the
            // overlay can appear above the lock screen; otherwise an ordinary phone overlay type
            // is used.
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            } else {
                type = WindowManager.LayoutParams.TYPE_PHONE;

            }

            // Not focusable keeps key input with the app underneath, not touch modal lets touches
            // outside the overlay reach the windows behind it, and watch-outside-touch still
            // reports those touches to the layout.
            layoutParams = new WindowManager.LayoutParams
                    (WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            type,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.TOP;
            // The file is named after the runtime class, e.g. "class
            // me.getrefresh.service.IncomingCallService", so the incoming and during-call overlays
            // keep separate offsets and heights.
            prefs = getSharedPreferences(this.getClass().toString(), Context.MODE_PRIVATE);
            // Places the window 2% of the screen height below the top; Y_OFFSET adds the stored
            // pixel offset, or 0 if none was saved.
            layoutParams.verticalMargin = 0.02f;
            layoutParams.y = prefs.getInt("Y_OFFSET", 0);
            // 94% of the screen width, e.g. 1080 px gives (int) 1015.2 = 1015 px.
            layoutParams.width = (int) (RefreshMeHelper.getScreenWidth(this) * .94);

            layoutParams.windowAnimations = android.R.style.Animation_Dialog;

            // WRAP_CONTENT (-2) doubles as "no stored height", so only a height that was actually
            // saved caps the layout.
            int height = prefs.getInt("HEIGHT", WindowManager.LayoutParams.WRAP_CONTENT);
            if (height != WindowManager.LayoutParams.WRAP_CONTENT) {
                dialogLayout.setMaxHeight(height);
            }

            lookupTask = new HistoryLoadTask(this);
            lookupTask.execute(new String[]{number});

            bottomArea = ((LongPressFrame) dialogLayout.findViewById(R.id.bottom_sensitive_area));
            bottomArea.setOnLongClickListener(new HeightDragLongPressListener(this));
            bottomArea.setOnTouchListener(new HeightDragTouchListener(this));

            headerView = dialogLayout.findViewById(R.id.dialog_header);
            headerView.setOnLongClickListener(new HeaderLongPressListener(this));
            headerView.setOnTouchListener(new PositionDragTouchListener(this));

        } catch (Throwable ex) {
            Log.e(TAG, "Error in handle dialog", ex);
            ErrorReporter.report(ex);
        }

    }

    /**
     * Does nothing when no hide is pending; clearing the field lets the next runnable be tracked.
     */
    protected final void cancelDelayedHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated through this service go through
        // CalligraphyContextWrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
