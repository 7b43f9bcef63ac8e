/*
 * Handles taps on the restore preference through two gates. The first is storage read access,
 * requested with a rationale and request code 1 when missing. The second is the backup upgrade
 * purchase, offered in a dialog when not owned. Only when both pass is the press logged and
 * SettingsActivity asked to let the user pick a backup file.
 */
package me.getrefresh.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.preference.Preference;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.billing.BillingManager;
import permissions.runtime.checker.PermissionChecker;

final class RestoreClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	
	RestoreClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override public final boolean onPreferenceClick(Preference preference) {
		// When the permission is missing, nothing else happens on this tap; the user must tap
		// again after granting it, because this listener does not continue after the request.
		if(!PermissionChecker.hasPermissions(fragment.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
			PermissionChecker.requestPermissions(fragment, "RefreshMe requires File Access permission to restore database files for storage.",
				1, Manifest.permission.READ_EXTERNAL_STORAGE);
		} else {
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
			if(returnValue) {
				AnalyticsTracker.getInstance().sendEvent("SettingsPressed", "restore", "restore");
				SettingsActivity.pickBackupFile((SettingsActivity) fragment.getActivity(), fragment.mimeType == null ? "application/*" : fragment.mimeType);
			}
		}
		return true;
	}
}
