/*
 * Runs after a call ends: it binds to RefreshMeService, loads the call's note and number, and in
 * onResume either shows the note dialog with an ad or goes straight to showNextNotification when
 * the dialog is turned off in preferences. The note and number come from a stored HistoryEvent
 * when the intent carries an event id, and otherwise from number and note extras. saveNote writes
 * into the store when such an event was found, and otherwise sends a sticky broadcast.
 * showNextNotification rations promotional notifications through this activity's private
 * preferences, which hold the last time, the interval index and the last type, and then finishes
 * the activity with no transition. The binding made in onCreate is released in onDestroy.
 */
package me.getrefresh.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.billing.BillingManager;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.service.RefreshMeService;
import me.getrefresh.ui.CallNoteDialog;

public class EndCallActivity extends CalligraphyActivity {
    /**
     * Days to wait between promotional notifications. The stored index into this array rises by
     * one each time the share, premium, rate cycle wraps, and stops at the last entry, so the
     * waits run 4, 6, then 12 days from then on.
     */
    private final int[] intervalDays = new int[] {4, 6, 12};
    private final int maxIntervalIndex = intervalDays.length-1;
    /**
     * One day in milliseconds (86,400,000), which fits in an int; multiplying by an int interval
     * still gives a long because this field is long.
     */
    private final long dayMillis = 24*60*60*1000;

    /**
     * Highest type code. When the stored last type plus one goes past it, the cycle restarts at
     * defaultType.
     */
    private final int lastNotificationType = 3;
    /**
     * Type codes picked by the switch in showNextNotification: share is 1, premium is 2 and rate
     * is 3.
     */
    private final int shareType = 1;
    private final int defaultType = shareType;
    private final int premiumType = 2;
    private final int rateType = 3;

    private final boolean optionOne = true;
    private final boolean optionTwo = true;
    private final boolean optionThree = true;
    private final boolean optionFour = true;

    private String logTag = EndCallActivity.class.getName();

    private ServiceConnection serviceConnection;
    private String callNumber;
    /**
     * Non-null only when the event id extra matched a stored event; saveNote and onResume choose
     * their path by it.
     */
    private HistoryEvent callRecord;
    String note;
    private CallNoteDialog noteDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        Intent serviceIntent = new Intent(this, RefreshMeService.class);
        serviceConnection = new EndCallServiceConnection(this);
        // The connection is kept in a field so onDestroy can unbind the same instance.
        bindService(serviceIntent, serviceConnection, Context.BIND_NOT_FOREGROUND);

        noteDialog = new EndCallNoteDialog(this, this, "");

        Intent intent = getIntent();
        String eventId = intent.getStringExtra("EndCallActivity_ITENT_EVENT");

        // A non-empty event id takes the number and note from the store. If the id is unknown,
        // callRecord, note and callNumber all stay null.
        if(!TextUtils.isEmpty(eventId)) {
            CallEventStore store = CallEventStore.getInstance(this);

            callRecord = store.getEvent(eventId);
            if(callRecord != null) {
                note = callRecord.content;
                callNumber = callRecord.number;
            }
        } else {
            // With no event id, the number and any prefilled note come straight from the extras.
            callNumber = intent.getStringExtra("EndCallActivity_ITENT_NUMBER");
            note = intent.getStringExtra("EndCallActivity_ITENT_NOTE");
        }

        Log.d(logTag, "handleGetExtra event: " + callNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        CallEventStore store = CallEventStore.getInstance(this);
        // The dialog fields are set again on every resume from the current note and the store's
        // contact, so a contact added meanwhile shows its name.
        noteDialog.setNoteText(note);
        ContactEntry contact = store.getContact(callNumber);
        boolean contactExists = (contact != null);
        // A known contact shows its sortKey; an unknown number is shown as the raw number.
        noteDialog.contactName = contactExists ? contact.sortKey : callNumber;
        noteDialog.contactExists = contactExists;
        noteDialog.phoneNumber = callNumber;

        Log.d(logTag, "endCallFlow");
        if(isFinishing()) {
            // Just exit the activity
            AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "Dialog not shown because activity is finished", "");
            return;
        }

        SharedPreferences preferences = RefreshMeHelper.getDefaultPreferences(this);
        // A missing preference counts as enabled, so the dialog shows by default.
        boolean showDialog = preferences.getBoolean(getString(R.string.pref_end_call_note_active), true);

        if(!showDialog) {
            AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "End call note dialog is disabled", "");
            // With the dialog off, no ad is loaded and the activity ends inside
            // showNextNotification.
            showNextNotification();
            return;
        }
        noteDialog.adView = (AdView) noteDialog.findViewById(R.id.adView);
        RefreshMeHelper.loadAd(noteDialog.adView);
        noteDialog.adView.resume();
        noteDialog.show();

        if(callRecord != null) {
            // An existing event is marked as already interacted with before the user edits it.
            noteDialog.markInteracted();
        }

        AnalyticsTracker.getInstance().setScreenName("Dialog_EndCallNote");
        Log.d(logTag, "showing after call noteDialog");
    }

    @Override
    protected void onDestroy() {
        if(serviceConnection != null) {
            this.unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hide noteDialog any weird edge cases
        if(noteDialog != null && noteDialog.isShowing()) {
            noteDialog.dismiss();
        }
        super.onPause();
    }

    public final void saveNote(String text) {
        // With no stored event there is no id to update, so the number and text go out as a sticky
        // broadcast limited to this app's own package.
        if(callRecord == null) {
            // Call did not exist
            Intent intent = new Intent("me.getrefresh.NOTE_SAVE");
            intent.putExtra("CA_NUMBER", callNumber);
            intent.putExtra("CA_NOTE", text);
            intent.setPackage(this.getPackageName());
            this.sendStickyBroadcast(intent);
        } else {
            CallEventStore store = CallEventStore.getInstance(EndCallActivity.this);
            store.setNote(callRecord.id, text);
        }
    }


    final void showNextNotification() {
        // getPreferences gives a file private to this activity, separate from the default
        // preferences read in onResume.
        SharedPreferences notificationPrefs = getPreferences(MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        long lastTime = notificationPrefs.getLong("ECA_LAST_NOTIFICATION_TIME", 0);
        // On the first run the current time is stored, so the first notification waits a full
        // interval (4 days at index 0) rather than appearing at once.
        if(lastTime == 0) {
            // First call was made today
            notificationPrefs.edit().putLong("ECA_LAST_NOTIFICATION_TIME", now).commit();
            lastTime = now;
        }
        int intervalIndex = notificationPrefs.getInt("ECA_NOTIFICATION_INTERVAL_INDEX", 0);

        // See if enough time has passed
        if (now - lastTime < dayMillis * intervalDays[intervalIndex]) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Alternate between 3 types of notifications
        int notificationType = notificationPrefs.getInt("ECA_LAST_NOTIFICATION_TYPE", 0) + 1;
        if(notificationType > lastNotificationType) {
            notificationType = defaultType;

            if(intervalIndex < maxIntervalIndex) {
                intervalIndex++;
            }
            // The interval index is saved only when the cycle wraps, and at once, separately from
            // the editor committed below.
            notificationPrefs.edit().putInt("ECA_NOTIFICATION_INTERVAL_INDEX", intervalIndex).commit();
        }

        Intent serviceIntent = new Intent(this, RefreshMeService.class);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        SharedPreferences.Editor editor = notificationPrefs.edit();
        // The type is stored before a skip check, and the time only after a notification is
        // posted. With no network neither is saved, so the same type is retried on the next call.
        // If premium is already bought or the app is rated, the type advances but the time does
        // not, so the next ended call tries the next type at once.
        switch(notificationType) {
            case shareType:
                editor.putInt("ECA_LAST_NOTIFICATION_TYPE", notificationType);

                serviceIntent.setAction("ACTION_NOTIFICATION_SHARE");
                // The three cases share request code 0 and flags 0 but set different actions, so
                // their PendingIntents stay distinct. The notification ids 100, 300 and 200 keep
                // one of each type apart.
                PendingIntent contentIntent = PendingIntent.getService(EndCallActivity.this, 0, serviceIntent, 0);

                nBuilder.setContentTitle(getString(R.string.dialog_share_title))
                        .setContentText(getString(R.string.dialog_share_content))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);


                mNotifyMgr.notify(100, nBuilder.build());
                Log.d(logTag, "share notification");
                editor.putLong("ECA_LAST_NOTIFICATION_TIME", System.currentTimeMillis());
                AnalyticsTracker.getInstance().setScreenName("Notification_Share");
                break;
            case premiumType:
                if(!RefreshMeHelper.isNetworkAvailable(EndCallActivity.this)) {
                    break;
                }

                editor.putInt("ECA_LAST_NOTIFICATION_TYPE", notificationType);
                if(BillingManager.isPurchased(EndCallActivity.this, "me.getrefresh.remove_ads")) {
                    break;
                }

                serviceIntent.setAction("ACTION_NOTIFICATION_PREMIUM");
                PendingIntent premiumIntent = PendingIntent.getService(EndCallActivity.this, 0, serviceIntent, 0);

                nBuilder.setContentTitle(getString(R.string.dialog_premium_title))
                        .setContentText(getString(R.string.dialog_premium_content)).setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(premiumIntent);

                mNotifyMgr.notify(300, nBuilder.build());
                Log.d(logTag, "premium notification");
                editor.putLong("ECA_LAST_NOTIFICATION_TIME", System.currentTimeMillis());
                AnalyticsTracker.getInstance().setScreenName("Notification_Premium");
            break;
            case rateType:
                if(!RefreshMeHelper.isNetworkAvailable(EndCallActivity.this)) {
                    break;
                }
                editor.putInt("ECA_LAST_NOTIFICATION_TYPE", notificationType);

                if(isRated()) {
                    Log.d(logTag, "rate notification skipped");
                    break;
                }

                serviceIntent.setAction("ACTION_NOTIFICATION_RATE");
                PendingIntent rateIntent = PendingIntent.getService(EndCallActivity.this, 0, serviceIntent, 0);

                nBuilder.setContentTitle(getString(R.string.dialog_rate_title))
                        .setContentText(getString(R.string.dialog_rate_content)).setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(rateIntent);

                mNotifyMgr.notify(200, nBuilder.build());
                Log.d(logTag, "rate notification");
                editor.putLong("ECA_LAST_NOTIFICATION_TIME", System.currentTimeMillis());
                AnalyticsTracker.getInstance().setScreenName("Notification_Rate");
                break;
            default:
                break;
        }
        // One commit saves the type and time the case set; the activity then closes with no
        // animation.
        editor.commit();
        finish();
        overridePendingTransition(0, 0);
    }

    // The app counts as rated once this private file exists
    private boolean isRated() {
        // A missing file, or any other failure to open or close it, counts as not rated.
        try {
            FileInputStream is = openFileInput("EndCallActivity_PREF_RATED");
            is.close();
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
