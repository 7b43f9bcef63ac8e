// Stand-in for the logger's send task: runs the log method against the client's connected client.
package com.google.android.gms.b;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.p;

final class zo implements Runnable {
    private final p apiClient;
    private final aao method;

    zo(zk logger, p apiClient, aao method) {
        this.apiClient = apiClient;
        this.method = method;
    }

    @Override
    public void run() {
        try {
            method.a(apiClient.a());
        } catch (RemoteException ex) {
            method.b(new Status(8, ex.toString()));
        }
    }
}
