// Stand-in for the services' pending result: its listeners hear the status once the method is done.
package com.google.android.gms.common.api;

public interface t {
    void a(Listener listener);

    interface Listener {
        void a(Status status);
    }
}
