/*
 * Serves the call log, SMS and contacts authorities from one in-memory SQLite database built in
 * onCreate. A phones view joins phone-type data rows to contact names. The add methods insert
 * through the app's ContentResolver, so insert runs and observers are notified as for any insert;
 * the exception is addContact's contact row, which goes straight to its table. URIs are mapped to
 * tables by authority and path, and phone lookups compare numbers in Java. The thread that last
 * queried the call log is recorded.
 */
package me.getrefresh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

/**
 * Stand-in for the phone's own call-log, SMS and contacts providers (the device's, not the app's):
 * an in-memory SQLite database with the columns the app reads. Inserts notify observers.
 */
public class DeviceProviders extends ContentProvider {
    /**
     * The mime type that marks a data row as a phone number; the phones view keeps only rows with
     * it.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase db;
    /** The thread that last read the call log. */
    public volatile Thread callLogReader;

    /** Registers a new, empty provider for the call log, SMS and contacts authorities. */
    public static DeviceProviders install() {
        DeviceProviders provider = new DeviceProviders();
        // The provider is registered by hand rather than through the manifest, so onCreate is
        // called here before any query.
        provider.onCreate();
        for (String authority : new String[]{CallLog.AUTHORITY, "sms", ContactsContract.AUTHORITY}) {
            // One instance serves all three authorities, so they share one database.
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        // A null path makes the database in memory, so each install starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, address TEXT, type INTEGER, date INTEGER, body TEXT)");
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER, lookup TEXT)");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
        // Phone lookups and /data/phones queries read this view; only rows of the phone mime type
        // appear in it, each with its contact's display name.
        db.execSQL("CREATE VIEW phones AS SELECT data.*, contacts.display_name FROM data JOIN contacts"
                + " ON contacts._id = data.contact_id WHERE mimetype = '" + PHONE + "'");
        return true;
    }

    public void addCall(String number, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("duration", duration);
        resolverInsert(CallLog.Calls.CONTENT_URI, values);
    }

    public void addSms(String address, int type, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("date", date);
        values.put("body", body);
        resolverInsert(Uri.parse("content://sms"), values);
    }

    /** Adds a contact with one phone number of the given type; returns the contact id. */
    public long addContact(String name, String number, int phoneType) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", "lookup-" + name);
        // The contact row goes straight into the table without a change notification; only the
        // data insert below notifies, and insert then also notifies the Contacts URI.
        long id = db.insert("contacts", null, contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", PHONE);
        phone.put("data1", number);
        phone.put("data2", phoneType);
        // Phone rows added here always have a contact id from the insert above, so they appear in
        // the phones view.
        resolverInsert(ContactsContract.Data.CONTENT_URI, phone);
        return id;
    }

    private void resolverInsert(Uri uri, ContentValues values) {
        // Going through the resolver reaches this provider's insert, so change notifications fire
        // as they do for the app's own writes.
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * Order matters: the authority checks come first, and /data/phones must be tested before the
     * wider /data prefix. For example, a contacts URI with path /data/phones maps to phones and
     * /data to data. Any other contacts path, including a null one, maps to contacts.
     */
    private static String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) return "calls";
        if ("sms".equals(uri.getAuthority())) return "sms";
        if (path.startsWith("/data/phones")) return "phones";
        if (path.startsWith("/data")) return "data";
        return "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The number to find is the URI's last path segment; every phone row is scanned and
        // compared with PhoneNumberUtils.compare.
        if (uri.getPath() != null && uri.getPath().startsWith("/phone_lookup/")) {
            // The phone's lookup matches numbers loosely, as the platform compares them.
            ArrayList<String> ids = new ArrayList<String>();
            Cursor phones = db.query("phones", new String[]{"contact_id", "data1"}, null, null, null, null, null);
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment())) {
                    ids.add(phones.getString(0));
                }
            }
            phones.close();
            // No id equals -1, so a number without a contact gives an empty cursor instead of the
            // invalid SQL of an empty IN list.
            String in = ids.isEmpty() ? "-1" : android.text.TextUtils.join(",", ids);
            // The caller's selection and sort order are not applied to lookups; only the
            // projection is.
            return db.query("contacts", projection, "_id IN (" + in + ")", null, null, null, null);
        }
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            callLogReader = Thread.currentThread();
        }
        // Other queries pass selection, arguments and order to the mapped table, with no grouping.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        // Data rows are inserted under the contacts authority, so observers of the Contacts URI
        // also learn of a new phone number.
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
        // The returned URI is the given URI with the new row id appended; SQLiteDatabase.insert
        // gives -1 when the row is not written.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
