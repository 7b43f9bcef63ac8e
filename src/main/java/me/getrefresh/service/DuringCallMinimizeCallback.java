/*
 * Adapts DuringCallService.minimizeDialog to the NoteCallback interface, so a completion signal
 * minimizes that service's dialog.
 */
package me.getrefresh.service;

import me.getrefresh.ui.NoteCallback;

final class DuringCallMinimizeCallback implements NoteCallback {
    final DuringCallService service;

    DuringCallMinimizeCallback(DuringCallService service) {
        this.service = service;
    }

    @Override
    public final void onComplete() {
        DuringCallService.minimizeDialog(service);
    }
}
