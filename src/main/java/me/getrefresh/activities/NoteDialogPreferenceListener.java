/*
 * Guards the toggle for the after-call note dialog behind the ad-removal purchase. Without the
 * purchase, the change is refused and a dialog offers the upgrades page; with it, the change is
 * accepted and logged.
 */
package me.getrefresh.activities;

import android.app.AlertDialog;
import android.preference.Preference;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.billing.BillingManager;

final class NoteDialogPreferenceListener implements Preference.OnPreferenceChangeListener {
	final SettingsFragment fragment;
	
	NoteDialogPreferenceListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Returning false tells the preference framework not to store newValue, so the toggle keeps
	 * its old state while the upgrade dialog is shown.
	 */
	@Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean returnValue = true;
		// FEATURE Control in App billing
		if(!BillingManager.isPurchased(fragment.getActivity(), "me.getrefresh.remove_ads")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setCancelable(true).setTitle("Ads Removal upgrade")
			.setMessage("Disabling the Note dialog after calls requires having the Ad Removal upgrade, show upgrades page?")
			.setPositiveButton("Yes", new OpenBillingListener(fragment))
			.setNegativeButton("No", new DismissDialogListener(fragment));
			builder.show();
			
			AnalyticsTracker.getInstance().setScreenName("Settings, Note Dialog - Ads Removal upgrade");
			returnValue = false;
		}
		if(returnValue) {
			// The event label carries the new value, for example end_call_note_active_false when
			// the toggle is turned off.
			AnalyticsTracker.getInstance().sendEvent("SettingsPressed", "end_call_note_active", "end_call_note_active_" + newValue);
		}
		return returnValue;
	}
}
