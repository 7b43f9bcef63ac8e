// Stand-in for the error-report service: logs each report; nothing leaves the machine.
package com.error.report;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        Log.e("ErrorReporter", "reported", error);
    }
}
