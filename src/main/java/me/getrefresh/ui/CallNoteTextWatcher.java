/*
 * Text watcher for the note editor: after each change it refreshes the character counter and,
 * unless immediateSave is set, enables saving only when the text differs from originalNote.
 */
package me.getrefresh.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class CallNoteTextWatcher implements TextWatcher {
    final CallNoteDialog dialog;

    CallNoteTextWatcher(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Counts characters, e.g. "37/260".
        this.dialog.wordCountView.setText(this.dialog.noteEditText.getText().length() + "/" + 260);
        // With immediateSave the save button keeps its state from the constructor. Otherwise
        // saving is allowed only when the text differs from the original.
        if (!this.dialog.immediateSave) {
            // For example, with an original of "hi", typing "hi!" enables the button, and deleting
            // back to "hi" disables it again.
            this.dialog.saveButton.setEnabled(!this.dialog.originalNote.equals(s.toString()));
        }
    }
}
