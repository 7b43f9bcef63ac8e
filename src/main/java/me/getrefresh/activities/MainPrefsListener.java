/*
 * On the main screen, reacts to the data-updated flag turning true by starting a contacts update
 * task for the stored data type and then clearing the refresh data.
 */
package me.getrefresh.activities;

import android.content.SharedPreferences;

import me.getrefresh.RefreshMeHelper;

final class MainPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final MainActivity activity;

	MainPrefsListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("me.getrefresh.DATA_UPDATED".equals(key)) {
			if (prefs.getBoolean("me.getrefresh.DATA_UPDATED", false)) {
				// A missing data type runs the task with an empty action, which does no store work
				// but still redraws the pager.
				new ContactsUpdateTask(activity).execute(prefs.getString("ACTION_DATA_TYPE", ""));
				RefreshMeHelper.clearRefreshData(activity);
			}
		}
	}
}
