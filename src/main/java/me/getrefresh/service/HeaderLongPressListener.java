/*
 * A long press on the dialog header cancels the pending auto-hide, shows a hint and switches
 * position-drag mode through BaseCallService.toggleDragMode.
 */
package me.getrefresh.service;

import android.view.View;
import android.widget.Toast;

final class HeaderLongPressListener implements View.OnLongClickListener {
    final BaseCallService service;

    HeaderLongPressListener(BaseCallService service) {
        this.service = service;
    }

    @Override
    public final boolean onLongClick(View view) {
        service.cancelDelayedHide();
        Toast.makeText(view.getContext(), "Drag dialog header to new position.", Toast.LENGTH_SHORT).show();
        BaseCallService.toggleDragMode(this.service);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
