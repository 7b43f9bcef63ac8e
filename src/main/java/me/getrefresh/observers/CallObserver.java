/*
 * Forwards changes to the call log to its handler as empty message 1. Because
 * deliverSelfNotifications returns true, it also forwards changes the observer's own process flags
 * as self changes.
 */
package me.getrefresh.observers;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public final class CallObserver extends ContentObserver {
	  private final String tag = this.getClass().getName();
	  private Handler handler;
	
	  public CallObserver(Handler handler) {
	    super(handler);
	    this.handler = handler;
  	  }
	
	  @Override public final boolean deliverSelfNotifications() {
	    return true;
	  }	
	  @Override public final void onChange(boolean selfChange) {
	    super.onChange(selfChange);
	    Log.d(tag,"CallObserver.onChange( " + selfChange + ")");
	    // message 1: call log changed
	    this.handler.sendEmptyMessage(1);
	  }	 
}
