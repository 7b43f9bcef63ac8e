/*
 * Click handler that logs a minimize event under the service's analytics name and then minimizes
 * the during-call dialog through DuringCallService.minimizeDialog.
 */
package me.getrefresh.service;

import android.view.View;

import me.getrefresh.AnalyticsTracker;

final class DuringCallMinimizeListener implements View.OnClickListener {
    final DuringCallService service;

    DuringCallMinimizeListener(DuringCallService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsTracker.getInstance().sendEvent(this.service.analyticsName, "Minimize Dialog", "");
        DuringCallService.minimizeDialog(this.service);
    }
}
