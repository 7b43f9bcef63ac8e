package com.google.android.gms.b;

import android.util.Log;

final class zl implements Runnable {
    final zk logger;

    zl(final zk logger) {
        this.logger = logger;
    }

    @Override
    public final void run() {
        // Holding clientLock means managedClient is released at most once; nulling it leaves later runs nothing to do.
        synchronized (this.logger.clientLock) {
            if (0L <= this.logger.clock.b() && this.logger.managedClient != null) {
                Log.i("ClearcutLoggerApiImpl", "disconnect managed GoogleApiClient");
                this.logger.managedClient.c();
                this.logger.managedClient = null;
            }
        }
    }
}
