/*
 * Keeps NoteDialog's length counter and Save button in step with the editor after each change.
 */
package me.getrefresh.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class NoteTextWatcher implements TextWatcher {
    final NoteDialog dialog;

    NoteTextWatcher(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        this.dialog.wordCount.setText(this.dialog.noteEditor.getText().length() + "/260");
        if (!this.dialog.ignoreTextChanges) {
            // Save is enabled only while the text differs from the original. Opening with hi and
            // typing hi! enables it; deleting back to hi disables it again.
            this.dialog.saveButton.setEnabled(!this.dialog.originalNote.equals(s.toString()));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
