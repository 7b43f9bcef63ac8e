package com.google.android.gms.b;

import com.google.android.gms.clearcut.LogEventParcelable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends clearcut log events through a shared background thread and hands back the pending result
 * without waiting for the send.
 */
public final class zk implements com.google.android.gms.clearcut.h {
    // shared single-thread executor, created lazily under the lock a
    private static ScheduledExecutorService b;
    private static final Object a;
    static final zv c;
    // two minutes, in milliseconds
    private static final long d;
    /**
     * Lock for k; zl reads and clears k only while holding it.
     */
    final Object g;
    private final Runnable l;
    final com.google.android.gms.common.util.c e;
    com.google.android.gms.common.api.p k;
    private long h;
    private final long i;
    private ScheduledFuture j;
    private final zq f;

    public zk() {
        this(new com.google.android.gms.common.util.d(), zk.d, new zr());
    }

    private zk(final com.google.android.gms.common.util.c e, final long i, final zq f) {
        super();
        this.g = new Object();
        this.h = 0;
        this.j = null;
        this.k = null;
        this.l = new zl(this);
        this.e = e;
        this.i = i;
        this.f = f;
    }

    /**
     * The executor is static, so all instances share one thread. The zm made from the first caller
     * builds it.
     */
    private ScheduledExecutorService c() {
        synchronized (zk.a) {
            if (zk.b == null) {
                zk.b = Executors.newSingleThreadScheduledExecutor(new zm(this));
            }
        }
        return zk.b;
    }

    @Override
    public final com.google.android.gms.common.api.t a(final com.google.android.gms.common.api.p apiClient,
            final LogEventParcelable logEventParcelable) {
        zk.c.a();
        final zt logMethod = new zt(logEventParcelable, apiClient);
        logMethod.a(new zp(this));
        // The send runs on the executor thread. This method does not wait for it, so the returned
        // result may still be pending.
        this.c().execute(new zo(this, apiClient, logMethod));
        return logMethod;
    }

    static {
        a = new Object();
        c = new zv((byte) 0);
        d = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
    }
}
