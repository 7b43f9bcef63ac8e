/*
 * Forwards SMS changes to the handler as empty message 2. The handler is also passed to the
 * superclass, so onChange runs on that handler's thread.
 */
package me.getrefresh.observers;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public final class SmsObserver extends ContentObserver {
	  private final String tag = this.getClass().getName();
	  private Handler handler;

	  public SmsObserver(Handler handler) {
	    super(handler);
	    this.handler = handler;
	  }

	  @Override public final void onChange(boolean selfChange) {
	    super.onChange(selfChange);
	    Log.d(tag,"SMSContentObserver.onChange( " + selfChange + ")");
	    // message 2: SMS changed
	    this.handler.sendEmptyMessage(2);
	  }
}
