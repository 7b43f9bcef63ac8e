package me.getrefresh.service;

import android.view.View;

final class MinimizedCloseListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedCloseListener(DuringCallMinimizedService paramDuringCallMinimizedService) {
        this.service = paramDuringCallMinimizedService;
    }

    @Override
    public final void onClick(View paramView) {
        // Closing only stops the service; no analytics event is sent.
        this.service.stopSelf();
    }
}
