// Stand-in for the analytics service's event hit builder.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class m {
    private final Map<String, String> hit = new HashMap<>();

    public m a(String key, String value) {
        hit.put(key, value);
        return this;
    }

    public Map<String, String> a() {
        Map<String, String> built = new HashMap<>(hit);
        built.put("&t", "event");
        return built;
    }
}
