// Stand-in for the crash-report service's starter: takes the kits and logs that reporting is local.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public final class f {
    private f() {
    }

    public static void a(Context context, Object... kits) {
        Log.i("CrashReports", kits.length + " kit(s) started; crashes stay in the system log, nothing is sent");
    }
}
