/*
 * Click on the minimized bar that reopens the full during-call dialog through openFullDialog, then
 * logs a restore event under the service's analytics name.
 */
package me.getrefresh.service;

import android.view.View;

import me.getrefresh.AnalyticsTracker;

final class MinimizedRestoreListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedRestoreListener(DuringCallMinimizedService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        DuringCallMinimizedService.openFullDialog(service);
        AnalyticsTracker.getInstance().sendEvent(service.analyticsName, "Minimized, Restore Dialog", "");
    }
}
