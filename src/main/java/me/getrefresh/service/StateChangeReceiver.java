/*
 * Ends the call dialog service when the telephony call state changes away from the state the
 * service recorded in callState.
 */
package me.getrefresh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

final class StateChangeReceiver extends BroadcastReceiver {
    final BaseCallService service;

    StateChangeReceiver(BaseCallService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A missing state or the same state is ignored. With callState OFFHOOK, an IDLE broadcast
        // stops the service but another OFFHOOK does not.
        if (state == null || state.equals(service.callState)) {
            Log.d(BaseCallService.TAG, "Received State change -> same state -> Ignoring.");
            return;
        }
        Log.d(BaseCallService.TAG, "Received State change -> Finishing.");
        service.stopSelf();
    }
}
