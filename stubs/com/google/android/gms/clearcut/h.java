// Stand-in for the logging service's logger interface.
package com.google.android.gms.clearcut;

import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.t;

public interface h {
    t a(p apiClient, LogEventParcelable logEventParcelable);
}
