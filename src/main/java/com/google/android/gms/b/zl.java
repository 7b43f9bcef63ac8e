package com.google.android.gms.b;

import android.util.Log;

final class zl implements Runnable {
    final zk a;

    zl(final zk a) {
        super();
        this.a = a;
    }

    @Override
    public final void run() {
        // Holding g means k is released at most once; nulling it leaves later runs nothing to do.
        synchronized (this.a.g) {
            if (0L <= this.a.e.b() && this.a.k != null) {
                Log.i("ClearcutLoggerApiImpl", "disconnect managed GoogleApiClient");
                this.a.k.c();
                this.a.k = null;
            }
        }
    }
}
