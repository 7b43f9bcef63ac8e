/*
 * Resizes the dialog as the finger moves after a long press on the bottom area, and saves the
 * final height in prefs under HEIGHT when the finger lifts.
 */
package me.getrefresh.service;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

final class HeightDragTouchListener implements View.OnTouchListener {
    final BaseCallService service;

    HeightDragTouchListener(BaseCallService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                service.prefs.edit().putInt("HEIGHT", service.layoutParams.height).apply();
                // Turns interception back off so later touches reach the frame's children again.
                service.bottomArea.setInterceptEvents(false);
                break;
            case MotionEvent.ACTION_MOVE: {
                ViewGroup.LayoutParams layoutParams = service.dialogLayout.getLayoutParams();
                // The new height is the start height plus the vertical travel. Starting at 400 px
                // with the press at raw Y 900, a move to 950 gives 450.
                layoutParams.height = (service.lastTouchY + (int) (event.getRawY() - service.lastTouchX));
                service.dialogLayout.setMaxHeight(layoutParams.height);
                service.dialogLayout.setLayoutParams(layoutParams);
                break;
            }
            default:
                // Other actions return false and are left to the view.
                handled = false;
                break;
        }
        return handled;
    }
}
