/*
 * Close button of the minimized bar. It only stops the service and sends no analytics event.
 */
package me.getrefresh.service;

import android.view.View;

final class MinimizedCloseListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedCloseListener(DuringCallMinimizedService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        this.service.stopSelf();
    }
}
