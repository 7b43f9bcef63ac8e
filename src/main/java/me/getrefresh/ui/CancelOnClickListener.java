/*
 * Click handler that cancels a NoteDialog directly, recording no interaction first.
 */
package me.getrefresh.ui;

import android.view.View;

final class CancelOnClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    CancelOnClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.cancel();
    }
}
