/*
 * Drives DuringCallNoteActivity the way the in-call overlay opens it, passing the number, the
 * off-hook state and the service class to return to. The phone state is set through
 * PhoneStateBroadcastReceiverTest's phone helper, and the activity's note dialog is found as the
 * latest dialog. One test checks that notes are kept per number, both when saved and when the
 * screen is left. The other checks that the screen stays open only while a call is off the hook
 * and closes once the phone goes idle.
 */
package me.getrefresh.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.getrefresh.PhoneStateBroadcastReceiverTest;
import me.getrefresh.R;
import me.getrefresh.service.DuringCallService;

import static me.getrefresh.PhoneStateBroadcastReceiverTest.IDLE;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.OFFHOOK;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.RING;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The note written during a call, kept for its number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStateBroadcastReceiverTest.StickyContext.class)
public class DuringCallNoteActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a new phone state.
        PhoneStateBroadcastReceiverTest.newPhone();
    }

    /** The note screen as the call overlay's note button opens it. */
    private ActivityController<DuringCallNoteActivity> open(String number) {
        // DCN_CALLER_CLASS names the service that the activity starts again when the note is
        // saved.
        Intent intent = new Intent(app, DuringCallNoteActivity.class).putExtra("CA_NUMBER", number)
                .putExtra("CA_STATE", OFFHOOK).putExtra("DCN_CALLER_CLASS", DuringCallService.class);
        return Robolectric.buildActivity(DuringCallNoteActivity.class, intent).setup();
    }

    private static EditText note() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_Note);
    }

    @Test
    public void aNoteWrittenDuringACallIsKeptForItsNumber() {
        // The call must ring and then go off the hook before the screen stays open.
        phone(RING, "07700 900461");
        phone(OFFHOOK, null);
        ActivityController<DuringCallNoteActivity> screen = open("07700 900461");
        assertEquals("", note().getText().toString());
        note().setText("Send the quote by Friday");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        assertTrue(screen.get().isFinishing());
        // Saving finishes the screen and starts DuringCallService again with the same number.
        Intent back = shadowOf(app).getNextStartedService();
        assertEquals(DuringCallService.class.getName(), back.getComponent().getClassName());
        assertEquals("07700 900461", back.getStringExtra("CA_NUMBER"));

        // Opened again during the same call, the note is there; another number has its own.
        open("07700 900461");
        assertEquals("Send the quote by Friday", note().getText().toString());
        screen = open("020 7946 0018");
        assertEquals("", note().getText().toString());
        // Leaving the screen keeps what was typed.
        note().setText("Wrong number");
        // Pausing the screen without saving is enough to keep the typed text for that number.
        screen.pause();
        open("020 7946 0018");
        assertEquals("Wrong number", note().getText().toString());
        open("07700 900461");
        assertEquals("Send the quote by Friday", note().getText().toString());
    }

    @Test
    public void theNoteScreenOnlyShowsWhileACallIsOn() {
        // Ringing alone is not an active call, so the screen finishes as soon as it is set up.
        // Once the call is off the hook the screen stays, and going idle finishes the screen that
        // is already open.
        phone(RING, "07700 900461");
        ActivityController<DuringCallNoteActivity> screen = open("07700 900461");
        assertTrue(screen.get().isFinishing());
        phone(OFFHOOK, null);
        screen = open("07700 900461");
        assertFalse(screen.get().isFinishing());
        phone(IDLE, null);
        assertTrue(screen.get().isFinishing());
    }
}
