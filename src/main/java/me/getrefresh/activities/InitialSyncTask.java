/*
 * First-run sync for the main screen, spread over AsyncTask's three phases. A progress dialog is
 * shown first. In the background the task loads number contacts, marks the first sync as not done,
 * signals that syncing started and starts the refresh service. Afterwards the UI step redraws the
 * pager, selects the second tab, shows the layout, closes the dialog and only then registers the
 * preference listener.
 */
package me.getrefresh.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.service.RefreshMeService;

final class InitialSyncTask extends AsyncTask<Void, Void, Void> {
	final MainActivity activity;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute, both on the UI thread; AsyncTask runs
	 * the first before the second.
	 */
	private ProgressDialog progressDialog;

	InitialSyncTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Void doInBackground(Void[] params) {
		CallEventStore callEventStore = CallEventStore.getInstance(activity);
		callEventStore.populateNumberContacts();

		SharedPreferences prefs = RefreshMeHelper.getDefaultPreferences(activity);
		// commit writes synchronously, which does not block the UI here because this runs on the
		// worker thread.
		prefs.edit().putBoolean("FIRSTSYNC_DONE", false).commit();

		MainActivity.notifySyncStarted(activity);
		activity.startService(new Intent(activity, RefreshMeService.class));
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		activity.pagerAdapter.notifyDataSetChanged();
		activity.tabPager.setCurrentItem(1);
		activity.layoutView.setVisibility(View.VISIBLE);

		progressDialog.dismiss();

		activity.registerPreferenceListener();
		super.onPostExecute(result);
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.initMessage));
		super.onPreExecute();
	}
}
