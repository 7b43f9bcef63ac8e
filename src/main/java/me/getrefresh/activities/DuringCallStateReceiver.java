/*
 * Broadcast receiver that finishes the during-call note activity on any broadcast it receives. The
 * intent is not inspected, so the filter it is registered with decides which state changes count.
 */
package me.getrefresh.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DuringCallStateReceiver extends BroadcastReceiver {
	final DuringCallNoteActivity activity;

	DuringCallStateReceiver(DuringCallNoteActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(activity.tag, "recieved state change -> finishing.");
		activity.finish();
	}
}
