// Stand-in for the runtime-permission helper library: checks and asks through the support library.
package permissions.runtime.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public final class PermissionChecker {
    /** An activity's request is on screen until its result comes back; it is not asked a second time. */
    private static boolean requestPending = false;

    private PermissionChecker() {
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
                                          final String... permissions) {
        if (requestPending) {
            return;
        }
        requestPending = true;
        boolean explain = false;
        for (String permission : permissions) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        ask(activity, rationale, explain, new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        });
    }

    public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode,
                                          final String... permissions) {
        boolean explain = false;
        for (String permission : permissions) {
            explain |= fragment.shouldShowRequestPermissionRationale(permission);
        }
        ask(fragment.getActivity(), rationale, explain, new Runnable() {
            @Override
            public void run() {
                fragment.requestPermissions(permissions, requestCode);
            }
        });
    }

    public static void onPermissionsResult(Activity activity) {
        requestPending = false;
    }

    public static void onPermissionsGranted(Activity activity, int requestCode) {
        requestPending = false;
    }

    private static void ask(Context context, String rationale, boolean explain, final Runnable request) {
        if (!explain) {
            request.run();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.run();
                    }
                })
                .show();
    }
}
