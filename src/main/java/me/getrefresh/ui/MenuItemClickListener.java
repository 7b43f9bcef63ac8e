/*
 * Passes each popup menu item pick to the dialog's onMenuItemSelected as an options-panel
 * selection. Its result tells the popup whether the click was handled.
 */
package me.getrefresh.ui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.Window;

final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final CallNoteDialog dialog;

    MenuItemClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return this.dialog.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
}
