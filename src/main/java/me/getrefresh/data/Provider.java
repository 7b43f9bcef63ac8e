/*
 * Exposes the app's event and contact_numbers tables to content resolvers, plus two read-only
 * merged views built with raw SQL that keep only the newest event for each contact group. Every
 * path goes through dbHelper, which onCreate sets up. That means onCreate must run before any
 * query, insert, update, delete or call. Writes send a change notification for their URI, and
 * query cursors register for notifications on their URI, so open lists reload. An update on the
 * contact numbers URI whose values carry a "fake" key is sent to call(), which runs a database
 * maintenance action named by that key.
 */
package me.getrefresh.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import me.getrefresh.RefreshMeHelper;

//stuff used to execute actions remotely
public class Provider extends ContentProvider {
  /**
   * Each of these four holds a single "fake" entry naming a call() action. Passing one to update()
   * with contactNumbersUri runs that action instead of writing rows; for example, resetDbAction
   * leads to call("resetDB").
   */
  public static final ContentValues populateContactsAction = new ContentValues(1);
  public static final ContentValues resetDbAction = new ContentValues(1);
  public static final ContentValues importAllAction = new ContentValues(1);
  public static final ContentValues fullSyncAction = new ContentValues(1);

  /**
   * Nine column names in the same order as the first nine columns the merged queries return, so
   * selectedname sits at index 8, the index HistoryEvent.fromCursorWithName reads.
   */
  public static final String[] eventColumns  = new String[] {"id","number","eventtype","timestamp","eventdesc","duration","content","numberKey","selectedname"};

  public static final Uri baseUri = Uri.parse("content://me.getrefresh.data.Provider");
  public static final Uri eventsUri = Uri.parse("content://me.getrefresh.data.Provider/events");
  public static final Uri streamedEventsUri = Uri.parse("content://me.getrefresh.data.Provider/streamed_events");
  public static final Uri streamedSearchUri = Uri.parse("content://me.getrefresh.data.Provider/streamed_search");
  
  public static final Uri contactNumbersUri = Uri.parse("content://me.getrefresh.data.Provider/contact_numbers");

  /**
   * Maps the four paths under the authority to the codes below. Any other URI gives NO_MATCH,
   * which every method rejects with an IllegalArgumentException.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  private static final int containerEvents=100;
  private static final int containerContactNumbers=200;
  private static final int containerStreamedEvents=300;
  private static final int containerStreamedSearch=400;
  
  static{
    uriMatcher.addURI("me.getrefresh.data.Provider", "events", containerEvents);//container
    uriMatcher.addURI("me.getrefresh.data.Provider", "contact_numbers", containerContactNumbers);
    uriMatcher.addURI("me.getrefresh.data.Provider", "streamed_events", containerStreamedEvents);
    uriMatcher.addURI("me.getrefresh.data.Provider", "streamed_search", containerStreamedSearch);
    
  }
  static{
    // the "fake" key carries the name of the action to run through update()
    populateContactsAction.put("fake", "populateNumberContactsTable");
    resetDbAction.put("fake", "resetDB");
    importAllAction.put("fake", "ImportAll");
    fullSyncAction.put("fake", "FullSyncDB");
  }
  
  private static String tag = Provider.class.getName();

  /**
   * Created in onCreate, and replaced by the resetDB and FullSyncDB actions. Code should fetch a
   * database from this field each time it needs one rather than keeping an older helper or
   * database.
   */
  private EventDatabaseHelper dbHelper;

  /**
   * Only the events and contact_numbers URIs can be deleted from; the merged URIs throw. Unlike
   * insert and update, this sends no change notification.
   */
  @Override 
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int deleteCount = 0;

    switch (uriMatcher.match(uri)) {
        case containerEvents    : deleteCount = database.delete("event", selection,selectionArgs); break;
        case containerContactNumbers : deleteCount = database.delete("contact_numbers", selection,selectionArgs); break;
        default : throw new IllegalArgumentException("Unknown URI");
    }
    
    return deleteCount;
  }

  /**
   * Returns null for every URI, including unmatched ones.
   */
  @Override public String getType(Uri uri) {return null;}

  /**
   * Writes to the table chosen by the URI, with "" as the null-column hack. SQLiteDatabase.insert
   * returns -1 when the row cannot be written.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    long insertId = -1L;
    switch (uriMatcher.match(uri)) {
      case containerEvents : insertId = database.insert("event", "", values); break;
      case containerContactNumbers : insertId = database.insert("contact_numbers", "", values);
      break;
      default : throw new IllegalArgumentException("Unknown URI");
    }

    // On success the row id is appended, so an event with id 42 gives .../events/42. On -1 the
    // container URI is returned unchanged and is still notified.
    uri = insertId > 0 ? ContentUris.withAppendedId(uri, insertId) : uri;
   getContext().getContentResolver().notifyChange(uri, null);
    return uri;
  }

  @Override public boolean onCreate() {
    dbHelper = new EventDatabaseHelper(getContext());
    return true;
  }

  /**
   * Plain tables go through SQLiteQueryBuilder and honour every argument. The merged views build
   * their own SQL.
   */
  @Override public Cursor query(
		  final Uri uri, 
		  final String[] projection, 
		  final String selection,
		  final String[] selectionArgs,
		  final String sortOrder) {

    final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	final String sql;
	Cursor cursor;
	switch (uriMatcher.match(uri)) {
	case containerEvents:
		queryBuilder.setTables("event");
		cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified    	
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	// The inner select groups events by the contact's contact_id when the numberKey is in
	// contact_numbers, and by numberKey otherwise. It keeps the newest timestamp of each group,
	// and SQLite takes the displayname from that newest row. The outer select joins back to the
	// event rows carrying that timestamp. GROUP BY timestamp leaves one row per timestamp. For
	// example, one contact with two numbers and events at 100 and 200 yields only the 200 event,
	// named after the contact. Here projection, selection and selectionArgs are ignored, content
	// is blanked to '', and a caller's sortOrder comes first with timestamp DESC as the tiebreak.
	case containerStreamedEvents:
		// latest event per contact (or per number when no contact is known)
		sql  = sortOrder!=null?

                "select " +
               	"events_data.id as _id, "+
                "events_data.number, "+ 
                "events_data.eventtype, "+ 
                "events_data.timestamp, "+
                "events_data.eventdesc, "+
                "events_data.duration, "+
                "'' as content, "+
                "events_data.numberKey, " +
                "selected_events.displayname as selectedname ,"+
                "selected_events.grouping from "+
                "event as events_data, "+
                "(select "+
                " Max(timestamp) maxtimes," +
                " numbers.displayname as displayname,"+
                " IFNULL(numbers.contact_id,events.numberKey) as grouping"+
                " from "+
                "event as events LEFT JOIN contact_numbers as numbers"+
			    " ON events.numberKey = numbers.numberKey"+
			    " GROUP BY grouping)"+
			    " as selected_events where selected_events.maxtimes = events_data.timestamp GROUP BY events_data.timestamp" +
			    " ORDER BY "+sortOrder+", timestamp DESC"

		        : "select " +
			"events_data.id as _id, " +
			"events_data.number, " +
			"events_data.eventtype, " +
			"events_data.timestamp, " +
			"events_data.eventdesc, " +
			"events_data.duration, " +
			"'' as content, " +
			"events_data.numberKey, " +
			"selected_events.displayname as selectedname ,selected_events.grouping from "+
			"event as events_data, "+
			"(select "+
			" Max(timestamp) maxtimes," +
			" numbers.displayname as displayname,"+
			" IFNULL(numbers.contact_id,events.numberKey) as grouping"+
			" from "+
			"event as events LEFT JOIN contact_numbers as numbers"+
			" ON events.numberKey = numbers.numberKey"+
			" GROUP BY grouping)"+
			" as selected_events where selected_events.maxtimes = events_data.timestamp GROUP BY events_data." +"timestamp" +
			" ORDER BY timestamp DESC";
        // No bind arguments are needed, because nothing from the caller is bound here.
        cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    	cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	// Works like the merged events view, but the caller's selection is spliced into the SQL three
	// times: both event subselects and the join condition. Each copy needs its own set of
	// arguments, so selectionArgs is repeated in order. For example, "number LIKE ?" with {"%55%"}
	// becomes {"%55%","%55%","%55%"}. selectionArgs must be non-null, and the selection must
	// resolve in all three places. Unlike the merged events view, content is kept.
	case containerStreamedSearch:
		//
		// We System Arraycopy the selection 3x
		final String[] newSelectionArgs = new String[3*selectionArgs.length];
		System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
		System.arraycopy(selectionArgs, 0, newSelectionArgs, 1 * selectionArgs.length, selectionArgs.length);
		System.arraycopy(selectionArgs, 0, newSelectionArgs, 2 * selectionArgs.length, selectionArgs.length);
		//
		sql  = 
            "select " +
           	"events_data.id as _id, "+
            "events_data.number, "+ 
            "events_data.eventtype, "+ 
            "events_data.timestamp, "+
            "events_data.eventdesc, "+
            "events_data.duration, "+
            "events_data.content, "+
            "events_data.numberKey, " +
            "selected_events.displayname as selectedname ,"+
            "selected_events.grouping as grouping from (select * from "+
            "event" +
            " WHERE " +selection + ") " +
            " as events_data, "+
            "(select "+
            " Max(timestamp) maxtimes," +
            " numbers.displayname as displayname,"+
            " IFNULL(numbers.contact_id,events.numberKey) as grouping"+
            " from("+
            "select * from "+
            "event" +
            " WHERE " +selection + ") "+
            " as events LEFT JOIN contact_numbers"+
            " as numbers"+
            " ON events.numberKey = numbers.numberKey"+
            " AND "+selection+
		    " GROUP BY grouping)"+
		    " as selected_events where selected_events.maxtimes = events_data.timestamp GROUP BY events_data.timestamp" +
		    " ORDER BY timestamp DESC ";
		    
        Log.d(tag,"getStreamedEvents Query:"+sql);
        cursor = dbHelper.getReadableDatabase().rawQuery(sql,newSelectionArgs);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
      	
		return cursor;
	case containerContactNumbers:
		

		queryBuilder.setTables("contact_numbers");
		cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}
	// Reached when the URI matches none of the four cases.
	throw new IllegalArgumentException("Unknown URI");
  }

  /**
   * On the contact numbers URI, a "fake" key runs that action and returns 0 without touching rows.
   * The URI is notified in both cases. For example, update(contactNumbersUri, fullSyncAction,
   * null, null) runs the full sync and returns 0.
   */
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int updateCount=0;
    switch (uriMatcher.match(uri)) {
      case containerEvents : 
        updateCount = database.update("event", values, selection, selectionArgs); 
   		break;
      // an update carrying the "fake" key runs the named action instead
      case containerContactNumbers : 
  		if (values.containsKey("fake")) {
  			 call(values.getAsString("fake"),null,null);
  		} else {
			updateCount = database.update("contact_numbers", values, selection, selectionArgs);
		}
  		break;
      default : throw new IllegalArgumentException("Unknown URI " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return updateCount;
  }

  // runs a maintenance action on the database by name
  @Override public Bundle call(final String method, final String arg, final Bundle extras){
    if (method.equals("populateNumberContactsTable")) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	dbHelper.populateContacts(db);
    } 
    // Closes the current helper and builds a new one, then repopulates the contact numbers from
    // that new helper's database.
    if (method.equals("resetDB")) {
    	this.dbHelper.close();
    	this.dbHelper = new EventDatabaseHelper(getContext());
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	dbHelper.populateContacts(db);
    } 
    // Replaces all events with the current call log and then the SMS log. It marks the first sync
    // done and the app active, and commits those preferences synchronously before refreshing
    // contact numbers.
    if (method.equals("ImportAll")) {
    	final SQLiteDatabase db = dbHelper.getWritableDatabase();
    	//
     	final Context context = getContext();
		// Every event row is removed first, so the import replaces the table instead of adding to
		// it.
		db.delete("event",null,null);
        Log.d(EventDatabaseHelper.TAG,"Adding log to DB");
		ArrayList events = 
			CallLogReader.getCallLog(context);
		EventDatabaseHelper.insertAll(events,db);
		events.clear();
		ArrayList smsEvents = 
			CallLogReader.getSmsLog(context);
		EventDatabaseHelper.insertAll(smsEvents,db);
		smsEvents.clear();
	      SharedPreferences.Editor editor = 
		  RefreshMeHelper.getDefaultPreferences(context).edit();
		  editor.putBoolean("FIRSTSYNC_DONE", true);
		  editor.putBoolean("PREF_ACTIVE",true);
		  editor.commit();
      	dbHelper.populateContacts(db);
      	// The import runs in the background, so it flags the events it brought, as a sync does,
      	// for the lists to reload.
      	if (DatabaseUtils.queryNumEntries(db, "event") > 0)
      		RefreshMeHelper.saveDataType(context, "ACTION_DATA_TYPE_EVENTS");
    }     
    // Like resetDB, it starts from a fresh helper. It then adds call events and SMS events through
    // CallEventStore instead of clearing the table. The events flag is saved whenever a batch's
    // returned collection is non-empty.
    if (method.equals("FullSyncDB")) {
    	this.dbHelper.close();
    	this.dbHelper = new EventDatabaseHelper(getContext());
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	final EventDatabaseHelper helper = this.dbHelper;
    	Log.d(EventDatabaseHelper.TAG,"syncNativeHistory");
    	ArrayList callEvents = CallLogReader.getCallLog(helper.context);
    	// Each batch has its own try, so an exception in the call batch still lets the SMS batch
    	// and the contact refresh run. A list is cleared only when its insert succeeds.
    	try {
    		if (CallEventStore.getInstance(helper.context).insertEvents(callEvents.listIterator()).size() > 0) {
    			RefreshMeHelper.saveDataType(helper.context, "ACTION_DATA_TYPE_EVENTS");
    		}
    		callEvents.clear();
    	} catch (Exception e) {
    		Log.e(EventDatabaseHelper.TAG,"syncNativeHistory error",e);
    	}
    	ArrayList smsEvents = CallLogReader.getSmsLog(helper.context);
    	try {
    		if (CallEventStore.getInstance(helper.context).insertEvents(smsEvents.listIterator()).size() > 0) {
    			RefreshMeHelper.saveDataType(helper.context, "ACTION_DATA_TYPE_EVENTS");
    		}
    		smsEvents.clear();
    	} catch (Exception e) {
    		Log.e(EventDatabaseHelper.TAG,"syncNativeHistory error",e);
    	}
    	dbHelper.populateContacts(db);
    } 
    return null;
  }
}
