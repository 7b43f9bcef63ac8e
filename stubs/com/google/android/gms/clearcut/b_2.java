// Stand-in for the logging service's entry point: names the API its methods run against.
package com.google.android.gms.clearcut;

public final class b_2 {
    public static final String c = "ClearcutLogger.API";

    private b_2() {
    }
}
