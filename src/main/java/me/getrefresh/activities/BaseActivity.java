/*
 * Base for activities that use the support action bar. On create it applies the activity theme,
 * shows the header logo as icon and logo, and builds the bar title from two string resources. The
 * first string is spanned in a thin Roboto face and the second in bold. It starts analytics
 * tracking in onStart and stops it in onStop, so subclasses that override these must call super.
 */
package me.getrefresh.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class BaseActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setTheme(R.style.Theme_Activity);
		getSupportActionBar().setIcon(R.drawable.logo_header);
		getSupportActionBar().setLogo(R.drawable.logo_header);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// Each part carries its own typeface span, and TextUtils.concat keeps spans, so the title
		// shows in two weights.
		CharSequence refreshText = CalligraphyUtils.applyTypefaceSpan(getString(R.string.refreshText), TypefaceUtils.load(getAssets(), "fonts/Roboto-Thin.ttf"));
		CharSequence meText = CalligraphyUtils.applyTypefaceSpan(getString(R.string.meText), TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
		getSupportActionBar().setTitle(TextUtils.concat(refreshText, meText));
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
}
