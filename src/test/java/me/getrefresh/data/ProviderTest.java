/*
 * Tests the content provider behind the events and contact-numbers tables against a fake phone
 * whose contacts, call log and messages each test sets up. Opening the database imports the
 * phone's data on a background thread, so each test waits for that before it inserts or queries
 * through the ContentResolver. Results are flattened to strings by the rows helper and compared.
 * The tests cover the per-contact latest-event lists and search, the maintenance calls, and the
 * upgrade of a version 25 file.
 */
package me.getrefresh.data;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private static final int PHONE_MOBILE = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    private Application app;
    private ContentResolver resolver;
    private DeviceProviders phone;
    /**
     * Alice's contact id, kept so that a second number can be filed under her.
     */
    private long alice;

    @Before
    public void setUp() throws Exception {
        Host.begin();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // All of RefreshMeApp.PERMISSIONS is granted so that the import can read contacts, calls
        // and messages. The upgrade test takes some of these away later.
        shadowOf(app).grantPermissions(RefreshMeApp.PERMISSIONS);
        // With a "gb" SIM, "+44 20 7946 0018" and "020 7946 0018" both reduce to the key
        // "2079460018", as the expected rows show.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        phone = DeviceProviders.install();
        alice = phone.addContact("Alice Archer", "+44 20 7946 0018", PHONE_MOBILE);
        // Bob is the second contact, so the contacts table starts with two rows.
        phone.addContact("Bob Baker", "020 7946 0123", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
    }

    /** Creates the database as the app's first start does: its import runs on a background thread. */
    private void openDatabase() {
        resolver.query(Provider.eventsUri, null, null, null, null).close();
        // Waits for the background import, so the test sees its rows and the preferences it sets.
        Host.settle();
    }

    /**
     * Writes one event straight through the provider. The key is given by the caller, not
     * computed, and the description and duration are always "1" and "30".
     */
    private void event(String number, String key, String type, long time, String note) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("eventtype", type);
        v.put("timestamp", time);
        v.put("eventdesc", "1");
        v.put("duration", "30");
        v.put("content", note);
        v.put("numberKey", key);
        resolver.insert(Provider.eventsUri, v);
    }

    /** The rows of a cursor, each as its columns joined by '/', rows joined by ' '; the cursor is closed. */
    private static String rows(Cursor c, String... columns) {
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(out.length() > 0 ? " " : "");
            for (int i = 0; i < columns.length; i++) {
                out.append(i > 0 ? "/" : "").append(c.getString(c.getColumnIndexOrThrow(columns[i])));
            }
        }
        c.close();
        return out.toString();
    }

    private String events(String columns) {
        // The same comma-separated names serve as projection and output columns. Sorting by
        // timestamp keeps the order independent of ids.
        return rows(resolver.query(Provider.eventsUri, columns.split(","), null, null, "timestamp"), columns.split(","));
    }

    private String streamed(String sortOrder) {
        // Each returned row is one contact, or one number without a contact. Only its name and
        // timestamp are printed.
        return rows(resolver.query(Provider.streamedEventsUri, Provider.eventColumns, null, null, sortOrder),
                "selectedname", "timestamp");
    }

    /** Events and contact numbers go in; the lists give each contact's or number's latest event, and search. */
    @Test
    public void listsAndSearchGiveTheLatestEventPerContactOrNumber() {
        openDatabase();
        // Alice's second number, under her contact id.
        ContentValues number = new ContentValues();
        number.put("numberKey", "7700900111");
        number.put("contact_id", String.valueOf(alice));
        number.put("number", "07700 900111");
        number.put("displayname", "Alice Archer");
        resolver.insert(Provider.contactNumbersUri, number);
        // Alice now appears twice, once per number, and Bob once.
        assertEquals("Alice Archer Alice Archer Bob Baker", rows(resolver.query(Provider.contactNumbersUri,
                new String[]{"displayname"}, null, null, "displayname"), "displayname"));

        event("020 7946 0018", "2079460018", "call", 1000, "Monday: invoice");
        event("07700 900111", "7700900111", "sms", 4000, "See you monday");
        event("020 7946 0123", "2079460123", "call", 2000, "");
        event("07700 900461", "7700900461", "call", 500, "monday again");
        event("07700 900461", "7700900461", "call", 3000, "");

        // Worked: Alice's two keys merge into one row carrying her latest event, the sms at 4000.
        // The unknown number has a null name and keeps its later call at 3000, not 500. With no
        // sort order the rows come newest first.
        assertEquals("Alice Archer/4000 null/3000 Bob Baker/2000", streamed(null));
        // Sorting by name puts the null name first.
        assertEquals("null/3000 Alice Archer/4000 Bob Baker/2000", streamed("selectedname ASC"));
        // The search from the action bar, and the Notes tab's list: only matching events count.
        assertEquals("See you monday/Alice Archer monday again/null", rows(resolver.query(Provider.streamedSearchUri,
                Provider.eventColumns, "content LIKE ?", new String[]{"%monday%"}, null), "content", "selectedname"));
        // The selection is applied before grouping, so each group shows its latest matching event.
        // Alice's sms at 4000 is not a call, leaving her call at 1000. The unknown number's call
        // at 3000 has an empty note, leaving 500. Likewise the LIKE search above matches "Monday"
        // and "monday" alike, and Alice's later sms wins.
        assertEquals("Alice Archer/1000 null/500", rows(resolver.query(Provider.streamedSearchUri, Provider.eventColumns,
                "content <> ? AND eventtype == ?", new String[]{"", "call"}, null), "selectedname", "timestamp"));
    }

    /** ImportAll, FullSyncDB (here through update's "fake" value), resetDB and populateNumberContactsTable. */
    @Test
    public void maintenanceCallsRebuildFromThePhone() {
        long now = System.currentTimeMillis();
        // Times just before now, so the phone's records count as recent.
        phone.addCall("020 7946 0018", CallLog.Calls.INCOMING_TYPE, now - 3000, 95);
        phone.addSms("07700 900999", 1, now - 2000, "Thanks!");
        openDatabase();
        // The import stores the call's and the message's keys with types "call" and "sms".
        assertEquals("2079460018/call 7700900999/sms", events("numberKey,eventtype"));
        // callLogReader records the thread that read the call log. It is not the main thread, so
        // the import runs in the background.
        assertNotSame(Looper.getMainLooper().getThread(), phone.callLogReader);
        assertTrue(RefreshMeHelper.getPreferences(app).getBoolean("me.getrefresh.DATA_UPDATED", false));
        // A stray event that the phone does not have. ImportAll must not keep it.
        event("07700 900461", "7700900461", "call", 500, "stray");
        // Cleared so that the check below shows ImportAll setting the flag again.
        RefreshMeHelper.getDefaultPreferences(app).edit().putBoolean("FIRSTSYNC_DONE", false).commit();

        resolver.call(Provider.baseUri, "ImportAll", null, null);
        // ImportAll rebuilt the table from the phone: the stray event is gone and the two phone
        // events remain.
        assertEquals("2079460018/call 7700900999/sms", events("numberKey,eventtype"));
        assertTrue(RefreshMeHelper.getDefaultPreferences(app).getBoolean("FIRSTSYNC_DONE", false));

        // Only what the phone has that the database lacks is added.
        phone.addCall("020 7946 0123", CallLog.Calls.OUTGOING_TYPE, now - 1000, 20);
        // An update whose values are Provider.fullSyncAction runs the full sync. Only the new
        // outgoing call is appended.
        resolver.update(Provider.contactNumbersUri, Provider.fullSyncAction, null, null);
        assertEquals("2079460018/call 7700900999/sms 2079460123/call", events("numberKey,eventtype"));

        // The contacts table follows the phone's contacts when asked.
        phone.addContact("Carol Cole", "07700 900999", PHONE_MOBILE);
        resolver.call(Provider.baseUri, "populateNumberContactsTable", null, null);
        // Carol is the third contact added, so her id is 3. Her key matches the earlier message's
        // number.
        assertEquals("Carol Cole/7700900999", rows(resolver.query(Provider.contactNumbersUri,
                new String[]{"displayname", "numberKey"}, "contact_id = ?", new String[]{"3"}, null), "displayname", "numberKey"));

        // Reset: the settings screen deletes the file first; the new database imports the phone again.
        app.deleteDatabase("call_history_app.db");
        // resetDB runs after the file is deleted, as the settings screen does it.
        resolver.call(Provider.contactNumbersUri, "resetDB", null, null);
        // Right after the reset the events table is empty, because the import has not run yet.
        assertEquals("", events("numberKey"));
        // The contacts table is refilled at once with all three contacts.
        assertEquals(3, resolver.query(Provider.contactNumbersUri, null, null, null, null).getCount());
        Host.settle();
        // After the background import, the events come back, including the call the full sync
        // added.
        assertEquals("2079460018 7700900999 2079460123", events("numberKey"));
    }

    /**
     * A version 25 database gets every number key recomputed and keeps its events and notes, also
     * without the contacts permission; the contacts come with that permission alone.
     */
    @Test
    public void upgradeFrom25RecomputesNumberKeys() {
        File file = app.getDatabasePath("call_history_app.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE event(id INTEGER PRIMARY KEY, number TEXT, eventtype TEXT, timestamp INTEGER,"
                + " eventdesc TEXT, duration TEXT, content TEXT, numberKey TEXT)");
        // The version 25 schema, built by hand. Its events store keys that are not yet reduced,
        // such as "+442079460018".
        old.execSQL("CREATE TABLE contact_numbers(id INTEGER PRIMARY KEY, numberKey TEXT, contact_id TEXT,"
                + " number TEXT, displayname Text)");
        old.execSQL("INSERT INTO event(number, eventtype, timestamp, eventdesc, duration, content, numberKey) VALUES"
                + " (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)", new Object[]{
                "+44 20 7946 0018", "call", 1000, "1", "30", "old note", "+442079460018",
                "07700 900999", "sms", 2000, "1", "", "Thanks!", "07700 900999"});
        // Version 25 makes the provider's next open run its upgrade from that version.
        old.setVersion(25);
        old.close();

        // Without the contacts permission the upgrade still runs on the first query.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Keys are recomputed to "2079460018" and "7700900999", and both notes are kept.
        assertEquals("2079460018/old note 7700900999/Thanks!", events("numberKey,content"));
        // No contacts could be read, so the contacts table stays empty.
        assertEquals(0, resolver.query(Provider.contactNumbersUri, null, null, null, null).getCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The call log is denied, so the refill below has only the contacts to work from.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        resolver.call(Provider.baseUri, "populateNumberContactsTable", null, null);
        // Alice's contact now names her upgraded call at 1000. The sms number has no contact and
        // stays null, which DESC sorts last.
        assertEquals("Alice Archer/1000 null/2000", streamed("selectedname DESC"));
    }
}
