/*
 * Delete button: it saves an empty string in place of the note, then dismisses the dialog.
 */
package me.getrefresh.ui;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    DeleteClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.onSave("");
        this.dialog.dismiss();
    }
}
