/*
 * Handles taps on the export preference. If the backup upgrade is not owned, it shows a dialog
 * offering the upgrades page and logs that screen. If it is owned, it logs the press and asks the
 * hosting SettingsActivity to share a backup file named with the current date. The MIME type comes
 * from the fragment, with a SQLite type used when the platform map has none.
 */
package me.getrefresh.activities;

import android.app.AlertDialog;
import android.preference.Preference;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.billing.BillingManager;

final class ExportClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	
	ExportClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Always returns true, so the click counts as handled whether or not the export ran.
	 */
	@Override public final boolean onPreferenceClick(Preference preference) {
		// FEATURE Control in App billing
		boolean returnValue = true;
		if(!BillingManager.isPurchased(fragment.getActivity(), "me.getrefresh.backup_restore")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setCancelable(true).setTitle("Backup & Restore upgrade")
			.setMessage("Backup & Restore features are enabled using in app purchase upgrades, show upgrades page?")
			.setPositiveButton("Yes", new OpenBillingDialogListener(fragment))
			.setNegativeButton("No", new DismissAlertListener(fragment));
			builder.show();
			
			AnalyticsTracker.getInstance().setScreenName("Settings, Backup Upgrade Dialog");
			
			returnValue = false;
		}
		// The cast assumes the fragment sits in a SettingsActivity. The file name joins a fixed
		// prefix with SettingsActivity.dateFormat applied to the current time, and the ".sqlite"
		// suffix is passed separately.
		if(returnValue) {
			AnalyticsTracker.getInstance().sendEvent("SettingsPressed", "export", "export");
			((SettingsActivity) fragment.getActivity()).shareBackup(fragment.mimeType == null ? "application/x-sqlite3" : fragment.mimeType, "refreshme.backup." + SettingsActivity.dateFormat.format(new Date()), ".sqlite");
		}
		return true;
	}
}
