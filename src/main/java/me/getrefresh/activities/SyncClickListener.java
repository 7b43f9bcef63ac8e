/*
 * Preference click handler that logs a sync press to analytics and opens the clear-and-sync
 * confirmation on the hosting settings activity, returning true to mark the click handled.
 */
package me.getrefresh.activities;

import android.preference.Preference;

import me.getrefresh.AnalyticsTracker;

final class SyncClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;

	SyncClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		AnalyticsTracker.getInstance().sendEvent("SettingsPressed", "sync", "sync");

		// The cast needs the fragment to be hosted by SettingsActivity.
		SettingsActivity settingsActivity = (SettingsActivity) fragment.getActivity();

		SettingsActivity.showClearAndSyncDialog(settingsActivity);
		return true;
	}
}
