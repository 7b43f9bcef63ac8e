/*
 * Forwards contact changes to the handler as empty message 3. onChange runs on that handler's
 * thread, because the same handler is passed to the superclass.
 */
package me.getrefresh.observers;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public final class ContactObserver extends ContentObserver
{
	  private final String tag = this.getClass().getName();
	  private Handler handler;

	  public ContactObserver(Handler handler) {
	    super(handler);
	    this.handler = handler;
	  }

	  @Override public final void onChange(boolean selfChange) {
	    super.onChange(selfChange);
	    Log.d(tag,"ContactObserver.onChange( " + selfChange + ")");
	    // message 3: contacts changed
	    this.handler.sendEmptyMessage(3);
	  }
}
