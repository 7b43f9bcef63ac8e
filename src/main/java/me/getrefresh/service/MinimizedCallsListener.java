/*
 * Click on the minimized bar that opens MultiCallsActivity with every extra from the call intent,
 * then stops the minimized service.
 */
package me.getrefresh.service;

import android.content.Intent;
import android.view.View;

import me.getrefresh.activities.MultiCallsActivity;

final class MinimizedCallsListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedCallsListener(DuringCallMinimizedService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        Intent callsIntent = new Intent(service, MultiCallsActivity.class);
        callsIntent.putExtras(service.callIntent);
        // NEW_TASK lets a service start the activity, and REORDER_TO_FRONT brings an open instance
        // forward instead of stacking another.
        callsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        service.startActivity(callsIntent);
        service.stopSelf();
    }
}
