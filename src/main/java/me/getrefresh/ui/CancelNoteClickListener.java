/*
 * Click handler for a CallNoteDialog that first records user interaction, then cancels the
 * dialog's note.
 */
package me.getrefresh.ui;

import android.view.View;

final class CancelNoteClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    CancelNoteClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.markInteracted();
        this.dialog.cancelNote();
    }
}
