/*
 * Creates and upgrades the SQLite database "call_history_app.db" at version 26, with two tables.
 * The event table holds one row per call or SMS, and the contact_numbers table maps normalized
 * number keys to contact ids, numbers and names. After the tables are created, ImportAllTask is
 * queued so the provider fills the new database. An upgrade from version 25 or lower rewrites
 * every event with a recomputed numberKey and then rebuilds contact_numbers. insertAll and
 * populateContacts each write inside a transaction, so a failure rolls back their rows.
 */
package me.getrefresh.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;

/**
 * Database helper that creates our needed tables.
 * Upgrades our db when requested.
 */
public class EventDatabaseHelper extends  SQLiteOpenHelper {
    static String TAG = EventDatabaseHelper.class.getName();
    Context context;

    EventDatabaseHelper(Context context) {
        // Raising the version number here makes SQLiteOpenHelper call onUpgrade on existing
        // databases.
        super(context, "call_history_app.db", null, 26);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String cmd;

        // numberKey stores the normalized number, and it is the column every event lookup and
        // contact delete matches on.
        cmd = "CREATE TABLE event("
                + "id INTEGER PRIMARY KEY, "
                + "number TEXT, "
                + "eventtype TEXT, "
                + "timestamp INTEGER, "
                + "eventdesc TEXT,"
                + "duration TEXT,"
                + "content TEXT,"
                + "numberKey TEXT)";

        db.execSQL(cmd);

        cmd = "CREATE TABLE contact_numbers("
                + "id INTEGER PRIMARY KEY,"
                + "numberKey TEXT, "
                + "contact_id TEXT,"
                + "number TEXT,"
                + "displayname Text"
                + ")";

        db.execSQL(cmd);
        AnalyticsTracker.getInstance().setScreenName("DataBaseCreated");

        // Runs on a background thread. Its provider call waits for this helper, so the import
        // starts once onCreate has returned and the database is open.
        AsyncTask.execute(new ImportAllTask(this));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only databases at version 25 or older are rewritten. From version 26 on, onUpgrade
        // changes nothing.
        if (oldVersion <= 25) {
            Log.w(TAG, "Upgrading database, updating number keys.");
            // recompute the number key of every event.
            Cursor cursor = database.query("event", HistoryEvent.columns, null, null,
                    null, null, null);
            if (cursor != null) {
                ArrayList events = new ArrayList();
                while (cursor.moveToNext()) {
                    HistoryEvent event = HistoryEvent.fromCursor(cursor);
                    // update the key
                    event.numberKey = RefreshMeHelper.normalizePhoneNumber(context, event.number);
                    events.add(event);
                }

                // delete all events
                database.delete("event", null, null);
                // insert all events
                insertAll(events, database);
                Log.w(TAG, "Upgrading database, Finished");
                cursor.close();
            }
            // build contact list
            populateContacts(database);
        }
    }

    /**
     * Do a bulk insertion. Used by the upgrade and by the provider's ImportAll.
     * @param events
     * @param database
     */
    static void insertAll(ArrayList events, SQLiteDatabase database)
    {
        // All rows go in one transaction. Any exception, including bindString throwing on a null
        // field, skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
        database.beginTransaction();
        SQLiteStatement insert = null;
        try {
            Log.d(TAG, "insertAllEvent");
            insert = database.compileStatement("insert into event("
                    + "number,"
                    + "eventtype,"
                    + "timestamp,"
                    + "eventdesc,"
                    + "duration,"
                    + "content,"
                    + "numberKey)"
                    + " values (?,?,?,?,?,?,?)");
            for (int i =0; i < events.size(); i++) {
                HistoryEvent event = (HistoryEvent)events.get(i);
                insert.bindString(1, event.number);
                insert.bindString(2, event.eventType);
                insert.bindLong(3, event.timestamp);
                insert.bindString(4, event.description);
                insert.bindString(5, event.duration);
                insert.bindString(6, event.content);
                insert.bindString(7, event.numberKey);
                insert.execute();
            }
            database.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception occured while bulk insertion", ex);
        }
        finally {
            if (insert != null)
                insert.close();
            // Called in finally, so the transaction begun above is always ended.
            database.endTransaction();
        }
    }

    /**
     * Build our contact numbers table off the contacts provider.
     * Also adds voice mail details.
     * @param writableDatabase
     */
    public final void populateContacts(SQLiteDatabase writableDatabase) {
        long startTime = System.currentTimeMillis();
        Cursor cursor = null;
        SQLiteStatement insert = null;
        boolean inOwnTransaction = false;
        try {
            // The cursor is null without READ_CONTACTS. In that case the method returns before any
            // transaction, and the existing table is left as it was.
            cursor = CallLogReader.getPhoneNumbersCursor(context);
            if (cursor == null) {
                Log.w(TAG, "populateNumberContactsTable received null answer from native");
                return;
            }
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            writableDatabase.beginTransaction();
            inOwnTransaction = true;
            // The table is cleared inside the transaction, so a failure keeps the old rows.
            writableDatabase.delete("contact_numbers", null, null);

            insert = writableDatabase.compileStatement("insert into contact_numbers(numberKey,contact_id,number,displayname)"
                    + " values (?,?,?,?)");
            // Repeats are detected by exact raw number text. "555-0100" and "5550100" are both
            // inserted, even though they share a numberKey.
            ArrayList seenNumbers = new ArrayList();
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIndex);
                if (!seenNumbers.contains(number)) {
                    seenNumbers.add(number);
                    String contactId = cursor.getString(contactIdIndex);
                    String name = cursor.getString(nameIndex);
                    String numberKey = RefreshMeHelper.normalizePhoneNumber(context, number);
                    insert.bindString(1, numberKey);
                    insert.bindString(2, contactId);
                    insert.bindString(3, number);
                    insert.bindString(4, name);
                    insert.executeInsert();
                }
            }

            // Get Voice Mail details
            ContactEntry contact = RefreshMeHelper.getVoiceMailInfo(context);
            if (contact != null) {
                String numberKey;
                // The voice mail row uses contact.name as both the number and the contact id, and
                // sortKey as the display name.
                String number = contact.name;
                String contactId = contact.name;
                String name = contact.sortKey;
                numberKey = RefreshMeHelper.normalizePhoneNumber(context, number);
                insert.bindString(1, numberKey);
                insert.bindString(2, contactId);
                insert.bindString(3, number);
                insert.bindString(4, name);
                insert.executeInsert();
            }

            // Reached only after every insert succeeds, so a thrown insert rolls back the delete
            // as well.
            writableDatabase.setTransactionSuccessful();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to populate numbers table", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            if (insert != null)
                insert.close();
            // Only the transaction begun here is ended. The null cursor return and a failing
            // reader come before it, and an upgrade's own transaction stays open.
            if (inOwnTransaction)
                writableDatabase.endTransaction();
        }
        long timespent = System.currentTimeMillis() - startTime;
        Log.d(TAG, "populateNumberContactsTable finished duration:" + timespent);
    }
}
