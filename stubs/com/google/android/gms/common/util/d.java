// Stand-in for the services' default clock: time since boot.
package com.google.android.gms.common.util;

import android.os.SystemClock;

public final class d implements c {
    @Override
    public long b() {
        return SystemClock.elapsedRealtime();
    }
}
