/*
 * Hands clearcut log events to a background thread and gives the caller a pending result at once.
 * Each call to a wraps the event and client in a zt. It passes a zp bound to this logger to that
 * zt's a, queues a zo task on one scheduled executor shared by every instance, and returns the zt.
 * A zl built per instance releases managedClient under clientLock. The public constructor supplies
 * a d clock, the two-minute delay and a zr.
 */
package com.google.android.gms.b;

import com.google.android.gms.clearcut.LogEventParcelable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class zk implements com.google.android.gms.clearcut.h {
    // shared single-thread executor, created lazily under executorLock
    private static ScheduledExecutorService executor;
    private static final Object executorLock;
    static final zv c;
    // two minutes, in milliseconds
    private static final long DEFAULT_DISCONNECT_DELAY;
    /**
     * Lock for managedClient; zl reads and clears it only while holding this.
     */
    final Object clientLock;
    private final Runnable disconnectRunnable;
    final com.google.android.gms.common.util.c clock;
    com.google.android.gms.common.api.p managedClient;
    private long h;
    private final long disconnectDelay;
    private ScheduledFuture disconnectFuture;
    private final zq f;

    public zk() {
        this(new com.google.android.gms.common.util.d(), zk.DEFAULT_DISCONNECT_DELAY, new zr());
    }

    private zk(final com.google.android.gms.common.util.c clock, final long disconnectDelay, final zq f) {
        this.clientLock = new Object();
        this.h = 0;
        this.disconnectFuture = null;
        this.managedClient = null;
        this.disconnectRunnable = new zl(this);
        this.clock = clock;
        this.disconnectDelay = disconnectDelay;
        this.f = f;
    }

    /**
     * The first caller creates the executor, with a zm made from its own instance as the thread
     * factory. Every later caller, from any zk, gets that same single-thread executor, so queued
     * tasks run one at a time in the order submitted.
     */
    private ScheduledExecutorService getExecutor() {
        synchronized (zk.executorLock) {
            if (zk.executor == null) {
                zk.executor = Executors.newSingleThreadScheduledExecutor(new zm(this));
            }
        }
        return zk.executor;
    }

    @Override
    public final com.google.android.gms.common.api.t a(final com.google.android.gms.common.api.p apiClient,
            final LogEventParcelable logEventParcelable) {
        zk.c.a();
        final zt logMethod = new zt(logEventParcelable, apiClient);
        logMethod.a(new zp(this));
        this.getExecutor().execute(new zo(this, apiClient, logMethod));
        // The zt goes back before the zo task has run, so the caller holds the operation while the
        // work happens on the executor thread.
        return logMethod;
    }

    static {
        executorLock = new Object();
        c = new zv((byte) 0);
        DEFAULT_DISCONNECT_DELAY = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
    }
}
