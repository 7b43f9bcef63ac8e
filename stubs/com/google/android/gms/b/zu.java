// Stand-in for the logging service's callback: hands the service's answer to the method that waits for it.
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;

final class zu {
    private final aao method;

    zu(aao method) {
        this.method = method;
    }

    void a(Status status) {
        method.b(status);
    }
}
