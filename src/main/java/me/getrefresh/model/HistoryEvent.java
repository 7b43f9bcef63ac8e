/*
 * A single call or SMS event, held in public fields. Factory methods fill it from the app's own
 * event cursor by position, from the merged cursor together with a display name, or from the
 * system call log and SMS cursors by column name. Events sort by sortName, which only
 * fromCursorWithName and the sortName constructor set.
 */
package me.getrefresh.model;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import me.getrefresh.RefreshMeHelper;

/**
 * Class that represents a History Event
 */
public final class HistoryEvent implements Serializable, Comparable {
	
	/**
	 * Casts without checking, so comparing with another type throws. Events built by fromCursor
	 * keep an empty sortName and compare equal.
	 */
	@Override
	public final int compareTo(final Object other) {
		final HistoryEvent o = (HistoryEvent) other;		
		return this.sortName.compareTo(o.sortName);
	}
	
	/**
	 * Columns are read by position in this order, indexes 0 to 7, so queries feeding fromCursor
	 * must project them this way.
	 */
	public static final String[] columns = new String[] {
		"id",
		"number",
		"eventtype",
		"timestamp",
		"eventdesc",
		"duration",
		"content",
		"numberKey"
	};
	
  public String id = "";
  public String number = "";
  public String eventType = "";
  public long timestamp;
  public String description = "";
  public String duration = "";
  public String content = "";
  public String numberKey = "";
  public String sortName = "";
  
  /**
   * Positional reads following the columns order. sortName stays "".
   */
  public static HistoryEvent fromCursor(final Cursor c) {
	final HistoryEvent event = new HistoryEvent();
	event.id = c.getString(0);
	event.number = c.getString(1);
	event.eventType = c.getString(2);
	event.timestamp = c.getLong(3);
	event.description = c.getString(4);
	event.duration = c.getString(5);
	event.content = c.getString(6);
	event.numberKey = c.getString(7);
	return event;
  }
  
  /**
   * Private so that event fields are filled only by the factories. The public constructor sets
   * just sortName.
   */
  private HistoryEvent() {
	  
  }
  public HistoryEvent(final String sortName) {
    this.sortName = sortName;
  }
  /**
   * Reads selectedname at index 8, as the merged queries return it. Without a name, a number
   * beginning with '-' sorts under the system's empty-number text, and any other number sorts
   * under itself; for example, "5551234" gets sortName "5551234". number must be non-empty,
   * because charAt(0) is read.
   */
  public static HistoryEvent fromCursorWithName(
	  final Context context,
	  final Cursor c) {
	  final HistoryEvent event = new HistoryEvent();
	  event.id = c.getString(0);
	  event.number = c.getString(1);
	  event.eventType = c.getString(2);
	  event.timestamp = c.getLong(3);
	  event.description = c.getString(4);
	  event.duration = c.getString(5);
	  event.content = c.getString(6);
	  event.numberKey = c.getString(7);
	  final String selectedName = c.getString(8);
	  
	  if (selectedName == null) {
		  if (event.number.charAt(0)=='-') {
			  event.sortName = context.getString(android.R.string.emptyPhoneNumber);
		  } else {
			  
			  event.sortName = event.number;
		  }
	  } else
		  event.sortName = selectedName;
	  return event;
  }

  /**
   * Returns null for a missing or empty number, so callers must skip nulls. An eventType that is
   * neither call nor SMS gives a default event with timestamp 0. Calls leave content empty and SMS
   * leaves duration empty. A number beginning with '-' at timestamp 1000 gets the key "-1000".
   * Each such event therefore forms its own group in the merged views.
   */
  public static HistoryEvent fromNativeCursor(
	  final Cursor c,
	  final Context context,
	  final String eventType) {
	HistoryEvent event = new HistoryEvent();
	
	if (eventType.equals(RefreshMeHelper.CALL_TYPE)) {
	  event.number = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
	  if ( event.number == null || event.number.length()==0)
	      return null;
	  event.description = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
	  event.timestamp = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DATE));
	  event.duration = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));
	  event.eventType = RefreshMeHelper.CALL_TYPE;
	  // hidden numbers start with '-', they get a key of their own
	  event.numberKey = (event.number.charAt(0)=='-'?"-"+event.timestamp:
	  RefreshMeHelper.normalizePhoneNumber(context,event.number));
	} else if (eventType.equals(RefreshMeHelper.SMS_TYPE)) {
	  event.number =c.getString(c.getColumnIndex("address"));
	  if ( event.number == null || event.number.length()==0)
	      return null;
	  event.description = c.getString(c.getColumnIndex("type"));
	  event.timestamp = c.getLong(c.getColumnIndex("date"));
	  event.content = c.getString(c.getColumnIndex("body"));
	  event.eventType = RefreshMeHelper.SMS_TYPE;
	  // hidden numbers start with '-', they get a key of their own
	  event.numberKey = (event.number.charAt(0)=='-'?"-"+event.timestamp:
	  RefreshMeHelper.normalizePhoneNumber(context,event.number));
	}
    return event;
  }
}
