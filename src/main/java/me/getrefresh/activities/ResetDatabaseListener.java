/*
 * Runs when the user confirms a reset. It deletes the app's local database file, tells the content
 * provider behind CallEventStore to reset its data, and then stores a data-type setting through
 * RefreshMeHelper.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;
import android.os.Build;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.Provider;

final class ResetDatabaseListener implements DialogInterface.OnClickListener {
	final SettingsActivity settingsActivity;
	
	ResetDatabaseListener(SettingsActivity activity) {
		settingsActivity = activity;
	}
	
	@Override public final void onClick(DialogInterface dialog, int which) {
		settingsActivity.deleteDatabase("call_history_app.db");
		
		CallEventStore store = CallEventStore.getInstance(settingsActivity);
		// ContentResolver.call exists only from Honeycomb on, so earlier releases send the reset
		// as an update carrying Provider.resetDbAction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			store.resolver.call(Provider.contactNumbersUri, "resetDB", null, null);
		} else {
			// older platforms reset the provider through an update
			store.resolver.update(Provider.contactNumbersUri, Provider.resetDbAction, null, null);
		}
		
		RefreshMeHelper.saveDataType(settingsActivity, "ACTION_DATA_TYPE_CONTACTS");
	}
}
