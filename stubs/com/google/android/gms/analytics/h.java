// Stand-in for the analytics service's entry point: one instance per process, logs screen starts and stops.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class h {
    static final String TAG = "Analytics";

    private static h instance;
    private static final Settings settings = new Settings();

    // Set by the app; the stand-in keeps them as given.
    public boolean c;
    public boolean d;
    public final Settings f = settings;

    private h() {
    }

    public static synchronized h a(Context context) {
        if (instance == null) {
            instance = new h();
        }
        return instance;
    }

    public static Settings d() {
        return settings;
    }

    public void a(Activity activity) {
        Log.i(TAG, "activity started: " + activity.getClass().getName());
    }

    public void b() {
        Log.i(TAG, "activity stopped");
    }

    public r c() {
        return new r();
    }

    // The setup calls the app makes at start; nothing is sent anywhere, so there is nothing to set.
    public static final class Settings {
        private Settings() {
        }

        public Settings c() {
            return this;
        }

        public void a() {
        }

        public void b() {
        }
    }
}
