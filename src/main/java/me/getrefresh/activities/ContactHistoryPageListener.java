/*
 * Reports each page selected in the contact history pager to analytics, using "ContactHistory_"
 * plus the adapter's title for that page as the screen name; scroll callbacks are ignored.
 */
package me.getrefresh.activities;

import android.support.v4.view.ViewPager;

import me.getrefresh.AnalyticsTracker;

final class ContactHistoryPageListener implements ViewPager.OnPageChangeListener {
	final ContactHistoryActivity activity;

	ContactHistoryPageListener(ContactHistoryActivity activity) {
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
		// position is the index of the newly selected page.
		CharSequence pageTitle = activity.pagerAdapter.getPageTitle(position);
		// A null title turns into "ContactHistory_null" through string concatenation.
		AnalyticsTracker.getInstance().setScreenName("ContactHistory_" + pageTitle);
	}
}
