// Stand-in for the services' clock interface.
package com.google.android.gms.common.util;

public interface c {
    long b();
}
