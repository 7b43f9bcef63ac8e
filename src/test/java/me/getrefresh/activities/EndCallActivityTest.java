/*
 * Tests EndCallActivity and the note dialog it shows after a call. The phone is driven through
 * PhoneStateBroadcastReceiverTest's helpers: phone changes the call state, and alarms fires what
 * was scheduled, such as the sync and the delayed after-call screen. Settings are written straight
 * to the default preferences. The dialog's outcome is read from the last NOTE_SAVE broadcast. The
 * clock of the activities package is moved on by days to check which reminder notification each
 * finished call posts.
 */
package me.getrefresh.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.PhoneStateBroadcastReceiverTest;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.billing.BillingManager;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.ui.CallNoteDialog;

import static me.getrefresh.PhoneStateBroadcastReceiverTest.IDLE;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.OFFHOOK;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.RING;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.alarms;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The end of a call: its sync, the after-call note dialog and the rotating notifications. The
 * activities package is instrumented so that its System.currentTimeMillis follows Robolectric's
 * clock, which the tests move on by days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStateBroadcastReceiverTest.StickyContext.class, instrumentedPackages = "me.getrefresh.activities")
public class EndCallActivityTest {
    /**
     * A number with no contact in the address book, so the dialog's menu offers to add it.
     */
    private static final String NUMBER = "07700 900461";
    private Application app;
    private DeviceProviders phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = PhoneStateBroadcastReceiverTest.newPhone();
        // The app's first start: its store imports the (empty) call log.
        CallEventStore.getInstance(app).getEventsForNumber(NUMBER, 1);
        Host.settle();
    }

    /**
     * Only Boolean and String values are supported; anything else fails the String cast.
     */
    private void settings(int key, Object value) {
        if (value instanceof Boolean) {
            RefreshMeHelper.getDefaultPreferences(app).edit().putBoolean(app.getString(key), (Boolean) value).commit();
        } else {
            RefreshMeHelper.getDefaultPreferences(app).edit().putString(app.getString(key), (String) value).commit();
        }
    }

    /** The after-call screen as the phone-state receiver schedules it. */
    private EndCallActivity open(String note) {
        // The extra keys are spelt as the activity reads them. A null note means the call had
        // none.
        Intent intent = new Intent(app, EndCallActivity.class).putExtra("EndCallActivity_ITENT_NUMBER", NUMBER)
                .putExtra("EndCallActivity_ITENT_NOTE", note).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(EndCallActivity.class, intent).setup().get();
    }

    private static CallNoteDialog dialog() {
        return (CallNoteDialog) ShadowDialog.getLatestDialog();
    }

    /** The note that the dialog last sent to the service. */
    private String sentNote() {
        // Searches the recorded broadcasts from the newest back, so that when several screens open
        // in one test it finds the latest NOTE_SAVE. Returns null when none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("me.getrefresh.NOTE_SAVE".equals(sent.get(i).getAction())) {
                assertEquals(NUMBER, sent.get(i).getStringExtra("CA_NUMBER"));
                return sent.get(i).getStringExtra("CA_NOTE");
            }
        }
        return null;
    }

    @Test
    public void theEndOfACallSyncsItAndBothNotesLandOnItsEvent() throws Exception {
        // -1 turns the countdown off, so the dialog waits for a button.
        settings(R.string.pref_endcall_dialog_timeout, "-1");
        phone(RING, NUMBER);
        phone(OFFHOOK, null);
        alarms();
        Host.runStartedServices();
        // Written during the call (DuringCallNoteActivity keeps it under the number).
        RefreshMeHelper.getPreferences(app).edit().putString(NUMBER, "Send the quote").commit();
        // The call log entry that the sync finds: incoming, ending now, 75 seconds long.
        phone.addCall(NUMBER, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 75);
        phone(IDLE, null);
        Host.runStartedServices();
        HistoryEvent call = (HistoryEvent) CallEventStore.getInstance(app).getEventsForNumber(NUMBER, 1).get(0);
        // The sync copies the duration and the waiting note onto the event and removes the
        // preference entry.
        assertEquals("75", call.duration);
        assertEquals("Send the quote", call.content);
        assertFalse(RefreshMeHelper.getPreferences(app).contains(NUMBER));

        // This second run of alarms fires the after-call screen that was scheduled when the call
        // went idle.
        alarms();
        Intent later = shadowOf(app).getNextStartedActivity();
        assertEquals(EndCallActivity.class.getName(), later.getComponent().getClassName());
        EndCallActivity screen = Robolectric.buildActivity(EndCallActivity.class, later).setup().get();
        EditText note = (EditText) dialog().findViewById(R.id.et_Note);
        assertEquals("Send the quote", note.getText().toString());
        note.setText("Send the quote and the invoice");
        // Saving replaces the note on the same event and finishes the screen.
        dialog().findViewById(R.id.btn_save).performClick();
        Host.settle();
        assertTrue(screen.isFinishing());
        call = (HistoryEvent) CallEventStore.getInstance(app).getEventsForNumber(NUMBER, 1).get(0);
        assertEquals("Send the quote and the invoice", call.content);
    }

    @Test
    public void eachWayOutOfTheDialogSavesItsNote() {
        settings(R.string.pref_endcall_dialog_timeout, "-1");
        // button, text typed (null: none), note sent, activity started
        Object[][] cases = {
                {R.id.btn_save, "Changed", "Changed", null},
                {R.id.btn_cancel, null, "", null},
                {R.id.btn_close, null, "Call back", null},
                {R.id.btn_share, "Changed", "Changed", Intent.ACTION_SEND},
                {R.id.btn_calendar, "Changed", "Changed", Intent.ACTION_EDIT},
                {R.id.dialog_note_layout, "Changed", "Call back", null},
                {R.id.btn_menu, "Changed", "Changed", Intent.ACTION_INSERT_OR_EDIT},
        };
        // Worked cases: Cancel sends an empty note. Close, and a tap on the dialog's layout, send
        // the original "Call back" even after a change. Every other action sends the typed text.
        for (Object[] each : cases) {
            EndCallActivity screen = open("Call back");
            if (each[1] != null) {
                ((EditText) dialog().findViewById(R.id.et_Note)).setText((String) each[1]);
            }
            dialog().findViewById((Integer) each[0]).performClick();
            // The menu opens in its own window. The last view added to the window manager is
            // searched for its list, whose third item adds the number as a contact.
            if (each[0].equals(R.id.btn_menu)) {
                // A number with no contact may be added to the address book from the menu.
                List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(android.view.WindowManager.class))).getViews();
                ListView items = findList(windows.get(windows.size() - 1));
                assertEquals(3, items.getAdapter().getCount());
                items.performItemClick(null, 2, 2);
            }
            // Runs the work posted to the main looper, so the dialog's broadcast and started
            // activity are recorded before they are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("" + each[0], each[2], sentNote());
            assertTrue(screen.isFinishing());
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(each[3], started == null ? null : started.getAction());
            if (started != null && started.getAction().equals(Intent.ACTION_SEND)) {
                // The shared text is the note, a blank line, then the contact number and the date.
                assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith("Changed\n\nContact: " + NUMBER + "\nDate: "));
            }
        }
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null if the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theDialogCountsDownToItsTimeoutUnlessTouchedOrSetToMinusOne() {
        List<Runnable> worker = new ArrayList<Runnable>();
        // AsyncTask work goes into this list instead of onto a thread, so the countdown runs only
        // when the test takes it out and runs it.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        settings(R.string.pref_endcall_dialog_timeout, "3");
        EndCallActivity screen = open("Call back");
        // With a timeout set, the dialog shows the countdown in place of its button footer.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.tv_countdown).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.note_dialog_footer).getVisibility());
        // The count sleeps 50 ms a step; interrupted, the app's own catch ends it after the first
        // step, so the timeout comes without waiting.
        Thread.currentThread().interrupt();
        worker.remove(0).run();
        Host.settle();
        // The countdown still shows its starting value of 3 s when the dialog closes, and the note
        // sent is the unchanged one.
        assertEquals("Closing in 3 s", ((TextView) dialog().findViewById(R.id.tv_countdown)).getText().toString());
        assertFalse(dialog().isShowing());
        assertEquals("Call back", sentNote());
        assertTrue(screen.isFinishing());

        // Touching the note stops the count: the dialog stays.
        screen = open("Call back");
        long now = SystemClock.uptimeMillis();
        // A touch down on the note stops the count before its task runs. The footer then replaces
        // the countdown and the screen stays.
        dialog().findViewById(R.id.et_Note).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        worker.remove(0).run();
        Host.settle();
        assertTrue(dialog().isShowing());
        assertEquals(View.GONE, dialog().findViewById(R.id.tv_countdown).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.note_dialog_footer).getVisibility());
        assertFalse(screen.isFinishing());

        // -1: no count at all.
        settings(R.string.pref_endcall_dialog_timeout, "-1");
        screen = open("Call back");
        Host.settle();
        // No countdown task was queued at all.
        assertTrue(worker.isEmpty());
        assertTrue(dialog().isShowing());
        assertEquals(View.GONE, dialog().findViewById(R.id.tv_countdown).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withTheDialogOffCallsRotateShareThenPremiumThenRateNotifications() throws Exception {
        // Clears BillingManager's static inventory, so no inventory left from another test is in
        // place.
        ReflectionHelpers.setStaticField(BillingManager.class, "inventory", null);
        // With the after-call note off, the screen finishes straight away, so each opening stands
        // for one ended call.
        settings(R.string.pref_end_call_note_active, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored after going offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        // days waited before a call ends, the notification it brings (100 share, 300 premium,
        // 200 rate, 0 none); -1 network off, -2 network on, -3 rate tapped, -4 remove-ads paid
        int[][] calls = {
                {0, 0}, {3, 0}, {1, 100}, {4, 300}, {4, 200},
                {4, 100}, {5, 0}, {1, 300}, {6, 200},
                {6, 100}, {11, 0}, {1, 300}, {12, 200},
                {12, 100}, {11, 0},
                {-1}, {1, 0}, {0, 0}, {-2}, {0, 300},
                {12, 200}, {-3}, {12, 100},
                {-4}, {12, 0}, {0, 0}, {0, 100},
        };
        // Worked example, reading the days as running totals with the network on: calls on day 0
        // and day 3 post nothing; day 4 posts share, day 8 premium, day 12 rate and day 16 share.
        // Day 21 posts nothing and day 22 premium, so the gap has grown from 4 days to 6, and it
        // later grows from 6 to 12. With the network off, a call 12 days on posts nothing until
        // the network is back.
        for (int[] call : calls) {
            if (call[0] == -1) {
                shadowOf(network).setActiveNetworkInfo(null);
            } else if (call[0] == -2) {
                shadowOf(network).setActiveNetworkInfo(online);
            } else if (call[0] == -3) {
                // Tapping the rate notification sends its content intent. The service it starts is
                // then run so that the tap is recorded.
                notifications.getActiveNotifications()[0].getNotification().contentIntent.send();
                Host.runStartedServices();
            } else if (call[0] == -4) {
                RefreshMeHelper.getPreferences(app).edit().putBoolean("me.getrefresh.remove_ads", true).commit();
            } else {
                // Cleared before each call, so only what this call posts is counted.
                notifications.cancelAll();
                // Moves the looper clock forward by the given number of days before the call ends.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(call[0]));
                assertTrue(open(null).isFinishing());
                // The id of the first active notification, or 0 when there is none.
                int posted = notifications.getActiveNotifications().length == 0 ? 0 : notifications.getActiveNotifications()[0].getId();
                assertEquals(java.util.Arrays.toString(call), call[1], posted);
            }
        }
    }
}
