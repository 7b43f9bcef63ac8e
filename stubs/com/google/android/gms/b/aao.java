// Stand-in for the services' pending method: run against a client, it keeps its result and tells its listeners.
package com.google.android.gms.b;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.t;
import com.google.android.gms.common.api.w;

import java.util.ArrayList;
import java.util.List;

public abstract class aao implements t {
    private final List<t.Listener> listeners = new ArrayList<>();
    private Status status;
    private w result;

    // The API and the client the method is made for; the runner hands it the connected client.
    protected aao(String api, p apiClient) {
    }

    protected abstract void a(g api) throws RemoteException;

    // Makes the result for the given status.
    protected abstract w a(Status status);

    @Override
    public final void a(t.Listener listener) {
        Status done;
        synchronized (this) {
            done = status;
            if (done == null) {
                listeners.add(listener);
            }
        }
        if (done != null) {
            listener.a(done);
        }
    }

    // Finishes the method with the given status and tells the listeners.
    protected final void b(Status status) {
        List<t.Listener> waiting;
        synchronized (this) {
            this.status = status;
            this.result = a(status);
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (t.Listener listener : waiting) {
            listener.a(status);
        }
    }
}
