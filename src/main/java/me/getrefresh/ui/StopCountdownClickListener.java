/*
 * Click handler that only records interaction on the CallNoteDialog and does nothing else with the
 * click.
 */
package me.getrefresh.ui;

import android.view.View;

final class StopCountdownClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    StopCountdownClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.markInteracted();
    }
}
