/*
 * Reacts to phone-state and new-outgoing-call broadcasts. It tracks the current call's number in
 * static fields and in a shared CallStatusBroadcaster, then uses AlarmManager to schedule the
 * service or activity that shows the call dialogs. Ringing records the caller, and a later ringing
 * while a number is stored builds a call-waiting list. Off-hook restores the saved number; after
 * call waiting, it starts the minimized service instead. Any other state starts RefreshMeService
 * and may show EndCallActivity. When pref_active is off, only idle events are handled, and then
 * only by starting RefreshMeService. The static fields carry state between broadcasts, so the
 * order in which events arrive matters.
 */
package me.getrefresh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

import me.getrefresh.activities.EndCallActivity;
import me.getrefresh.data.CallStatusBroadcaster;
import me.getrefresh.service.DuringCallMinimizedService;
import me.getrefresh.service.DuringCallService;
import me.getrefresh.service.IncomingCallService;
import me.getrefresh.service.RefreshMeService;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is static so it persists across receiver instances; an incoming state that is null or
     * equal to it is dropped.
     */
    private static String lastState;
    /**
     * Holds the current call's number, taken from the ringing extra, the outgoing-call extra or
     * the status store; only the EndCallActivity path sets it back to null.
     */
    private static String incomingNumber = null;
    private final String logTag = this.getClass().getName();
    /**
     * Set true by a new-outgoing-call broadcast and false by the next ringing; off-hook may
     * restore it from CA_OUTGOING.
     */
    private static boolean isOutgoing;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SharedPreferences defaultPreferences = RefreshMeHelper.getDefaultPreferences(context);
        // pref_active defaults to true, so a missing preference counts as active.
        if (!defaultPreferences.getBoolean(context.getString(R.string.pref_active), true)) {
            Log.d(this.logTag, "Dialogs aren't active");
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
                && TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                context.startService(new Intent(context, RefreshMeService.class));
            }
        }
        else {
            final Context applicationContext = context.getApplicationContext();
            // registerReceiver with a null receiver returns the current sticky
            // refreshme_call_status intent if there is one. That lets status broadcast earlier be
            // picked up again when current is null; otherwise a fresh status intent is created.
            if (CallStatusBroadcaster.current == null) {
                Intent statusIntent = applicationContext.registerReceiver(null, new IntentFilter("refreshme_call_status"));
                if (statusIntent == null) {
                    statusIntent = CallStatusBroadcaster.createStatusIntent(applicationContext);
                }
                CallStatusBroadcaster.current = new CallStatusBroadcaster(applicationContext, statusIntent);
            }
            final CallStatusBroadcaster current = CallStatusBroadcaster.current;
            String callState = null;
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                final String state = intent.getStringExtra("state");
                // Null or repeated states return early, but lastState is still updated. A null
                // therefore resets it: the sequence IDLE, null, IDLE processes both IDLE events.
                if (state == null || state.equals(PhoneStateBroadcastReceiver.lastState)) {
                    Log.d(this.logTag, "IGNORING duplicate events " + intent.getAction() + ", EXTRA_STATE: " + state);
                    PhoneStateBroadcastReceiver.lastState = state;
                    return;
                }
                PhoneStateBroadcastReceiver.lastState = state;
                Log.d(this.logTag, intent.getAction() + ", EXTRA_STATE: " + state);
                callState = state;
                // On call waiting, a CA_NUMBER that is already stored seeds the list, unless a
                // list exists, and the new number is appended. Ringing for A, then off-hook, then
                // ringing for B gives [A, B]. CA_ORIG_NUMBER keeps A because an existing value
                // wins.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    PhoneStateBroadcastReceiver.incomingNumber = intent.getStringExtra("incoming_number");
                    Log.d(this.logTag, "EXTRA_INCOMING_NUMBER: " + PhoneStateBroadcastReceiver.incomingNumber);
                    final String currentNumber = current.getString("CA_NUMBER", null);
                    ArrayList<String> list = current.getStringArrayList("CA_MULTI_NUMBERS");
                    if (currentNumber != null) {
                        if (list == null) {
                            list = new ArrayList<String>();
                            list.add(currentNumber);
                        }
                        if (PhoneStateBroadcastReceiver.incomingNumber != null) {
                            list.add(PhoneStateBroadcastReceiver.incomingNumber);
                        }
                        current.intent.putStringArrayListExtra("CA_MULTI_NUMBERS", list);
                        current.putString("CA_ORIG_NUMBER", current.getString("CA_ORIG_NUMBER", currentNumber));
                        Log.d(this.logTag, "Callwaiting , multinum:" + list);
                    }
                    current.putString("CA_NUMBER", PhoneStateBroadcastReceiver.incomingNumber);
                    current.putBoolean("CA_OUTGOING", PhoneStateBroadcastReceiver.isOutgoing = false);
                    current.broadcast();
                    Log.d(this.logTag, "Saved phonenumber in status:" + PhoneStateBroadcastReceiver.incomingNumber);
                    callState = state;
                }
                else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    // Off-hook takes the number and direction from the status intent, falling back
                    // to the static values, so it covers both an answered call and a dialled one.
                    PhoneStateBroadcastReceiver.incomingNumber = current.getString("CA_NUMBER", PhoneStateBroadcastReceiver.incomingNumber);
                    PhoneStateBroadcastReceiver.isOutgoing = current.intent.getBooleanExtra("CA_OUTGOING", PhoneStateBroadcastReceiver.isOutgoing);
                    Log.d(this.logTag, "Restored saved phonenumber from phone preferences:" + PhoneStateBroadcastReceiver.incomingNumber);
                    final ArrayList<String> multiNumbers = current.getStringArrayList("CA_MULTI_NUMBERS");
                    // Without a call-waiting list, this is a plain call: refresh data is cleared,
                    // and the choice at the end schedules DuringCallService if a number is known.
                    if (multiNumbers == null) {
                        RefreshMeHelper.clearRefreshData(context);
                        callState = state;
                    }
                    else {
                        Log.d(this.logTag, "Handle multinumbers after callwaiting , multinum:" + multiNumbers);
                        // After call waiting, the minimized service is scheduled 50 ms later for
                        // the original number with the whole list. The method then returns, so
                        // DuringCallService is not scheduled as well.
                        final String origNumber = current.getString("CA_ORIG_NUMBER", PhoneStateBroadcastReceiver.incomingNumber);
                        final Intent minimizedIntent = new Intent(context, DuringCallMinimizedService.class);
                        minimizedIntent.putExtras(intent);
                        minimizedIntent.putExtra("CA_NUMBER", origNumber);
                        minimizedIntent.putExtra("CA_STATE", state);
                        minimizedIntent.putExtra("CA_OUTGOING", PhoneStateBroadcastReceiver.isOutgoing);
                        minimizedIntent.putStringArrayListExtra("CA_MULTI_NUMBERS", multiNumbers);
                        minimizedIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 50L, PendingIntent.getService(context, 0, minimizedIntent, PendingIntent.FLAG_ONE_SHOT));
                        return;
                    }
                }
                else {
                    // The number is chosen in this order: the call-waiting original number, then
                    // CA_NUMBER, then the static value.
                    PhoneStateBroadcastReceiver.incomingNumber = current.getString("CA_ORIG_NUMBER", current.getString("CA_NUMBER", PhoneStateBroadcastReceiver.incomingNumber));
                    current.refreshIntent();
                    context.startService(new Intent(context, RefreshMeService.class));
                    final SharedPreferences preferences = RefreshMeHelper.getPreferences(context);
                    // Only numbers stored as keys in RefreshMeHelper.getPreferences get
                    // EndCallActivity, 300 ms later, with the stored string passed as the note.
                    if (PhoneStateBroadcastReceiver.incomingNumber != null && preferences.contains(PhoneStateBroadcastReceiver.incomingNumber)) {
                        Log.d(this.logTag, "Starting end call activity for number:" + PhoneStateBroadcastReceiver.incomingNumber);
                        final Intent endCallIntent = new Intent(context, EndCallActivity.class);
                        endCallIntent.putExtra("EndCallActivity_ITENT_NUMBER", PhoneStateBroadcastReceiver.incomingNumber);
                        endCallIntent.putExtra("EndCallActivity_ITENT_NOTE", preferences.getString(PhoneStateBroadcastReceiver.incomingNumber, ""));
                        endCallIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300L, PendingIntent.getActivity(context, 0, endCallIntent, PendingIntent.FLAG_ONE_SHOT));
                        PhoneStateBroadcastReceiver.incomingNumber = null;
                        callState = state;
                    }
                    else {
                        callState = state;
                    }
                }
            }
            // A new-outgoing-call intent skips the state branch, so it only records the dialled
            // number and marks the call outgoing. Scheduling waits for the off-hook event that
            // follows.
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                PhoneStateBroadcastReceiver.incomingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                PhoneStateBroadcastReceiver.isOutgoing = true;
                Log.d(this.logTag, intent.getAction() + ", EXTRA_PHONE_NUMBER: " + PhoneStateBroadcastReceiver.incomingNumber);
                current.refreshIntent();
                current.putString("CA_NUMBER", intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
                current.putBoolean("CA_OUTGOING", true);
                current.broadcast();
                Log.d(this.logTag, "Saved phonenumber in phone preferences:" + PhoneStateBroadcastReceiver.incomingNumber);
            }
            else if (PhoneStateBroadcastReceiver.incomingNumber != null) {
                Intent serviceIntent;
                // Ringing schedules IncomingCallService and off-hook schedules DuringCallService,
                // each 400 ms later with the original extras plus number, state and direction; no
                // other state schedules anything. ELAPSED_REALTIME alarms do not wake a sleeping
                // device.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
                    serviceIntent = new Intent(context, IncomingCallService.class);
                }
                else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
                    serviceIntent = new Intent(context, DuringCallService.class);
                }
                else {
                    serviceIntent = null;
                }
                if (serviceIntent != null) {
                    serviceIntent.putExtras(intent);
                    serviceIntent.putExtra("CA_NUMBER", PhoneStateBroadcastReceiver.incomingNumber);
                    serviceIntent.putExtra("CA_STATE", callState);
                    serviceIntent.putExtra("CA_OUTGOING", PhoneStateBroadcastReceiver.isOutgoing);
                    ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 400L, PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT));
                }
            }
        }
    }
}
