/*
 * Stops the minimized service on any broadcast it receives. Unlike StateChangeReceiver it reads no
 * call state, so even a repeat of the current state ends it.
 */
package me.getrefresh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class MinimizedStateReceiver extends BroadcastReceiver {
    final DuringCallMinimizedService service;

    MinimizedStateReceiver(DuringCallMinimizedService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(this.service.TAG, "recieved state change -> finishing.");
        this.service.stopSelf();
    }
}
