/*
 * Close button for the incoming-call dialog. It hides the layout at once, records a Close event
 * under the fixed Dialog_IncomingCall category, then stops the service.
 */
package me.getrefresh.service;

import android.view.View;

import me.getrefresh.AnalyticsTracker;

final class IncomingCallCloseListener implements View.OnClickListener {
    final IncomingCallService service;

    IncomingCallCloseListener(IncomingCallService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        service.dialogLayout.setVisibility(View.GONE);
        AnalyticsTracker.getInstance().sendEvent("Dialog_IncomingCall", "Close", "");
        service.stopSelf();
    }
}
