/*
 * Records interaction on the CallNoteDialog for each touch event it sees.
 */
package me.getrefresh.ui;

import android.view.MotionEvent;
import android.view.View;

final class TouchStopListener implements View.OnTouchListener {
    final CallNoteDialog dialog;

    TouchStopListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        this.dialog.markInteracted();
        // Returning false leaves the event unconsumed, so the view still handles the touch
        // normally.
        return false;
    }
}
