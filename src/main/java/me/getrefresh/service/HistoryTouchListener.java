/*
 * Cancels the dialog's delayed hide each time the history list is touched.
 */
package me.getrefresh.service;

import android.view.MotionEvent;
import android.view.View;

final class HistoryTouchListener implements View.OnTouchListener {
    final HistoryLoadTask task;

    HistoryTouchListener(HistoryLoadTask task) {
        this.task = task;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        task.service.cancelDelayedHide();
        // Returning false leaves the event to the list, so scrolling still works.
        return false;
    }
}
