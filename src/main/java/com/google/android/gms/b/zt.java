/*
 * Runs one clearcut log call against a connected zw. It completes the event's payload from any
 * producers, serializes it into the event's c, and sends the event with a zu through the client's
 * k() interface. If a producer or the serializing step throws, the call ends with a failure status
 * instead. Equality compares only the wrapped events.
 */
package com.google.android.gms.b;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.clearcut.LogEventParcelable;
import com.google.android.gms.common.api.Status;

final class zt extends zs {
    private final LogEventParcelable logEvent;

    zt(final LogEventParcelable logEvent, final com.google.android.gms.common.api.p apiClient) {
        super(apiClient);
        this.logEvent = logEvent;
    }

    @Override
    protected final void a(final com.google.android.gms.common.api.g api) throws RemoteException {
        final zw client = (zw)api;
        final zu callback = new zu(this);
        try {
            // fill unset fields from their producers, then serialize the event
            // A producer fills a field only while it is still empty, so values set earlier are
            // kept.
            if (logEvent.j != null && logEvent.i_2.k.length == 0) {
                logEvent.i_2.k = logEvent.j.a();
            }
            if (logEvent.k != null && logEvent.i_2.r.length == 0) {
                logEvent.i_2.r = logEvent.k.a();
            }
            // A RuntimeException from either producer or from aw.a lands in the catch below.
            logEvent.c = aw.a(logEvent.i_2);
        }
        catch (RuntimeException ex) {
            Log.e("ClearcutLoggerApiImpl", "derived ClearcutLogger.MessageProducer ", ex);
            // The call finishes with this status through b, and the early return skips the send,
            // so an event whose producer threw is never sent.
            b(new Status(10, "MessageProducer"));
            return;
        }
        ((aab)client.k()).a(callback, this.logEvent);
    }

    @Override
    protected final com.google.android.gms.common.api.w a(final Status status) {
        // The result for any given status is that same Status object.
        return status;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof zt && this.logEvent.equals(((zt)o).logEvent);
    }

    @Override
    public final String toString() {
        return "MethodImpl(" + this.logEvent + ")";
    }

}
