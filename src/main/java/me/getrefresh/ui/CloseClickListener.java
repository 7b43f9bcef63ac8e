/*
 * Click handler for a CallNoteDialog that records user interaction, then runs the dialog's
 * onCloseButton action.
 */
package me.getrefresh.ui;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    CloseClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.markInteracted();
        this.dialog.onCloseButton();
    }
}
