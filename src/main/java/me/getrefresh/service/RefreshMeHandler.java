/*
 * Handler that maps message codes to RefreshMeService sync jobs. The default Handler constructor
 * binds it to the looper of the thread that creates it.
 */
package me.getrefresh.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class RefreshMeHandler extends Handler {
    /**
     * The service passed to the static sync methods, set once in the constructor.
     */
    private RefreshMeService service;

    public RefreshMeHandler(RefreshMeService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        Log.d(RefreshMeService.TAG, "handleMessage" + msg);
        // Codes 1 to 3 sync calls, messages and contacts; any other code is only logged. Every
        // message still reaches super.handleMessage.
        switch (msg.what) {
            case 1:
                RefreshMeService.syncCalls(this.service);
                break;
            case 2:
                RefreshMeService.syncMessages(this.service);
                break;
            case 3:
                RefreshMeService.syncContacts(this.service);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
