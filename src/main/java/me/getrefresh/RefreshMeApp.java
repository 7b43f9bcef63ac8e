/*
 * Sets up process-wide services when the application starts. It builds a crash-reporting kit from
 * the com.a.a classes and passes it to f.a. It then configures the analytics instance and stores
 * its tracker in AnalyticsTracker, makes Roboto Regular the default Calligraphy font, and sets up
 * billing last. PERMISSIONS is a public static array of ten Android permission names, filled once
 * when the class loads.
 */
package me.getrefresh;

import a.a.a.a.f;

import android.Manifest;
import android.app.Application;

import com.a.a.b.e;
import com.a.a.c.h;
import com.a.a.c.s;

import me.getrefresh.billing.BillingManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class RefreshMeApp extends Application {
    public static final String[] PERMISSIONS;

    @Override
    public void onCreate() {
        super.onCreate();
        // init crashtools
        final com.a.a.b_2 builder = new com.a.a.b_2();
        final s coreBuilder = new s();
        coreBuilder.a = false;
        final h core = coreBuilder.a();
        // The builder is new, so c is still null here and this check passes.
        if (builder.c != null) {
            throw new IllegalStateException("CrashlyticsCore Kit already set.");
        }
        builder.c = core;
        // If d were set, the check inside would throw, because c was just assigned. a, b and c get
        // defaults only where still null, so c keeps core.
        if (builder.d != null) {
            if (builder.c != null) {
                throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
            }
            builder.c = builder.d.a();
        }
        if (builder.a == null) {
            builder.a = new com.a.a.a.a_2();
        }
        if (builder.b == null) {
            builder.b = new e();
        }
        if (builder.c == null) {
            builder.c = new h();
        }
        f.a(this, new com.a.a.a_2(builder.a, builder.b, builder.c));
        final com.google.android.gms.analytics.h analytics = com.google.android.gms.analytics.h.a(this.getApplicationContext());
        analytics.d = false;
        analytics.f.c().b();
        com.google.android.gms.analytics.h.d().a();
        // The tracker is stored in a static field, so it is only available after onCreate has run.
        AnalyticsTracker.tracker = analytics.c();
        // Views without a fontPath attribute get Roboto Regular, loaded from the app's assets.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build());

        BillingManager.setup(this.getApplicationContext());
    }

    static {
        PERMISSIONS = new String[]{
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.RECEIVE_BOOT_COMPLETED
        };
    }
}
