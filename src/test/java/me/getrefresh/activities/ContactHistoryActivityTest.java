/*
 * Exercises ContactHistoryActivity as opened from MainActivity's Recent tab, over the fake
 * contacts and call log from MainActivityTest.phoneWithLog. The helper open gives Bob Baker's
 * calls a note and taps Bob's row. start turns the intent that tap started into a live activity
 * and keeps its tab pager. The tests check the header, the Recent and Notes tabs, the call and
 * message buttons, the note dialog's save, cancel, delete, calendar and share actions, deletion by
 * long press, and the history of numbers with no contact. Note edits go through a started service,
 * so stored runs that service before reading the store.
 */
package me.getrefresh.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.R;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactHistoryActivityTest {
    private Application app;
    /**
     * The fake device data; numbersWithoutAContact adds a call to its log.
     */
    private DeviceProviders phone;
    private ContactHistoryActivity history;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        phone = MainActivityTest.phoneWithLog();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsTheContactsPhotoNumbersTabsAndActions() throws Exception {
        // Bob Baker (the second contact) has a 7 x 5 photo and a note on his call.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 x 5 bitmap, so the width of 7 checked later can only come from this photo.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("contact_id", 2);
        photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put("data15", png.toByteArray());
        ContentValues contact = new ContentValues();
        // The photo is stored as a Data row for contact 2. That row's id, taken from the last
        // segment of the returned URI, becomes the contact's photo_id.
        contact.put("photo_id", app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo).getLastPathSegment());
        app.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, contact, "_id = 2", null);
        open("Send the contract");

        assertEquals("Bob Baker | Work | 020 7946 0123", Host.text(history.findViewById(R.id.ll_contact_details)));
        ImageView dot = (ImageView) history.findViewById(R.id.iv_numberColor);
        // Bob's number is a Work number. Its type colour PhoneType3 tints the dot with MULTIPLY,
        // which the equality on colour filters checks.
        int work = app.getResources().getColor(R.color.PhoneType3);
        assertEquals(new PorterDuffColorFilter(work, PorterDuff.Mode.MULTIPLY), dot.getColorFilter());
        BitmapDrawable face = (BitmapDrawable) ((ImageView) history.findViewById(R.id.iv_contactPhoto)).getDrawable();
        assertEquals(7, face.getBitmap().getWidth());

        assertEquals("Recent Notes", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1));
        ListView recent = MainActivityTest.page(pager, 0);
        // Recent holds the message first, then the call, whose row ends with its 5 min 10 s
        // duration and the note. Notes holds only the event that has a note.
        assertEquals(2, recent.getCount());
        assertTrue(row(recent, 0).endsWith(" | See you at ten"));
        assertTrue(row(recent, 1).endsWith(" | 00:05:10 | Send the contract"));
        ListView notes = MainActivityTest.page(pager, 1);
        assertEquals(1, notes.getCount());
        assertTrue(row(notes, 0).endsWith(" | 00:05:10 | Send the contract"));

        history.callButton.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        // The call and SMS intents carry the number in international form, with +44 in place of
        // the trunk zero.
        assertEquals(Intent.ACTION_CALL + " tel:+442079460123", call.getAction() + " " + call.getDataString());
        history.messageButton.performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " sms:+442079460123", sms.getAction() + " " + sms.getDataString());

        // A phone that cannot place calls: a toast says so instead of a crash.
        shadowOf(app).checkActivities(true);
        history.callButton.performClick();
        assertEquals(app.getString(R.string.noServiceFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsACallsNoteFromTheHistory() throws Exception {
        open("Send the contract");
        ListView recent = MainActivityTest.page(pager, 0);
        // Row 1 is Bob's call. Its object is kept so the store can be checked against its id.
        HistoryEvent call = (HistoryEvent) recent.getItemAtPosition(1);

        Dialog note = note(recent);
        assertEquals("Send the contract", text(note).getText().toString());
        // Save starts disabled and is clicked only after the text has changed.
        assertFalse(note.findViewById(R.id.btn_save).isEnabled());
        text(note).setText("Send the contract today");
        note.findViewById(R.id.btn_save).performClick();
        assertFalse(note.isShowing());
        assertTrue(row(recent, 1).endsWith(" | Send the contract today"));
        assertEquals("Send the contract today", stored(call));

        // Cancel discards the typed text: no service starts and the event's content is untouched.
        note = note(recent);
        text(note).setText("Not sent");
        note.findViewById(R.id.btn_cancel).performClick();
        assertFalse(note.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("Send the contract today", call.content);

        // Delete stores an empty note, and the Notes tab then has no rows.
        note(recent).findViewById(R.id.btn_delete).performClick();
        assertEquals("", stored(call));
        assertEquals(0, MainActivityTest.page(pager, 1).getCount());

        // The Recent page is fetched again before the next tap, since the delete changed its data.
        recent = MainActivityTest.page(pager, 0);
        note = note(recent);
        text(note).setText("Ring back");
        // The calendar action saves the typed note, starts an event insert titled "name, note" and
        // leaves the dialog open. Share then sends the note with the contact's name and number and
        // closes the dialog.
        note.findViewById(R.id.btn_calendar).performClick();
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Bob Baker, Ring back", calendar.getStringExtra("title"));
        assertTrue(note.isShowing());
        assertEquals("Ring back", stored(call));

        note.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Ring back") && text.contains("Bob Baker - 020 7946 0123"));
        assertFalse(note.isShowing());
    }

    @Test
    public void longPressDeletesOneEventOnceConfirmed() throws Exception {
        // With an empty note, row 0 is the message and row 1 the call.
        open("");
        ListView recent = MainActivityTest.page(pager, 0);
        HistoryEvent message = (HistoryEvent) recent.getItemAtPosition(0);
        // Cancelling the confirmation keeps the message in the store. Confirming removes it,
        // leaving only the call in the tab.
        longPress(recent, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("sms", CallEventStore.getInstance(app).getEvent(message.id).eventType);
        longPress(recent, DialogInterface.BUTTON_POSITIVE);
        recent = MainActivityTest.page(pager, 0);
        assertEquals(1, recent.getCount());
        assertEquals("call", ((HistoryEvent) recent.getItemAtPosition(0)).eventType);
        assertNull(CallEventStore.getInstance(app).getEvent(message.id));
    }

    @Test
    public void numbersWithoutAContact() throws Exception {
        // A 20-second call from one minute ago, from a number that the Recent tab shows as the
        // platform's empty-number label.
        phone.addCall("-2", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000L, 20);
        MainActivity main = MainActivityTest.startSynced(app).get();
        ListView recent = MainActivityTest.page(main.tabPager, 1);
        // A hidden number's row opens nothing; an unknown number's opens its history.
        assertEquals(app.getString(android.R.string.emptyPhoneNumber), MainActivityTest.names(recent, false).get(0));
        // Tapping that row starts no activity.
        recent.performItemClick(null, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        start(recent, MainActivityTest.names(recent, false).indexOf("07700 900461"));
        // With no contact, the name line is hidden and the details show the label Number followed
        // by the number.
        assertEquals(View.GONE, history.findViewById(R.id.tv_contactName).getVisibility());
        assertEquals("Number | 07700 900461", Host.text(history.findViewById(R.id.ll_contact_details)));
        assertTrue(row(MainActivityTest.page(pager, 0), 0).endsWith(" | 00:00:00"));
    }

    /** Starts the app, gives Bob Baker's call the note, and taps Bob in the Recent tab. */
    private void open(String note) throws Exception {
        MainActivity main = MainActivityTest.startSynced(app).get();
        CallEventStore store = CallEventStore.getInstance(app);
        // Every call event of Bob's contact gets the note, and his message is left as it is.
        // Passing "" leaves the calls with an empty note.
        for (Object event : store.getEventsForContact(store.getContact("020 7946 0123"), 0)) {
            if (((HistoryEvent) event).eventType.equals("call")) {
                store.setNote(((HistoryEvent) event).id, note);
            }
        }
        ListView recent = MainActivityTest.page(main.tabPager, 1);
        start(recent, MainActivityTest.names(recent, false).indexOf("Bob Baker"));
    }

    private void start(ListView list, int position) {
        // Robolectric records a started activity without launching it, so the recorded intent is
        // built into a real activity here, then set up and settled.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        history = Robolectric.buildActivity(ContactHistoryActivity.class, intent).setup().get();
        pager = (ViewPager) history.findViewById(R.id.listsViewPager);
        Host.settle();
    }

    private Dialog note(ListView recent) {
        // Taps row 1, which is Bob's call in every test that uses this helper, and returns the
        // dialog that the tap showed.
        recent.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static EditText text(Dialog note) {
        return (EditText) note.findViewById(R.id.et_Note);
    }

    /** The note that the service stored for the call. */
    private String stored(HistoryEvent call) throws Exception {
        // Runs the service that the note dialog started, so the store holds the saved note before
        // it is read.
        Host.runStartedServices();
        return CallEventStore.getInstance(app).getEvent(call.id).content;
    }

    private void longPress(ListView list, int button) {
        // Calls the long-click listener directly for row 0, checks the confirmation dialog's title
        // and presses the given button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete event?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    private static String row(ListView list, int position) {
        // Renders a fresh row view from the adapter, so the text reflects the adapter's current
        // data rather than an old child view.
        return Host.text(list.getAdapter().getView(position, null, list));
    }
}
