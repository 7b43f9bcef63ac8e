/*
 * Reads the platform SMS store, call log and contacts through ContentResolver queries. Each query
 * first checks its runtime permission, and a missing permission gives an empty list, a null cursor
 * or a null contact. SMS and call rows become HistoryEvent objects through fromNativeCursor with a
 * type constant, and rows it returns null for are dropped. lookupContact resolves a number through
 * PhoneLookup, reads that contact's phone and photo rows into a ContactEntry, and stores the
 * result in a static cache. The cache is shared by all callers until clearContactCache empties it.
 */
package me.getrefresh.data;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.Telephony.Sms;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;

public class CallLogReader {
    final public static String TAG = CallLogReader.class.getName();

    static boolean enabled = false;
    static boolean ready = true;
    
    /**
     * Keyed by the number string exactly as passed, so "+1 555 0100" and "5550100" are cached
     * separately. Misses are stored as null values, and containsKey is true for them, so a number
     * with no contact returns null without a new query until the cache is cleared.
     */
    private static HashMap contactCache = new HashMap();

    /**
     * Read for sms.
     * @param context
     * @return
     */
    public static ArrayList getSmsLog(Context context) {
        // A limit of 0 means no limit.
        return getSmsLogLimit(context, 0);
    }

    /**
     * Read for sms with a limit.
     * @param context
     * @param limit
     * @return
     */
    public static ArrayList getSmsLogLimit(Context context, int limit) {
        ArrayList messages = new ArrayList();

        Log.d("callhistory", "Getting SMS Log");

        // Newest messages come first, by _id. A positive limit is appended, so 20 gives "_id DESC
        // LIMIT 20". Zero or a negative limit reads everything.
        String order = Sms._ID + " DESC";
        if (limit > 0)
            order = order + " LIMIT " + limit;

        String[] smsproj = new String[] {Sms._ID, Sms.TYPE, Sms.DATE, Sms.BODY, Sms.ADDRESS};
        Cursor cursor = null;
        try {
            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
            // Only inbox and sent messages are selected. Without READ_SMS the cursor stays null
            // and the method returns an empty list.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED)
                cursor = context.getContentResolver().query(Uri.parse("content://sms"), smsproj,
                        Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX + " or " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_SENT,
                    null, order);
        }
        catch (Exception ex) {
            // A failing query is only logged, and the method returns whatever was read, here an
            // empty list.
            Log.e(TAG, "Error accessing SMS provider", ex);
        }
             if (cursor != null) {
             while (cursor.moveToNext()) {
                 // fromNativeCursor gets the SMS type so it can read these columns as a message.
                 HistoryEvent event = HistoryEvent.fromNativeCursor(cursor, context, RefreshMeHelper.SMS_TYPE);
                 if (event != null)
                    messages.add(event);
             }
                cursor.close();
             }
        return messages;
    }

    /**
     * Read the call log.
     * @param context
     * @return
     */
    public static ArrayList getCallLog(Context context) {
        return getCallLogLimit(context, 0);
    }

    /**
     * Works like getSmsLogLimit, but for the call log. Calls are newest first by _id, a positive
     * limit is appended as LIMIT, and a missing READ_CALL_LOG permission or a failing query gives
     * an empty list.
     */
    public static ArrayList getCallLogLimit(Context context, int limit) {
        ArrayList calls = new ArrayList();
        Cursor cursor = null;
        String order = Calls._ID + " DESC";
        if (limit > 0)
            order = order + " LIMIT " + limit;

        Log.d(TAG, "Getting Calls Log");

        String[] callsproj = new String[] {Calls._ID,Calls.NUMBER,Calls.TYPE,Calls.DATE, Calls.DURATION};
        try {
            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
            // There is no selection, so every call type is read.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED)
                cursor = context.getContentResolver().query(Calls.CONTENT_URI, callsproj,
                    null, null, order);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error accessing Calls provider", ex);
        }
        if  (cursor != null) {
            while (cursor.moveToNext()) {
                HistoryEvent event = HistoryEvent.fromNativeCursor(cursor, context, RefreshMeHelper.CALL_TYPE);
                if (event != null)
                    calls.add(event);
            }
            cursor.close();
        }

        return calls;
    }

    /**
     * Query phone numbers with their contact id and display name.
     * @param context
     * @return
     */
    public static Cursor getPhoneNumbersCursor(Context context) {

        ContentResolver cr = context.getContentResolver();
        Cursor phones = null;
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        // Returns null without READ_CONTACTS. Otherwise the caller owns the cursor and must close
        // it, as populateContacts does.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                null);

        return phones;
    }

    /**
     * Get contact by number.
     * @param number
     * @param context
     * @return Contact
     */
    public static ContactEntry lookupContact(String number, Context context) {
        ContactEntry retval = null;
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        // Without permission, null is returned and nothing is cached, so a later call after the
        // grant still queries.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to read contacts.
            Log.d(TAG, "No permission to read contacts");
        }
        else if (number != null && number.length() > 0) {
            if (contactCache.containsKey(number)) {
                Log.d(TAG,"Returned Cached copy Contact for " + number);
                retval = (ContactEntry)contactCache.get(number);
            } else {
                // The number is encoded so characters such as + or spaces survive as a URI path
                // segment.
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(contactUri,
                            new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.LOOKUP_KEY},
                            null, null, null);
                } catch (Exception ex) {
                    Log.e(TAG, "Error accessing Contacts provider", ex);
                }
                // Only the first PhoneLookup match is used. With no match, retval stays null and
                // that null is cached below.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    int photoIdIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                    int lookUpIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                    String name = cursor.getString(nameIndex);
                    String contactId = cursor.getString(contactIdIndex);
                    String photoId = cursor.getString(photoIdIndex);
                    String lookupKey = cursor.getString(lookUpIndex);

                    // A second query reads this contact's data rows of phone or photo MIME type.
                    // The MIME type values are joined into the selection text, and the contact id
                    // is passed as an argument.
                    Cursor dataCursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data._ID,
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.LABEL,
                                    ContactsContract.CommonDataKinds.Photo.PHOTO
                            },
                            ContactsContract.Data.CONTACT_ID + "=?"
                                    + " AND ("
                                    + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                                    + " OR "
                                    + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "')", new String[]{String.valueOf(contactId)}, null);
                    int dataIdIndex = dataCursor.getColumnIndex(ContactsContract.Data._ID);
                    int mimeTypeIndex = dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                    int phoneNumberIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int phoneTypeIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int labelIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                    byte[] photoBlob = null;
                    ArrayList numbers = new ArrayList();
                    while (dataCursor.moveToNext()) {
                        String mimeType = dataCursor.getString(mimeTypeIndex);
                        String dataId = dataCursor.getString(dataIdIndex);
                        // Each phone row becomes a ContactNumber with its raw number, type and
                        // label, and repeated numbers are kept.
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            String phoneNumber = dataCursor.getString(phoneNumberIndex);
                            int phoneType = dataCursor.getInt(phoneTypeIndex);
                            String label = dataCursor.getString(labelIndex);
                            numbers.add(new ContactNumber(phoneNumber, phoneType, label));
                        }
                        else if (photoId != null && ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)
                                && photoId.equals(dataId))
                            photoBlob = dataCursor.getBlob(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    }
                    dataCursor.close();

                    Log.d(TAG, "Fetched Contact for " + number + " , named:" + name);

                    retval = new ContactEntry(contactId, name, photoBlob, lookupKey, numbers);
                }
                if (cursor != null)
                    cursor.close();
                // Hits and misses are both cached under the number as passed.
                contactCache.put(number, retval);
            }
        }
        
        return retval;
    }

    /**
     * The cache never expires on its own, so callers clear it when contact data may have changed.
     */
    public static void clearContactCache() {
        contactCache.clear();
    }
}
