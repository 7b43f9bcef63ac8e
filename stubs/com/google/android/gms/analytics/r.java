// Stand-in for the analytics service's tracker: logs each hit it is sent; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class r {
    private final Map<String, String> fields = new HashMap<>();

    r() {
    }

    // Sets a field sent with every later hit.
    public synchronized void a(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        Log.i(h.TAG, "hit " + sent);
    }
}
