/*
 * Expand listener for the main search menu item. Expanding is always allowed; collapsing hides the
 * results list and drops its adapter before letting the action view close.
 */
package me.getrefresh.activities;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

final class MainSearchExpandListener implements MenuItemCompat.OnActionExpandListener {
	final MainActivity activity;

	MainSearchExpandListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMenuItemActionCollapse(MenuItem item) {
		activity.searchResultsList.setVisibility(View.GONE);
		// Clearing the adapter drops the last results, so an old list is not shown again.
		activity.searchResultsList.setAdapter(null);
		return true; // Return true to collapse action view
	}

	@Override
	public final boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}
}
