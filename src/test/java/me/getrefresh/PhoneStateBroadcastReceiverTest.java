/*
 * Tests the phone-state receiver by playing the telephony side. newPhone resets the process,
 * grants permissions and installs the providers before each test. phone sets TelephonyManager's
 * call state and broadcasts PHONE_STATE, and alarms fires every scheduled alarm and collects the
 * intents they start. The tests walk ring, off-hook and idle sequences and check which overlay
 * each alarm starts and with which extras. They cover a repeated state, an outgoing call, a second
 * call and a ring during a call, and they check that with dialogs off only the restart of
 * RefreshMeService remains.
 */
package me.getrefresh;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.getrefresh.activities.EndCallActivity;
import me.getrefresh.service.DuringCallMinimizedService;
import me.getrefresh.service.DuringCallService;
import me.getrefresh.service.IncomingCallService;
import me.getrefresh.service.RefreshMeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone-state receiver as the system drives it. Its static helpers play the phone's part for
 * the other call tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStateBroadcastReceiverTest.StickyContext.class)
public class PhoneStateBroadcastReceiverTest {
    /**
     * The state strings the receiver reads from EXTRA_STATE; phone maps each one to the matching
     * call-state code.
     */
    public static final String RING = TelephonyManager.EXTRA_STATE_RINGING;
    public static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    public static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    /**
     * The system's part that Robolectric leaves out: removeStickyBroadcast takes the sticky intent
     * back (the call status is a sticky broadcast that the app clears until none is left).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StickyContext extends ShadowContextImpl {
        @Implementation
        protected void removeStickyBroadcast(Intent intent) {
            // Reads Robolectric's private sticky intent map by reflection; removing through its
            // values view deletes the entries from the map itself.
            Map<String, Intent> sticky = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            // filterEquals compares action, data, type, class and categories but not extras, so
            // every sticky intent matching the given one is removed.
            sticky.values().removeIf(intent::filterEquals);
        }
    }

    /** A phone with a British SIM and the app's permissions, and no call state left from before. */
    public static DeviceProviders newPhone() throws Exception {
        // Host.begin clears the receiver's static call state, so no state or number carries over
        // from an earlier test.
        Host.begin();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RefreshMeApp.PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        return DeviceProviders.install();
    }

    /** The phone changes state: the call state is set and PHONE_STATE is broadcast. */
    public static void phone(String state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        // Any state other than RING or OFFHOOK is mapped to the idle code.
        int code = state.equals(RING) ? TelephonyManager.CALL_STATE_RINGING
                : state.equals(OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        // The call state is set before the broadcast, so a receiver reading TelephonyManager sees
        // the same state as the intent.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(code, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when null, as it is for off-hook and idle in these tests.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // The receiver runs through the main looper, so idling here means it has finished before
        // phone returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets every scheduled alarm go off as the system does; returns the intents they started. */
    public static List<Intent> alarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        List<Intent> started = new ArrayList<Intent>();
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each returned alarm is taken off the schedule, so the loop ends only once none is left,
        // and alarms set while it runs are fired as well.
        while ((alarm = alarmManager.getNextScheduledAlarm()) != null) {
            // The intent is read before send, which starts whatever the PendingIntent targets.
            started.add(shadowOf(alarm.operation).getSavedIntent());
            alarm.operation.send();
        }
        return started;
    }

    /** The one alarm that the last state change scheduled, fired. */
    public static Intent alarm() throws Exception {
        List<Intent> started = alarms();
        // Exactly one alarm: none, or two, fails the test.
        assertEquals(1, started.size());
        return started.get(0);
    }

    private static void assertCall(Intent intent, Class<?> target, String number, String state, boolean outgoing) {
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(number, intent.getStringExtra("CA_NUMBER"));
        assertEquals(state, intent.getStringExtra("CA_STATE"));
        // The default is the opposite of the expected value, so a missing CA_OUTGOING extra fails
        // the check instead of passing by default.
        assertEquals(outgoing, intent.getBooleanExtra("CA_OUTGOING", !outgoing));
    }

    @Before
    public void setUp() throws Exception {
        newPhone();
    }

    @Test
    public void ringingOffHookAndIdleScheduleTheirOverlayAndTheEndCallNote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone(RING, "07700 900461");
        Intent ringing = alarm();
        assertCall(ringing, IncomingCallService.class, "07700 900461", RING, false);
        assertEquals("07700 900461", ringing.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        phone(RING, "07700 900461");
        // The same state with the same number is sent again, and nothing new is scheduled.
        assertTrue("a repeated state is ignored", alarms().isEmpty());

        phone(OFFHOOK, null);
        // Off hook arrives with no number, yet the alarm carries the ringing number, so the
        // receiver kept it from the ring.
        assertCall(alarm(), DuringCallService.class, "07700 900461", OFFHOOK, false);

        // The overlay keeps a note for the number in the common preferences while the call is on.
        RefreshMeHelper.getPreferences(app).edit().putString("07700 900461", "Call back at 5").commit();
        // The loop only throws away queued starts, so the first start read after idle is the one
        // that idle caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // the overlays that the alarms started
        }
        phone(IDLE, null);
        // Idle both starts RefreshMeService directly and schedules one alarm for EndCallActivity,
        // which carries the number and the note saved under it.
        assertEquals(RefreshMeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent note = alarm();
        assertEquals(EndCallActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("07700 900461", note.getStringExtra("EndCallActivity_ITENT_NUMBER"));
        assertEquals("Call back at 5", note.getStringExtra("EndCallActivity_ITENT_NOTE"));

        // An outgoing call: the dialed number, marked outgoing, once the phone is off hook.
        Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "020 7946 0123");
        app.sendBroadcast(dial);
        // Idling lets the receiver handle the outgoing-call broadcast, and the following check
        // shows it schedules nothing on its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());
        phone(OFFHOOK, null);
        // The phone was idle before, so this off hook is taken as the dialled call and carries the
        // dialled number.
        assertCall(alarm(), DuringCallService.class, "020 7946 0123", OFFHOOK, true);
    }

    @Test
    public void onlyASecondRingDuringACallIsCallWaiting() throws Exception {
        // Two calls in a row: the second is a call of its own.
        phone(RING, "07700 900461");
        phone(OFFHOOK, null);
        phone(IDLE, null);
        // These alarms are only drained; the check that follows is on the second call's off-hook
        // alarm.
        alarms();
        phone(RING, "020 7946 0018");
        alarms();
        phone(OFFHOOK, null);
        Intent during = alarm();
        assertCall(during, DuringCallService.class, "020 7946 0018", OFFHOOK, false);
        // A call that begins after idle has no list of several numbers.
        assertNull(during.getStringArrayListExtra("CA_MULTI_NUMBERS"));

        // A ring during that call, answered: the minimized overlay gets the first number and both.
        phone(RING, "07700 900999");
        // A ring during an active call still schedules the incoming overlay for the new number.
        assertCall(alarm(), IncomingCallService.class, "07700 900999", RING, false);
        phone(OFFHOOK, null);
        Intent waiting = alarm();
        // Answering it starts the minimized overlay, which keeps the first call's number as
        // CA_NUMBER and lists both numbers in call order.
        assertCall(waiting, DuringCallMinimizedService.class, "020 7946 0018", OFFHOOK, false);
        assertEquals(Arrays.asList("020 7946 0018", "07700 900999"), waiting.getStringArrayListExtra("CA_MULTI_NUMBERS"));
    }

    @Test
    public void withDialogsOffOnlyTheEndOfACallRestartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // pref_active set to false in the default preferences turns the dialogs off; a note is
        // saved so the end of the call would have one to show.
        RefreshMeHelper.getDefaultPreferences(app).edit().putBoolean(app.getString(R.string.pref_active), false).commit();
        RefreshMeHelper.getPreferences(app).edit().putString("07700 900461", "note").commit();
        phone(RING, "07700 900461");
        phone(OFFHOOK, null);
        // Ringing and going off hook schedule no alarm and start no service.
        assertTrue(alarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        phone(IDLE, null);
        assertEquals(RefreshMeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Idle causes exactly one start, and no EndCallActivity alarm follows, even though a note
        // exists for the number.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().isEmpty());
    }
}
