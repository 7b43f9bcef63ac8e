package me.getrefresh.activities;

import android.app.Activity;
import android.preference.Preference;

import me.getrefresh.AnalyticsTracker;

/**
 * Handles the sync preference: logs the press and shows the clear-and-sync confirmation.
 */
final class SyncClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;

	SyncClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		AnalyticsTracker.getInstance().sendEvent("SettingsPressed", "sync", "sync");

		Activity activity = fragment.getActivity();
		// Cast assumes the fragment is always hosted by SettingsActivity.
		SettingsActivity settingsActivity = (SettingsActivity) activity;

		SettingsActivity.showClearAndSyncDialog(settingsActivity);
		return true;
	}
}
