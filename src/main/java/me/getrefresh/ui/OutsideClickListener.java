/*
 * Click handler that records interaction on the CallNoteDialog and then cancels the whole dialog,
 * not just the note.
 */
package me.getrefresh.ui;

import android.view.View;

final class OutsideClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    OutsideClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.markInteracted();
        this.dialog.cancel();
    }
}
