/*
 * Connects to the clearcut logging service through the as base. a gives the intent action that
 * starts the service and b gives the interface descriptor. a(IBinder) turns the bound binder into
 * the service interface through aac.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class zw extends com.google.android.gms.common.internal.as {
    @Override
    protected final IInterface a(final IBinder binder) {
        return aac.a(binder);
    }

    public zw(final Context context, final Looper looper, final com.google.android.gms.common.internal.ak settings,
            final com.google.android.gms.common.api.r callbacks, final com.google.android.gms.common.api.s failedListener) {
        // Every constructor argument goes straight to the as base, together with the fixed value
        // 40.
        super(context, looper, 40, settings, callbacks, failedListener);
    }

    @Override
    protected final String a() {
        return "com.google.android.gms.clearcut.service.START";
    }

    @Override
    protected final String b() {
        return "com.google.android.gms.clearcut.internal.IClearcutLoggerService";
    }

}
