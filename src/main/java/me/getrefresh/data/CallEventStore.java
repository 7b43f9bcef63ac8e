/*
 * Reads and writes the app's stored call and SMS events through a content provider at
 * Provider.eventsUri, and turns cursor rows into HistoryEvent objects. One shared instance holds a
 * context and its ContentResolver, and every method queries through that resolver. Syncing goes
 * through insertEvents: isDuplicate walks forward to the first event already stored, then
 * insertEvent stores each earlier event while walking back. Contact queries and deletes match the
 * numberKey column against the contact's normalized numbers, joined with OR. Contact details come
 * either from the voice mail entry or from CallLogReader.lookupContact.
 */
package me.getrefresh.data;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;

/**
 * Interface to the event database.
 */
public class CallEventStore {
    /**
     * The one shared store. Only the context given on the first getInstance call is ever kept.
     */
    private static CallEventStore instance;
    /**
     * Public so ImportAllTask can reach the provider through the shared store.
     */
    public ContentResolver resolver;
    private Context context;
    private static String TAG = CallEventStore.class.getName();

    private CallEventStore(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    public static CallEventStore getInstance(Context context) {
        // The store is built on the first call only. Later calls return it and ignore their
        // context argument.
        if (instance == null)
            instance = new CallEventStore(context);
        return instance;
    }

    /**
     * Get all events for a contact.
     * @param contact
     * @param limit
     * @return List of HistoryEvents
     */
    public final ArrayList getEventsForContact(ContactEntry contact, int limit) {
        // The filter gets one " numberKey = ?" for each contact number, joined by " OR ", and each
        // normalized number fills the argument slot in the same position. For two numbers it reads
        // " numberKey = ? OR  numberKey = ?" with two arguments.
        String whereClause = "";
        String[] numbersArray;
        ArrayList events = new ArrayList();
        final ArrayList numbers = contact.numbers;
        // A contact with no numbers is never queried, and the caller gets an empty list.
        if (numbers.size() > 0) {
            numbersArray = new String[numbers.size()];
            for (int i = 0; i < numbers.size(); i++) {
                whereClause += " numberKey = ?";
                if (i < numbers.size() - 1)
                    whereClause += " OR ";
                // Numbers are normalized the same way as the stored numberKey column, so
                // differently formatted copies of one number still match.
                numbersArray[i] = RefreshMeHelper.normalizePhoneNumber(context, ((ContactNumber)numbers.get(i)).number);
            }

            if (whereClause.length() > 0) {
                Cursor rs = null;
                // Newest events come first. A nonzero limit is appended to the sort order as a
                // LIMIT clause, so a limit of 5 gives "timestamp DESC LIMIT 0, 5". A limit of 0
                // returns every match.
                String sortOrder = "timestamp" + " DESC";
                if (limit != 0)
                    sortOrder += " LIMIT 0, " + limit;
                rs = resolver.query(Provider.eventsUri, HistoryEvent.columns, whereClause, numbersArray, sortOrder);
                // A null cursor leaves the list empty.
                if (rs != null) {
                    while (rs.moveToNext()) {
                        events.add(HistoryEvent.fromCursor(rs));
                    }
                    Log.d(TAG, rs.getCount() + " events for " + whereClause + " contact:" + contact.sortKey);
                    rs.close();
                }
            }
        }
        else
            Log.w(TAG, "contact has no numbers " + contact.sortKey);

        return events;
    }

    /**
     * Get all events for a phone number.
     * @param number
     * @param limit
     * @return List of HistoryEvents
     */
    public final ArrayList getEventsForNumber(String number, int limit) {
        ArrayList events = new ArrayList();
        // A null or empty number is not queried and gives an empty list.
        if (number != null && number.length() > 0) {
            String numberKey = RefreshMeHelper.normalizePhoneNumber(context, number);
            Cursor rs = null;
            String sortOrder = "timestamp" + " DESC";
            if (limit != 0)
                sortOrder += " LIMIT 0, " + limit;
            // The single-key form of the query in getEventsForContact, using the same newest-first
            // order and the same LIMIT rule.
            rs = resolver.query(Provider.eventsUri, HistoryEvent.columns, "numberKey = ?", new String[]{numberKey}, sortOrder);
            if (rs != null) {
                while (rs.moveToNext()) {
                    events.add(HistoryEvent.fromCursor(rs));
                }
                Log.d(TAG, rs.getCount() + " events for " + number);
                rs.close();
            }
        }
        return events;
    }

    /**
     * Get all of our events, optionally sorted by name.
     * @param sortByName
     * @return List of events
     */
    public final ArrayList getAllContacts(boolean sortByName) {
        // A null sort order leaves the row order up to the provider.
        String sortOrder = null;
        if (sortByName)
            sortOrder = "selectedname ASC";

        // Reads through streamedEventsUri with Provider.eventColumns, not the plain events table,
        // and readEvents then turns the rows into named events and closes the cursor.
        Cursor rs = resolver.query(Provider.streamedEventsUri, Provider.eventColumns, null, null, sortOrder);
        return readEvents(rs);
    }

    /**
     * Read list of events off a cursor.
     * Cursor closed in the process.
     * @param rs
     * @return List of events
     */
    public final ArrayList readEvents(Cursor rs) {
        // A null cursor gives an empty list. Rows are built with fromCursorWithName, which takes
        // the context, unlike the fromCursor calls elsewhere.
        ArrayList events = new ArrayList();
        if (rs != null) {
            while (rs.moveToNext()) {
                events.add(HistoryEvent.fromCursorWithName(context, rs));
            }
            rs.close();
        }
        return events;
    }

    /**
     * Associate a note with an event.
     * @param eventId
     * @param note
     */
    public final void setNote(String eventId, String note) {
        Log.d(TAG, "Setting note for eventId " + eventId + " ,note " + note);
        // Only the content column is changed. If no row's id equals eventId, nothing changes and
        // no error is raised.
        ContentValues cv = new ContentValues(1);
        cv.put("content", note);
        resolver.update(Provider.eventsUri, cv,  "id = ?", new String[]{eventId});
    }

    /**
     * Indication whether this event is already present.
     * @param event
     * @return
     */
    private boolean isDuplicate(HistoryEvent event) {
        // An event counts as already stored when some row matches it on number, event type,
        // timestamp and duration together.
        Cursor cursor = null;
        boolean result = false;
        String number = event.number;
        String eventtype = event.eventType;
        String duration = event.duration;
        long timestamp = event.timestamp;

        // Null fields are compared as empty strings, because selection arguments must be strings.
        // The timestamp is compared by its decimal text.
        number = number != null ? number : "";
        eventtype = eventtype != null ? eventtype : "";
        duration = duration != null ? duration : "";

        Log.d(TAG, "Checking for duplicate event for number:" + number);

        try {

            String[] whereValues = new String[]
                    {
                            number, eventtype, String.valueOf(timestamp), duration
                    };

            cursor = resolver.query(Provider.eventsUri, HistoryEvent.columns,
                    "number= ? and eventtype= ? and timestamp= ? and duration= ?",
                    whereValues, null);

            // Any number of matching rows counts as a duplicate. A null cursor or a thrown query
            // leaves the result false, so the event is treated as new.
            if (cursor != null && cursor.getCount() > 0) {
                Log.v(TAG, "Event is already in database");
                result = true;
            }
            else
                Log.v(TAG, "Event not found in database");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs in the finally block, so the cursor is closed even when the query throws.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return result;
    }

    /**
     * Get's a contacts details. Looks up voice mail account information too.
     * @param number
     * @return A contact
     */
    public final ContactEntry getContact(String number) {
        ContactEntry contact = null;
        // The voice mail entry keeps its number in name, as populateContacts also assumes. When
        // that name equals the number, the voice mail entry is returned and contacts are not
        // looked up.
        ContactEntry voiceMailcontact = RefreshMeHelper.getVoiceMailInfo(context);
        if (voiceMailcontact != null  && voiceMailcontact.name.equals(number))
            contact = voiceMailcontact;
        else
            contact = CallLogReader.lookupContact(number, context);

        return contact;
    }

    /**
     * Insert One event.
     * @param event
     * @return
     */
    private long insertEvent(HistoryEvent event) {
        long result;
        ContentValues cv = new ContentValues(7); // Number of columns - 1
        // Fills columns 1 to 7 of HistoryEvent.columns in order. Index 0 is left out.
        cv.put(HistoryEvent.columns[1], event.number);
        cv.put(HistoryEvent.columns[2], event.eventType);
        cv.put(HistoryEvent.columns[3], event.timestamp);
        cv.put(HistoryEvent.columns[4], event.description);
        cv.put(HistoryEvent.columns[5], event.duration);
        cv.put(HistoryEvent.columns[6], event.content);
        cv.put(HistoryEvent.columns[7], event.numberKey);
        Uri newRow = resolver.insert(Provider.eventsUri, cv);
        try {
            // The new row id is the last path segment of the returned uri. A non-numeric segment,
            // as from a failed insert, gives -1.
            result = Long.parseLong(newRow.getLastPathSegment());
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed inserting event, uri:" + newRow.toString(), e);
            result = -1;
        }
        // Returns -1 on failure, which insertEvents checks to skip the event.
        return result;
    }

    /**
     * Rebuilds the number contacts table through the provider.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void populateNumberContacts() {
        int apiVersion = Build.VERSION.SDK_INT;
        // ContentResolver.call exists from API 11 (Honeycomb) on. On older versions the same
        // request goes to the provider as an update, with Provider.populateContactsAction as the
        // values.
        if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            resolver.call(Provider.baseUri, "populateNumberContactsTable", null, null);
        } else {
            resolver.update(Provider.contactNumbersUri, Provider.populateContactsAction, null, null);
        }
    }

    /**
     * Inserts the events that come before the first already synced one.
     * @return the inserted events, newest first, as they came in
     */
    public final ArrayList insertEvents(ListIterator calls) {
        // The iterator must hold events newest first, starting wherever the caller left it. The
        // returned list keeps that order, because each inserted event is added at index 0 while
        // the loop walks back.
        ArrayList<HistoryEvent> eventsAdded = new ArrayList();

        // Reset to the first highest event date since we sync from top
        // insert all events until we reach one we synced.
        while (calls.hasNext()) {
            HistoryEvent event = (HistoryEvent)calls.next();
            if (isDuplicate(event)) {
                Log.d(TAG, "Found a synced event");
                // Steps back over the duplicate so the backward walk starts just before it. For A,
                // B, C with B already stored, the forward walk reads A and then B, and only A is
                // inserted. If no duplicate is found, the iterator ends at the last element and
                // every event is inserted, oldest first.
                calls.previous();
                break;
            }
        }

        // Walk back towards the start, inserting every event not yet synced
        while (calls.hasPrevious()) {
            HistoryEvent event = (HistoryEvent)calls.previous();
            long newId = insertEvent(event);
            // A failed insert is logged and left out of the returned list, and its event keeps its
            // old id.
            if (newId != -1) {
                // The event now carries the row id the provider assigned.
                event.id = Long.toString(newId);
                eventsAdded.add(0, event);
                Log.d(TAG, "Inserted " + event.eventType + " into database:" + event.number);
            } else
                Log.w(TAG, "Problem inserting " + event.eventType + " into database:" + event.number + " insert returned -1");
        }
        return eventsAdded;
    }

    /**
     * Get an event.
     * @param id
     * @return an Event
     */
    public final HistoryEvent getEvent(String id) {
        // Returns null when no row matches, the cursor is null or the query throws.
        HistoryEvent event = null;
        Cursor cursor = null;
        try {
            String  whereClause = "id = ?";
            String[] whereValues = new String[]{id};
            // Only the newest row with this id is read.
            String sortOrder = "timestamp" + " DESC" + " LIMIT 1";
            cursor = resolver.query(Provider.eventsUri, HistoryEvent.columns,
                    whereClause,
                    whereValues, sortOrder);
            Log.d(TAG, "Getting Event for id " + id);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                event = HistoryEvent.fromCursor(cursor);
            } else
                Log.d(TAG, "No Record Available");
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred while getting for id " + id, ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return event;
    }

    /**
     * Delete an event.
     * @param id
     * @return true if deleted.
     */
    public final boolean deleteEvent(String id) {
        // Returns true only when at least one row was deleted. A thrown exception gives false.
        boolean result = true;
        try {
            int count = resolver.delete(Provider.eventsUri, "id = ?", new String[]{id});
            if (count <= 0)
                result = false;
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred while deleting event for id " + id, ex);
            result = false;
        }
        return result;
    }

    /**
     * Delete a contact.
     * @param number
     * @return true if deleted.
     */
    public final boolean deleteContact(String number) {
        boolean retval = false;
        try {
            // The contact's own numbers are all used when the lookup finds one. Otherwise the
            // passed number is used alone, wrapped in a ContactNumber with type 0 and the number
            // as its label.
            ContactEntry contact = getContact(number);
            String whereClause = "";
            String[] numbersArray;
            ArrayList numbers;
            if (contact != null)
                numbers = contact.numbers;
            else {
                numbers = new ArrayList();
                // just create a contact number with the passed number
                ContactNumber cn = new ContactNumber(number, 0, number);
                numbers.add(cn);
            }
            if (numbers.size() > 0) {
                numbersArray = new String[numbers.size()];
                // Builds the same OR filter on normalized numberKey values as getEventsForContact,
                // so every event of every number of the contact is deleted.
                for (int i = 0; i < numbers.size(); i++) {
                    whereClause += " numberKey = ?";
                    if (i < numbers.size() - 1)
                        whereClause += " OR ";
                    numbersArray[i] = RefreshMeHelper.normalizePhoneNumber(context, ((ContactNumber)numbers.get(i)).number);
                }

                if (whereClause.length() > 0) {
                    int numRows = resolver.delete(Provider.eventsUri, whereClause, numbersArray);
                    // Returns true only when rows were deleted. Exceptions are logged and give
                    // false.
                    if (numRows > 0)
                        retval = true;
                }
            }
            else
                Log.w(TAG, "contact has no numbers " + contact.sortKey);
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred while deleting contact" + number, ex);
        }
        return retval;
    }

}
