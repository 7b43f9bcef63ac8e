// Stand-in for the logger's count of sends in flight.
package com.google.android.gms.b;

import java.util.concurrent.atomic.AtomicInteger;

final class zv {
    private final AtomicInteger pending = new AtomicInteger();

    zv(byte unused) {
    }

    // Counts a send as started.
    void a() {
        pending.incrementAndGet();
    }

    // Counts a send as done and gives how many are still in flight.
    int b() {
        return pending.decrementAndGet();
    }
}
