/*
 * Save button handler: it stops the countdown, passes the current editor text to onSave, then
 * dismisses the dialog.
 */
package me.getrefresh.ui;

import android.view.View;

final class CallNoteSaveClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    CallNoteSaveClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Stops the countdown first, so a timeout cannot follow a save.
        this.dialog.markInteracted();
        // Reads the editor directly, which gives the same text as getNoteText.
        this.dialog.onSave(this.dialog.noteEditText.getText().toString());
        // Dismisses rather than cancels, so the dialog's cancel listener does not run after a
        // save.
        this.dialog.dismiss();
    }
}
