/*
 * Opens the contact history screen for a tapped list row, passing the row's event in the
 * "eventObject" extra.
 */
package me.getrefresh.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import me.getrefresh.model.HistoryEvent;

final class ContactItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity activity;
	/**
	 * The platform's label for an empty phone number, read once at construction.
	 */
	private String emptyNumber;

	ContactItemClickListener(MainActivity activity) {
		this.activity = activity;

		emptyNumber = activity.getString(android.R.string.emptyPhoneNumber);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HistoryEvent historyEvent = (HistoryEvent) parent.getAdapter().getItem(position);

		Intent startCallHistory = new Intent(activity, ContactHistoryActivity.class);
		startCallHistory.putExtra("eventObject", historyEvent);

		// A row whose sort name equals that label has no number, so the tap does nothing; the
		// intent is built but not started.
		if (!emptyNumber.equals(historyEvent.sortName)) {
			activity.startActivity(startCallHistory);
		}
	}
}
