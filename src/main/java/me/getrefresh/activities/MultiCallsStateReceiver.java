/*
 * Finishes the multi-calls activity whenever any broadcast reaches it, ignoring the intent; which
 * broadcasts arrive depends on where it is registered.
 */
package me.getrefresh.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class MultiCallsStateReceiver extends BroadcastReceiver {
	final MultiCallsActivity activity;

	MultiCallsStateReceiver(MultiCallsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(activity.logTag, "recieved state change -> finishing.");
		activity.finish();
	}
}
