/*
 * Sends the title of each newly selected main-screen page to analytics as the screen name "Main_"
 * plus the title; the scroll callbacks are left empty.
 */
package me.getrefresh.activities;

import android.support.v4.view.ViewPager;

import me.getrefresh.AnalyticsTracker;

final class MainPageListener implements ViewPager.OnPageChangeListener {
	final MainActivity activity;

	MainPageListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		// position is the selected page index, which the adapter maps to its title.
		CharSequence pageTitle = activity.pagerAdapter.getPageTitle(position);
		AnalyticsTracker.getInstance().setScreenName("Main_" + pageTitle);
	}
}
