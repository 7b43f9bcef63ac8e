package me.getrefresh.ui;

import android.os.Handler;
import android.os.Message;

final class DelayedMessageHandler extends Handler {
    final NoteController controller;

    DelayedMessageHandler(NoteController controller) {
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only message 0 is acted on: it binds the controller's preferences to its list. Other
        // codes are ignored.
        switch (msg.what) {
            case 0:
                NoteController.bindPreferences(this.controller);
                break;
            default:
                break;
        }
    }
}
