/*
 * Tests the floating windows of a call: the ringing card from IncomingCallService, the call
 * overlay from DuringCallService, and the minimized bubble from DuringCallMinimizedService. Phone
 * states are sent through PhoneStateBroadcastReceiverTest's helpers. The alarms they set start
 * services, which Host.runStartedServices runs, and the views added to the window manager shadow
 * are read and touched. A service that stops itself is destroyed by hand, as the system would,
 * before the next one starts. setUp gives Alice a contact photo and one stored past call with a
 * note, so the windows have a history to show.
 */
package me.getrefresh.service;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.PhoneStateBroadcastReceiverTest;
import me.getrefresh.R;
import me.getrefresh.activities.DuringCallNoteActivity;
import me.getrefresh.activities.MultiCallsActivity;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;

import static me.getrefresh.PhoneStateBroadcastReceiverTest.OFFHOOK;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.RING;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.alarms;
import static me.getrefresh.PhoneStateBroadcastReceiverTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlays while the phone rings and while a call is on, and the minimized bubble. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStateBroadcastReceiverTest.StickyContext.class)
public class CallOverlayTest {
    /**
     * The national form of the number that Alice's contact stores as "+44 20 7946 0018".
     */
    private static final String ALICE = "020 7946 0018";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders phone = PhoneStateBroadcastReceiverTest.newPhone();
        long contact = phone.addContact("Alice Archer", "+44 20 7946 0018", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // Her photo, a 7 x 5 picture, as the contacts provider keeps it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 x 5 bitmap, so that the card's photo can be recognised by its width of 7.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("contact_id", contact);
        photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        // data15 is the column that holds a photo's bytes in the contacts data table.
        photo.put("data15", png.toByteArray());
        // The new data row's id becomes the contact's photo_id, which ties the photo to Alice.
        String photoId = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo).getLastPathSegment();
        ContentValues withPhoto = new ContentValues();
        withPhoto.put("photo_id", photoId);
        app.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, withPhoto, "_id = ?", new String[]{String.valueOf(contact)});
        // One earlier call with her, in the store once the app's first import has run, with a note.
        phone.addCall(ALICE, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 86_400_000L, 95);
        CallEventStore store = CallEventStore.getInstance(app);
        // This first read only opens the store, and its import runs in the background. Host.settle
        // must pass before the second read can find the call.
        store.getEventsForNumber(ALICE, 1);
        Host.settle();
        // The newest event for Alice is the imported call; the note is set on its id.
        store.setNote(((HistoryEvent) store.getEventsForNumber(ALICE, 1).get(0)).id, "Owes me lunch");
    }

    /** The services that the phone's alarms start, run; returns the last. */
    private static Service overlay() throws Exception {
        // Fires the phone's pending alarms. The services they start then run, and the last one is
        // returned.
        alarms();
        return Host.runStartedServices();
    }

    /** A call from the number rings and is answered: the ringing overlay goes, the call overlay comes. */
    private static DuringCallService answer(String number) throws Exception {
        phone(RING, number);
        Service ringing = overlay();
        // Once the call is answered, the ringing card has stopped itself and is destroyed before
        // the call overlay runs.
        phone(OFFHOOK, null);
        destroy(ringing);
        return (DuringCallService) overlay();
    }

    /** The system ends a service that stopped itself; the next start makes a new one. */
    private static void destroy(Service service) {
        // The check comes first, so a test fails if the service did not stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        Host.begin();
    }

    private static List<View> windows() {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // The shadow's list of views added to the window manager stands for the windows on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        // The y given here is also the event's raw y. Idling the main looper runs whatever the
        // touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, rawY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type, String number) {
        // Started services and started activities are kept in separate queues, so the type picks
        // which one to read.
        Intent intent = Service.class.isAssignableFrom(type)
                ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // CA_NUMBER carries the call's number into the started service or screen.
        assertEquals(number, intent.getStringExtra("CA_NUMBER"));
        return intent;
    }

    @Test
    public void ringingShowsTheCallerWithHistoryAndClosesByButtonOrTouchOutside() throws Exception {
        phone(RING, ALICE);
        Service ringing = overlay();
        assertTrue(ringing instanceof IncomingCallService);
        assertEquals(1, windows().size());
        View card = windows().get(0);
        String shown = Host.text(card);
        // The card shows the name, then the number as dialled, then the history with its note.
        assertTrue(shown, shown.startsWith("Alice Archer | " + ALICE) && shown.contains("Owes me lunch"));
        ImageView photo = (ImageView) card.findViewById(R.id.in_contactPhoto);
        // Width 7 proves the photo from setUp is the one shown.
        assertEquals(7, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        card.findViewById(R.id.close_button).performClick();
        // Destroying the service after its close button leaves no window.
        destroy(ringing);
        assertTrue(windows().isEmpty());

        // IDLE ends the first call, so the next RING counts as a new call.
        phone(PhoneStateBroadcastReceiverTest.IDLE, null);
        phone(RING, "07700 900461");
        ringing = overlay();
        // For an unknown number the card shows only the number and the no_events text.
        assertEquals("07700 900461 | " + app.getString(R.string.no_events), Host.text(windows().get(0)));
        // A touch outside the card closes it too.
        touch(windows().get(0), MotionEvent.ACTION_OUTSIDE, 0);
        destroy(ringing);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void callOverlayShowsHistoryMinimizesAndOpensTheNote() throws Exception {
        DuringCallService during = answer(ALICE);
        assertEquals(1, windows().size());
        String shown = Host.text(windows().get(0));
        // The call overlay shows the name and history but not the number.
        assertTrue(shown, shown.startsWith("Alice Archer | ") && shown.contains("Owes me lunch") && !shown.contains(ALICE));

        during.dialogLayout.findViewById(R.id.hide_dialog).performClick();
        // hide_dialog starts the minimized service with the number, and the overlay stops itself.
        Intent minimized = nextStarted(DuringCallMinimizedService.class, ALICE);
        destroy(during);
        app.startService(minimized);
        Host.runStartedServices();
        // One window means the overlay's window went with its service and only the bubble remains.
        assertEquals(1, windows().size());

        // The bubble opens the overlay again, and its note button opens the note for the call.
        windows().get(0).findViewById(R.id.open_dialog).performClick();
        // open_dialog starts DuringCallService again with the same call.
        during = (DuringCallService) Host.runStartedServices();
        during.dialogLayout.findViewById(R.id.new_note).performClick();
        Intent note = nextStarted(DuringCallNoteActivity.class, ALICE);
        // DCN_CALLER_CLASS tells the note screen which service opened it.
        assertEquals(DuringCallService.class, note.getSerializableExtra("DCN_CALLER_CLASS"));
        assertTrue(shadowOf(during).isStoppedBySelf());
    }

    @Test
    public void outgoingCallOverlayMinimizesItselfAfterSixSeconds() throws Exception {
        // The outgoing-call broadcast supplies the number before the phone goes off hook.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, ALICE));
        phone(OFFHOOK, null);
        Service during = overlay();
        // Starting it took a second already (Host.settle).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At 6 s the overlay starts the bubble with CA_OUTGOING set and stops itself.
        assertTrue(nextStarted(DuringCallMinimizedService.class, ALICE).getBooleanExtra("CA_OUTGOING", false));
        assertTrue(shadowOf(during).isStoppedBySelf());
    }

    @Test
    public void headerDragAndBottomResizeAreRememberedNextTime() throws Exception {
        DuringCallService during = answer(ALICE);
        View header = during.dialogLayout.findViewById(R.id.dialog_header);
        // Without a long press the header does not move the overlay.
        touch(header, MotionEvent.ACTION_DOWN, 10);
        touch(header, MotionEvent.ACTION_MOVE, 70);
        touch(header, MotionEvent.ACTION_UP, 70);
        // A plain drag leaves the window's y at 0.
        assertEquals(0, during.layoutParams.y);
        // Long-pressed, it does: the overlay follows the finger.
        touch(header, MotionEvent.ACTION_DOWN, 10);
        // Settling lets the long-press time pass, which shows the drag toast.
        Host.settle();
        assertEquals("Drag dialog header to new position.", ShadowToast.getTextOfLatestToast());
        touch(header, MotionEvent.ACTION_MOVE, 70);
        // Worked: the finger moved from 10 to 70, so y becomes 60.
        assertEquals(60, during.layoutParams.y);
        touch(header, MotionEvent.ACTION_UP, 70);

        // Long-pressing the bottom and dragging it up makes the overlay 60 px shorter.
        int height = during.dialogLayout.getHeight();
        View bottom = during.dialogLayout.findViewById(R.id.bottom_sensitive_area);
        touch(bottom, MotionEvent.ACTION_DOWN, 10);
        Host.settle();
        assertEquals("Drag bottom to change window height.", ShadowToast.getTextOfLatestToast());
        // From 10 to -50 is 60 px upward.
        touch(bottom, MotionEvent.ACTION_MOVE, -50);
        touch(bottom, MotionEvent.ACTION_UP, -50);
        assertEquals(height - 60, during.dialogLayout.getLayoutParams().height);

        // The call ends; the next call's overlay opens where and as tall as it was left.
        phone(PhoneStateBroadcastReceiverTest.IDLE, null);
        destroy(during);
        during = answer(ALICE);
        // The next overlay reopens at the remembered y.
        assertEquals(60, during.layoutParams.y);
        // It also reopens at the remembered height.
        assertEquals(height - 60, during.dialogLayout.getHeight());
    }

    @Test
    public void callWaitingBubbleClosesWritesANoteAndSwapsToTheChosenCall() throws Exception {
        DuringCallService first = answer(ALICE);
        // A second call rings while the first is on.
        phone(RING, "07700 900999");
        // The second ring stops the first call's overlay.
        destroy(first);
        Service ringing = overlay();
        phone(OFFHOOK, null);
        destroy(ringing);
        // Answering the waiting call while the first is held brings up the bubble, not the
        // overlay.
        DuringCallMinimizedService bubble = (DuringCallMinimizedService) overlay();
        // The bubble's start intent is kept so that the same bubble can be started again below.
        Intent waiting = bubble.callIntent;
        View shown = windows().get(0);
        // A waiting call hides open_dialog and shows the swap button instead.
        assertEquals(View.GONE, shown.findViewById(R.id.open_dialog).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.swap_call_button).getVisibility());
        shown.findViewById(R.id.close_dialog).performClick();
        destroy(bubble);
        assertTrue(windows().isEmpty());

        app.startService(waiting);
        bubble = (DuringCallMinimizedService) Host.runStartedServices();
        windows().get(0).findViewById(R.id.new_note).performClick();
        // The bubble's note is for Alice, the number its intent carries.
        Intent note = nextStarted(DuringCallNoteActivity.class, ALICE);
        assertEquals(DuringCallMinimizedService.class, note.getSerializableExtra("DCN_CALLER_CLASS"));
        destroy(bubble);

        app.startService(waiting);
        bubble = (DuringCallMinimizedService) Host.runStartedServices();
        windows().get(0).findViewById(R.id.swap_call_button).performClick();
        // The swap button opens MultiCallsActivity. Its pause and resume run the screen on to the
        // dialog with the list of calls.
        Robolectric.buildActivity(MultiCallsActivity.class, nextStarted(MultiCallsActivity.class, ALICE)).setup().pause().resume();
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lv_multiCalls);
        // The list shows Alice's name for the first call and the bare number of the second.
        assertEquals("Alice Archer | 07700 900999", Host.text(rows));
        // Choosing the second row makes the bubble stop and a call overlay start for that call.
        rows.getChildAt(1).performClick();
        destroy(bubble);
        DuringCallService chosen = (DuringCallService) Host.runStartedServices();
        // The chosen call's number has no stored history.
        assertEquals("07700 900999 | " + app.getString(R.string.no_events), Host.text(chosen.dialogLayout));
    }
}
