/*
 * Save button: it hands the editor's current text to the subclass's onSave, then dismisses the
 * dialog so it closes after saving.
 */
package me.getrefresh.ui;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    SaveClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.onSave(this.dialog.noteEditor.getText().toString());
        this.dialog.dismiss();
    }
}
