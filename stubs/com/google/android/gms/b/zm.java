// Stand-in for the logger's thread factory: one background thread named after the logger.
package com.google.android.gms.b;

import java.util.concurrent.ThreadFactory;

final class zm implements ThreadFactory {
    zm(zk logger) {
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "ClearcutLogger");
        thread.setDaemon(true);
        return thread;
    }
}
