/*
 * Plain Activity base that wraps its base context with Calligraphy's wrapper so inflated views get
 * the library's fonts, and pairs analytics start and stop with onStart and onStop.
 */
package me.getrefresh.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import me.getrefresh.AnalyticsTracker;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CalligraphyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().startTracking(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().stopTracking(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// attachBaseContext runs before onCreate, so the wrapper is in place before any view is
		// inflated.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
