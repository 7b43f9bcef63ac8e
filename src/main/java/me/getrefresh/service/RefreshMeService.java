/*
 * Runs as a long-lived service that keeps CallEventStore filled from the call log, SMS and
 * contacts, and pairs saved notes with call events. On the first start with permissions granted,
 * it registers the note-save receiver and three content observers built with RefreshMeHandler.
 * syncCalls imports new calls only while the phone is idle and posts a one-minute leave-note
 * notification for the latest call with a non-zero duration. It also records each new event in
 * waitingNotes, and handleSaveNote records incoming notes in the same map. checkWaitingNotes
 * writes a note once both halves for a number are present, and start intents also carry note
 * saves, notification actions and the notification cancel.
 */
package me.getrefresh.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import permissions.runtime.checker.PermissionChecker;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.activities.BillingActivity;
import me.getrefresh.activities.EndCallActivity;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.CallLogReader;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.observers.CallObserver;
import me.getrefresh.observers.ContactObserver;
import me.getrefresh.observers.SmsObserver;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RefreshMeService extends Service {

    static final String TAG = RefreshMeService.class.getName();
    private SaveNoteReceiver noteReceiver;
    private ContentObserver contactObserver, callObserver, smsObserver;
    /**
     * Maps a phone number to its CallRecordHolder; insertion order sets the order
     * checkWaitingNotes visits entries, and an entry stays until its note, number and event match.
     */
    LinkedHashMap waitingNotes = new LinkedHashMap();
    /**
     * Set once the receiver and observers are registered, so later starts do not register them
     * again.
     */
    private boolean receiverRegistered = false;
    private RefreshMeHandler handler;

    /**
     * Action of the service intent that syncCalls' alarm sends to cancel the leave-note
     * notification.
     */
    String cancelNoteAction = "ACTION_CANCEL_NOTE_NOTIFICATION";

    /*
     * Imports new call log entries while the phone is idle, shows the leave-note
     * notification for the latest call and attaches pending notes.
     */
    static void syncCalls(RefreshMeService service) {
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Syncing only happens when idle; while a call rings or is active, nothing is imported and
        // no notification is posted.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "syncCalls idle");
            try {
                // Only the last 30 call log entries are read; insertEvents returns those it newly
                // stored, and the first of them is treated as the latest call.
                ArrayList calls = CallLogReader.getCallLogLimit(service, 30);
                CallEventStore store = CallEventStore.getInstance(service);
                SharedPreferences prefs = RefreshMeHelper.getPreferences(service);
                ArrayList newEvents = store.insertEvents(calls.listIterator());
                if (newEvents.size() > 0) {
                    HistoryEvent latest = (HistoryEvent) newEvents.get(0);
                    // Calls with an empty or zero duration get no note prompt; a non-numeric
                    // duration throws and ends this sync in the catch below.
                    if (!TextUtils.isEmpty(latest.duration) && Integer.parseInt(latest.duration) != 0) {
                        Log.d(TAG, "startNoteNotification id " + latest.id + " num " + latest.number);
                        Intent noteIntent = new Intent(service, EndCallActivity.class);
                        noteIntent.putExtra("EndCallActivity_ITENT_EVENT", latest.id);
                        noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContactEntry contact = CallEventStore.getInstance(service).getContact(latest.number);
                        String displayName = contact != null ? contact.sortKey : latest.number;
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
                        builder.setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(service.getString(R.string.app_name))
                                .setContentText(service.getString(R.string.leave_note_notification, displayName))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(service, 0, noteIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                        NotificationManager noteManager =
                                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The fixed id 1001 makes a newer leave-note notification replace the
                        // previous one, and lets the cancel action remove it.
                        noteManager.notify(1001, builder.build());

                        // cancel the notification again after a minute
                        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                        Intent cancelIntent = new Intent(service, service.getClass());
                        cancelIntent.setAction(service.cancelNoteAction);
                        // FLAG_CANCEL_CURRENT drops the previous cancel intent, so each
                        // notification gets a full minute; e.g. a second call 40 seconds later
                        // keeps its prompt for 60 seconds from its own posting.
                        PendingIntent cancelPending = PendingIntent.getService(service, 1001, cancelIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        // ELAPSED_REALTIME does not wake the device, so while the device sleeps
                        // the cancel runs at the next wake after the minute.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000L,
                                cancelPending);
                    } else {
                        Log.d(TAG, "canceled startNoteNotification num " + latest.number
                                + " duration: " + latest.duration);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // Walks the new events from last to first. A preference value stored under a
                    // number goes to the first event visited and the key is then removed, while
                    // waitingNotes ends up holding the last one visited; e.g. for new events [A,
                    // B] with one number, B gets the stored note and the record keeps A.
                    ListIterator iterator = newEvents.listIterator(newEvents.size());
                    while (iterator.hasPrevious()) {
                        HistoryEvent event = (HistoryEvent) iterator.previous();
                        // Keys under a number include the ones DuringCallService.showDialog
                        // writes; a stored "" becomes an empty note.
                        if (prefs.contains(event.number)) {
                            store.setNote(event.id, prefs.getString(event.number, ""));
                            editor.remove(event.number);
                        }
                        CallRecordHolder record = (CallRecordHolder) service.waitingNotes.get(event.number);
                        if (record == null) {
                            // A fresh holder only has its event here, so it completes only when a
                            // note for the same number arrives through handleSaveNote.
                            record = new CallRecordHolder(service);
                        }
                        record.callRecord = event;
                        service.waitingNotes.put(event.number, record);
                    }
                    // All key removals are committed together after the loop.
                    editor.commit();
                    // Records that just received their call event may now be complete and are
                    // saved right away.
                    service.checkWaitingNotes();
                    RefreshMeHelper.saveDataType(service, "ACTION_DATA_TYPE_EVENTS");
                }
            } catch (Exception e) {
                Log.e(TAG, "onChange error", e);
            }
        } else {
            Log.d(TAG, "Not syncing contacts during call");
        }
    }

    /**
     * Static wrapper so other classes in this package can reach the private handleSaveNote.
     */
    static void saveNote(RefreshMeService service, Intent intent) {
        service.handleSaveNote(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "RefreshMe Service onCreate");

        handler = new RefreshMeHandler(this);
        RefreshMeHelper.startForegroundNotification(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "RefreshMe Service onStartCommand");

        // Without permissions, nothing is registered and receiverRegistered stays false, so a
        // later start after permissions are granted does the setup; START_STICKY asks the system
        // to restart the service if it is killed.
        if (!PermissionChecker.hasPermissions(this, RefreshMeApp.PERMISSIONS)) {
            // missing permissions, so don't do anything
            return Service.START_STICKY;
        }

        // Initialize listeners if necessary
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter phoneStateFilter = new IntentFilter();
            phoneStateFilter.addAction("me.getrefresh.NOTE_SAVE");

            // register for the notes
            noteReceiver = new SaveNoteReceiver(this);
            registerReceiver(noteReceiver, phoneStateFilter);

            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(2);

            // With notifyForDescendants set to true, changes under each of the contacts, call log
            // and SMS URIs also notify their observer.
            getApplicationContext()
                    .getContentResolver()
                    .registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI,
                            true,
                            contactObserver = new ContactObserver(handler));

            getApplicationContext()
                    .getContentResolver()
                    .registerContentObserver(
                            CallLog.Calls.CONTENT_URI,
                            true,
                            callObserver = new CallObserver(handler));

            Uri smsUri = Uri.parse("content://sms/");
            getApplicationContext()
                    .getContentResolver()
                    .registerContentObserver(
                            smsUri,
                            true,
                            smsObserver = new SmsObserver(handler));
        }

        // The intent is null when the system restarts this sticky service after a kill, so only
        // the setup above runs then.
        if (intent != null) {
            String action = intent.getAction();
            if ("me.getrefresh.NOTE_SAVE".equals(action)) {
                handleSaveNote(intent);
            } else if ("ACTION_NOTIFICATION_SHARE".equals(action)) {
                // The numeric codes only select a branch in handleNotificationAction.
                handleNotificationAction(100);
            } else if ("ACTION_NOTIFICATION_RATE".equals(action)) {
                handleNotificationAction(200);
            } else if ("ACTION_NOTIFICATION_PREMIUM".equals(action)) {
                handleNotificationAction(300);
            } else if (cancelNoteAction.equals(action)) {
                NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Sent by the alarm that syncCalls sets one minute after posting the notification.
                noteManager.cancel(1001);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "RefreshMe Service onDestroy");
        try {
            // One try covers all four calls; the catch ignores any failure, such as unregistering
            // a receiver that was never registered because permissions were missing.
            unregisterReceiver(noteReceiver);
            getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
            getApplicationContext().getContentResolver().unregisterContentObserver(callObserver);
            getApplicationContext().getContentResolver().unregisterContentObserver(smsObserver);
        } catch (Exception e) {
            // receiver wasn't registered
        }
        super.onDestroy();
    }

    final void checkWaitingNotes() {
        Log.d(TAG, "checkWaitingNotes");
        // An explicit iterator is used so completed entries can be removed during iteration
        // without a ConcurrentModificationException.
        for (Iterator iterator = waitingNotes.entrySet().iterator(); iterator
                .hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            CallRecordHolder record = (CallRecordHolder) entry.getValue();

            boolean isDone = false;
            // A record is complete only with a number, note text and call event, and only if the
            // note's number equals the event's number; otherwise it waits for a later pass.
            if (record.callerNumber != null && record.noteText != null && record.callRecord != null
                    && record.callerNumber.equals(record.callRecord.number)) {
                CallEventStore.getInstance(this).setNote(record.callRecord.id, record.noteText);
                Log.d(TAG, "Saved note id:" + record.callRecord.id
                        + "number:" + record.callerNumber + " note:" + record.noteText);
                isDone = true;
            } else {
                Log.d(TAG, "Waiting...");
            }

            if (isDone) {
                Log.d(TAG, "Removed sticky message:" + record.callerNumber);
                // Removing the sticky broadcast that carried the note keeps it from being
                // delivered again.
                if (record.intent != null)
                    removeStickyBroadcast(record.intent);

                iterator.remove();
            }
        }
    }

    /*
     * RefreshMe save note action
     */
    private void handleSaveNote(Intent intent) {
        Log.d(TAG, "handleSaveNote");

        String saveNumber = intent.getStringExtra("CA_NUMBER");
        String saveNote = intent.getStringExtra("CA_NOTE");

        // Check for existing record
        CallRecordHolder callRecord = (CallRecordHolder) waitingNotes.get(saveNumber);
        if (callRecord == null) {
            callRecord = new CallRecordHolder(this);
        } else {
            Intent oldIntent = callRecord.intent;
            if (callRecord.callerNumber != null
                    && oldIntent != null) {
                // The earlier save intent is removed as a sticky broadcast before being replaced,
                // so only the newest one remains.
                removeStickyBroadcast(oldIntent);
            }
        }

        // update record found
        callRecord.noteText = saveNote;
        callRecord.callerNumber = saveNumber;
        callRecord.intent = intent;

        // The call event is optional; without it, the record waits until syncCalls supplies the
        // event for this number.
        HistoryEvent callEvent = (HistoryEvent) intent.getSerializableExtra("CA_CALLEVENT");

        if (callEvent != null)
            callRecord.callRecord = callEvent;

        // If all pieces are ready, save the contact note
        waitingNotes.put(saveNumber, callRecord);
        // Completes right away when the event came with the intent or syncCalls had already
        // recorded it.
        checkWaitingNotes();
    }

    /*
     * Handle receiving the notification action intent.
     */
    private void handleNotificationAction(int type) {
        switch (type) {
            case 100:
                AnalyticsTracker.getInstance().sendEvent("NotificationClick", "Share", "");

                // FLAG_ACTIVITY_NEW_TASK is needed because these activities are started from a
                // service context, not from an activity.
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_share_msg_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dialog_share_msg_content));

                Intent chooserIntent = Intent.createChooser(shareIntent,
                        getString(R.string.dialog_share_title));
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooserIntent);
                break;
            case 200:
                AnalyticsTracker.getInstance().sendEvent("NotificationClick", "Rate", "");

                String marketUrl = "market://details?id=";
                // The store app scheme is tried first; if no activity handles it, the web store
                // page is opened instead.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(marketUrl + "me.getrefresh"));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Intent myIntent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + "me.getrefresh"));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
                // Only when a network is available, writes a private file named
                // EndCallActivity_PREF_RATED containing its own name; failures are only logged.
                if (RefreshMeHelper.isNetworkAvailable(this)) {
                    try {
                        FileOutputStream out = openFileOutput("EndCallActivity_PREF_RATED", MODE_PRIVATE);
                        out.write("EndCallActivity_PREF_RATED".getBytes());
                        out.close();
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to mark Rated", ex);
                    }
                }
                break;
            case 300:
                AnalyticsTracker.getInstance().sendEvent("NotificationClick", "Premium", "");
                Intent billingIntent = new Intent(this, BillingActivity.class);
                billingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(billingIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    static void syncMessages(RefreshMeService service) {
        Log.d(TAG, "syncMessages");
        // Reads the last 30 SMS entries; a failure while reading them happens outside the try and
        // reaches the caller.
        ListIterator iterator = CallLogReader.getSmsLogLimit(service, 30).listIterator();
        CallEventStore store = CallEventStore.getInstance(service);
        try {
            // The events data type is saved only when at least one new message was stored.
            if (store.insertEvents(iterator).size() > 0) {
                RefreshMeHelper.saveDataType(service, "ACTION_DATA_TYPE_EVENTS");
            }
        } catch (Exception e) {
            Log.e(TAG, "syncMessages error", e);
        }
    }

    static void syncContacts(RefreshMeService service) {
        Log.d(TAG, "syncContacts");
        try {
            // Only the contacts data type is saved; no contact rows are read here.
            RefreshMeHelper.saveDataType(service, "ACTION_DATA_TYPE_CONTACTS");
        } catch (Exception e) {
            Log.e(TAG, "syncContacts error", e);
        }
    }
}
