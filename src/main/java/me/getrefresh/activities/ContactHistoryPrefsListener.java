/*
 * Refreshes the contact history screen when the shared data-updated flag becomes true; other keys,
 * and a change back to false, are ignored.
 */
package me.getrefresh.activities;

import android.content.SharedPreferences;
import android.util.Log;

final class ContactHistoryPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final ContactHistoryActivity activity;

	ContactHistoryPrefsListener(ContactHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Calling equals on the constant keeps a null key from throwing.
		if ("me.getrefresh.DATA_UPDATED".equals(key)) {
			if (prefs.getBoolean("me.getrefresh.DATA_UPDATED", false)) {
				Log.d(activity.tag, "updatesReceiver");
				activity.refreshContent();
			}
		}
	}
}
