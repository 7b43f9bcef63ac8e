/*
 * Runs after a data-change notice. For the contacts data type it calls populateNumberContacts on
 * the store and clears the call log reader's contact cache, both off the UI thread. Then, on the
 * UI thread, it tells the main pager adapter to redraw.
 */
package me.getrefresh.activities;

import android.os.AsyncTask;
import android.util.Log;

import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.CallLogReader;

final class ContactsUpdateTask extends AsyncTask<String, Void, Void> {

	final MainActivity activity;

	ContactsUpdateTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Void doInBackground(String[] params) {
		CallEventStore callEventStore = CallEventStore.getInstance(activity);
		// Only the first parameter is read; any other action does no work in the background but
		// still triggers the redraw.
		String action = params[0];
		if (action.equals("ACTION_DATA_TYPE_CONTACTS")) {
			callEventStore.populateNumberContacts();
			CallLogReader.clearContactCache();
			Log.d(MainActivity.TAG, "Contacts Updated");
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		activity.pagerAdapter.notifyDataSetChanged();
		super.onPostExecute(result);
	}
}
