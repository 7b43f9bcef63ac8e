/*
 * Service connection for the end-call activity; both callbacks are empty, so connecting to or
 * losing the service changes no state and the binder is not kept.
 */
package me.getrefresh.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EndCallServiceConnection implements ServiceConnection {
	final EndCallActivity activity;

	EndCallServiceConnection(EndCallActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder) {
	}
}
