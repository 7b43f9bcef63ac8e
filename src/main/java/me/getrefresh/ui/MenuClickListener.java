/*
 * Click handler that records interaction on the CallNoteDialog and shows its popup menu only if
 * onPrepareOptionsMenu accepts that menu.
 */
package me.getrefresh.ui;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    MenuClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.markInteracted();
        if (this.dialog.onPrepareOptionsMenu(this.dialog.popupMenu.getMenu())) {
            this.dialog.popupMenu.show();
        }
    }
}
