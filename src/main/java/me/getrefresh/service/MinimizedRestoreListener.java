package me.getrefresh.service;

import android.view.View;

import me.getrefresh.AnalyticsTracker;

final class MinimizedRestoreListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedRestoreListener(DuringCallMinimizedService paramDuringCallMinimizedService) {
        this.service = paramDuringCallMinimizedService;
    }

    @Override
    public final void onClick(View paramView) {
        // Brings back the full dialog, then logs the event under the service's analyticsName.
        DuringCallMinimizedService.openFullDialog(service);
        AnalyticsTracker.getInstance().sendEvent(service.analyticsName, "Minimized, Restore Dialog", "");
    }
}
