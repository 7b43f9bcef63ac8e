/*
 * NoteCallback that ends the incoming-call dialog by hiding its layout and then stopping the
 * service, without sending any analytics event.
 */
package me.getrefresh.service;

import android.view.View;

import me.getrefresh.ui.NoteCallback;

final class IncomingCallDismissCallback implements NoteCallback {
    final IncomingCallService service;

    IncomingCallDismissCallback(IncomingCallService service) {
        this.service = service;
    }

    @Override
    public final void onComplete() {
        service.dialogLayout.setVisibility(View.GONE);
        service.stopSelf();
    }
}
