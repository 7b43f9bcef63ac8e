// Stand-in for the logger's listener on a send: counts it done and logs its status.
package com.google.android.gms.b;

import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.t;

final class zp implements t.Listener {
    zp(zk logger) {
    }

    @Override
    public void a(Status status) {
        Log.d("ClearcutLoggerApiImpl", "log call done: " + status + ", " + zk.c.b() + " still pending");
    }
}
