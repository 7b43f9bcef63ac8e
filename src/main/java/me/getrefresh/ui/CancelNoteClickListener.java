package me.getrefresh.ui;

import android.view.View;

final class CancelNoteClickListener implements View.OnClickListener {
    final NoteDialog2 dialog;

    CancelNoteClickListener(NoteDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Stops the countdown before the overridable cancel path runs.
        this.dialog.markInteracted();
        this.dialog.cancelNote();
    }
}
