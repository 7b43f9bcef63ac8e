// Stand-in for the services' bound-client base: no service is bound here, so its interface is made without a binder.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.r;
import com.google.android.gms.common.api.s;

public abstract class as implements g {
    private IInterface service;

    protected as(Context context, Looper looper, int serviceId, ak settings, r callbacks, s failedListener) {
    }

    protected abstract IInterface a(IBinder binder);

    // The action that binds the service.
    protected abstract String a();

    // The interface descriptor of the service.
    protected abstract String b();

    public final synchronized IInterface k() {
        if (service == null) {
            Log.i("GmsClient", "no service to bind for " + a() + "; " + b() + " answers in this process");
            service = a((IBinder) null);
        }
        return service;
    }
}
