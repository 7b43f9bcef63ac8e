// Stand-in for the services' API client: holds the one connected client its methods run against.
package com.google.android.gms.common.api;

import android.util.Log;

public class p {
    private final g client;

    public p(g client) {
        this.client = client;
    }

    public g a() {
        return client;
    }

    // Disconnects; the stand-in holds no connection, so this only logs.
    public void c() {
        Log.i("GoogleApiClient", "disconnect");
    }
}
