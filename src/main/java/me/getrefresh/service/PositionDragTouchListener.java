/*
 * Moves the dialog window up and down while drag mode is on, and stores the final vertical offset
 * in prefs under Y_OFFSET.
 */
package me.getrefresh.service;

import android.view.MotionEvent;
import android.view.View;

final class PositionDragTouchListener implements View.OnTouchListener {
    private float dragStartY;
    private float dragStartRawY;
    final BaseCallService service;

    PositionDragTouchListener(BaseCallService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // DOWN records the window's y and the raw finger Y in every mode, so the later MOVE events
        // have a base to measure from.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.dragStartY = service.layoutParams.y;
            this.dragStartRawY = event.getRawY();
        } else if (service.touchHandled) {
            // Only moves the dialog while drag mode is active
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    service.prefs.edit().putInt("Y_OFFSET", service.layoutParams.y).apply();
                    // Toggling again on lift ends drag mode after a single drag.
                    BaseCallService.toggleDragMode(service);
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The offset follows the finger. With window y at 100 and the press at raw Y
                    // 500, a move to 560 gives y 160.
                    service.layoutParams.y = ((int) (this.dragStartY + event.getRawY() - this.dragStartRawY));
                    service.windowManager.updateViewLayout(service.dialogLayout, service.layoutParams);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }
}
