// Stand-in for the logging service: no service is bound here, so it answers in this process and logs each event.
package com.google.android.gms.b;

import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.clearcut.LogEventParcelable;
import com.google.android.gms.common.api.Status;

final class aac implements aab {
    private final IBinder binder;

    private aac(IBinder binder) {
        this.binder = binder;
    }

    static aab a(IBinder binder) {
        return new aac(binder);
    }

    @Override
    public void a(zu callback, LogEventParcelable event) {
        Log.i("ClearcutService", "event logged: " + event.c.length + " bytes");
        callback.a(new Status(0, "logged"));
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
