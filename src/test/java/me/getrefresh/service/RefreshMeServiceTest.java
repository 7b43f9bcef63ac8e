/*
 * Tests RefreshMeService, the foreground service that follows the phone's call log, messages and
 * contacts and writes new items into the events table. setUp installs the fake phone, grants
 * permissions and waits for the first import, so each test sees only the changes it makes itself.
 * start runs the service with an intent. notes lists the stored notes per type and key.
 * noteNotificationText reads the note offer, posted with id 1001.
 */
package me.getrefresh.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.activities.BillingActivity;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.Provider;
import me.getrefresh.model.HistoryEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshMeServiceTest {
    private static final String ALICE = "020 7946 0018";
    private Application app;
    private DeviceProviders phone;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.begin();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RefreshMeApp.PERMISSIONS);
        // A "gb" SIM makes "020 7946 0018" and Alice's "+44" number share the key "2079460018".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        notifications = app.getSystemService(NotificationManager.class);
        phone = DeviceProviders.install();
        phone.addContact("Alice Archer", "+44 20 7946 0018", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // The app's database exists, with its first import done, before the service runs.
        app.getContentResolver().query(Provider.eventsUri, null, null, null, null).close();
        Host.settle();
    }

    private RefreshMeService start(Intent intent) throws Exception {
        // setClass aims any action's intent at RefreshMeService.
        app.startService(intent.setClass(app, RefreshMeService.class));
        return (RefreshMeService) Host.runStartedServices();
    }

    /** The notes of the events with that type and number key, each in brackets. */
    private static String notes(String type, String key) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Provider.eventsUri,
                new String[]{"content"}, "eventtype = ? AND numberKey = ?", new String[]{type, key}, "id");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append('[').append(c.getString(0)).append(']');
        }
        c.close();
        return out.toString();
    }

    private String noteNotificationText() {
        Notification n = shadowOf(notifications).getNotification(1001);
        // Null means no note offer is showing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** In the foreground it syncs each new call, message and contact change, and offers a note. */
    @Test
    public void syncsCallsMessagesAndContactsAndOffersANote() throws Exception {
        RefreshMeService service = start(new Intent());
        // The service runs in the foreground under notification id 1000.
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        long now = System.currentTimeMillis();

        phone.addCall(ALICE, CallLog.Calls.INCOMING_TYPE, now, 95);
        Host.settle();
        // The call is stored once, with an empty note.
        assertEquals("[]", notes("call", "2079460018"));
        assertEquals("Tap to leave a note about your call with Alice Archer", noteNotificationText());
        // A minute later the alarm asks the service to take the notification down again.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's saved intent, run as a service start, cancels the offer.
        start(shadowOf(alarm.operation).getSavedIntent());
        assertNull(noteNotificationText());

        phone.addSms("07700 900999", 1, now, "Thanks!");
        // A phone's observer of "content://sms/" hears "content://sms" too; here only the new row's uri reaches it.
        app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox/1"), null);
        Host.settle();
        // The message body is stored as the event's note.
        assertEquals("[Thanks!]", notes("sms", "7700900999"));

        // Preferences are cleared so that the value read below can only come from this contact
        // change.
        RefreshMeHelper.getPreferences(app).edit().clear().commit();
        phone.addContact("Bob Baker", "020 7946 0123", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        Host.settle();
        assertEquals("ACTION_DATA_TYPE_CONTACTS", RefreshMeHelper.getPreferences(app).getString("ACTION_DATA_TYPE", null));
    }

    /** A missed call gets no note notification; during a call nothing is synced until the phone is idle again. */
    @Test
    public void noNoteForMissedCallsAndNoSyncDuringACall() throws Exception {
        start(new Intent());
        long now = System.currentTimeMillis();
        phone.addCall("07700 900461", CallLog.Calls.MISSED_TYPE, now - 60000, 0);
        Host.settle();
        // A missed call is stored too.
        assertEquals("[]", notes("call", "7700900461"));
        // A missed call gives no note offer.
        assertNull(noteNotificationText());

        // Off hook, changes to the call log wait.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.addCall("07700 900461", CallLog.Calls.MISSED_TYPE, now - 30000, 0);
        phone.addCall(ALICE, CallLog.Calls.OUTGOING_TYPE, now, 40);
        Host.settle();
        // Empty, not "[]": no row was written during the call.
        assertEquals("", notes("call", "2079460018"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle, one change notification makes the service catch up on everything it
        // skipped.
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        Host.settle();
        // Both calls are synced; the note is offered for the latest of them.
        assertEquals("[][]", notes("call", "7700900461"));
        assertEquals("[]", notes("call", "2079460018"));
        // The outgoing call to Alice is the latest, so the offer names her.
        assertEquals("Tap to leave a note about your call with Alice Archer", noteNotificationText());
    }

    /** A note sent to the service lands on its call whichever reaches the service first; an edited note lands at once. */
    @Test
    public void notesSentToTheServiceLandOnTheirCall() throws Exception {
        start(new Intent());
        // The after-call dialog's way: a sticky broadcast for a call the log does not show yet.
        Intent sent = new Intent("me.getrefresh.NOTE_SAVE").setPackage(app.getPackageName())
                .putExtra("CA_NUMBER", ALICE).putExtra("CA_NOTE", "Call back Monday");
        // Sent sticky, the broadcast stays for the service to act on when the call appears.
        app.sendStickyBroadcast(sent);
        Host.settle();
        // No call is in the log yet, so no row holds the note.
        assertEquals("", notes("call", "2079460018"));
        phone.addCall(ALICE, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 95);
        Host.settle();
        // The call's arrival picks up the waiting note.
        assertEquals("[Call back Monday]", notes("call", "2079460018"));
        // A call that the log shows first takes the note as soon as it comes.
        phone.addCall("020 7946 0123", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 20);
        Host.settle();
        // The call is already stored, so a plain broadcast sets its note at once.
        app.sendBroadcast(new Intent(sent).putExtra("CA_NUMBER", "020 7946 0123").putExtra("CA_NOTE", "Sent the quote"));
        Host.settle();
        assertEquals("[Sent the quote]", notes("call", "2079460123"));

        // The history's way: the stored event goes with the note in a service start.
        HistoryEvent event = (HistoryEvent) CallEventStore.getInstance(app).getEventsForNumber(ALICE, 1).get(0);
        start(new Intent("me.getrefresh.NOTE_SAVE").putExtra("CA_NUMBER", ALICE)
                .putExtra("CA_NOTE", "Moved to Tuesday").putExtra("CA_CALLEVENT", event));
        // The note replaces the old one on the same row instead of adding a row.
        assertEquals("[Moved to Tuesday]", notes("call", "2079460018"));
    }

    /** The share, rate and premium notifications' taps start the chooser, the store page and the billing screen. */
    @Test
    public void notificationActionsStartTheirScreens() throws Exception {
        start(new Intent("ACTION_NOTIFICATION_SHARE"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that carries share text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));

        start(new Intent("ACTION_NOTIFICATION_RATE"));
        assertEquals("market://details?id=me.getrefresh", shadowOf(app).getNextStartedActivity().getDataString());
        // Rating opens the store page and leaves a marker file behind.
        assertTrue(app.getFileStreamPath("EndCallActivity_PREF_RATED").exists());

        start(new Intent("ACTION_NOTIFICATION_PREMIUM"));
        // The premium action opens BillingActivity.
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
