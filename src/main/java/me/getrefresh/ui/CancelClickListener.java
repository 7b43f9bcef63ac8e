/*
 * Cancel button. cancel() also fires the OnCancelListener that NoteDialog registers on itself.
 */
package me.getrefresh.ui;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    CancelClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
