/*
 * Thread whose run minimizes the during-call dialog, but only when the dialog view has already
 * been added; otherwise it does nothing.
 */
package me.getrefresh.service;

import android.util.Log;

final class OutgoingMinimizeThread extends Thread {
    final DuringCallService service;

    OutgoingMinimizeThread(DuringCallService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (service.viewAdded) {
            Log.d(DuringCallService.TAG, "minimize outgoing dialog");
            DuringCallService.minimizeDialog(service);
        }
    }
}
