/*
 * A long press on the bottom area arms a height resize: it cancels the auto-hide and stores the
 * starting values that HeightDragTouchListener measures from.
 */
package me.getrefresh.service;

import android.view.View;
import android.widget.Toast;

final class HeightDragLongPressListener implements View.OnLongClickListener {
    final BaseCallService service;

    HeightDragLongPressListener(BaseCallService service) {
        this.service = service;
    }

    @Override
    public final boolean onLongClick(View view) {
        service.cancelDelayedHide();
        Toast.makeText(view.getContext(), "Drag bottom to change window height.", Toast.LENGTH_SHORT).show();
        // lastTouchY takes the current dialog height and lastTouchX the raw screen Y of the press,
        // and the touch listener reads them in those roles.
        service.lastTouchY = service.dialogLayout.getHeight();
        service.lastTouchX = service.bottomArea.getLongPressRawY();
        return true;
    }
}
