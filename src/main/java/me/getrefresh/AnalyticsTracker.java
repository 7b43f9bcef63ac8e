/*
 * Wraps analytics calls in static start and stop helpers plus a lazily created singleton whose
 * instance methods send screen and event data. The start and stop helpers get an object for the
 * activity and call into it only while its c flag is false. Both instance methods share the static
 * tracker field, are synchronized on the singleton, and do nothing while that field is null.
 */
package me.getrefresh;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.m;
import com.google.android.gms.analytics.r;

public final class AnalyticsTracker {


	private static AnalyticsTracker instance = null;

	static r tracker;

	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public static void startTracking(Activity activity) {

		h easyTracker = h.a((Context) activity);

		if (!easyTracker.c) {
			easyTracker.a(activity);
		}
	}

	public static void stopTracking(Activity activity) {

		h easyTracker = h.a((Context) activity);

		if (!easyTracker.c) {
			easyTracker.b();
		}
	}

	public final synchronized void setScreenName(String screenName) {
		if (tracker != null) {
			tracker.a("&cd", screenName);
			tracker.a(new l().a());
		}
	}

	public final synchronized void sendEvent(String category, String action, String label) {
		if(tracker != null) {
			// Category, action and label are set under the &ec, &ea and &el keys on one builder
			// before it is built and handed to the tracker.
			tracker.a((new m()).a("&ec", category).a("&ea", action).a("&el", label).a());
		}
	}
}
