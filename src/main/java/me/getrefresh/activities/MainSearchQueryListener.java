/*
 * Live search for the main screen. From three characters on, each text change queries the
 * provider's streamed search URI for events whose content contains the text. The matches are
 * placed after the pager adapter's matching contacts and shown together. Shorter or null text
 * hides and clears the list.
 */
package me.getrefresh.activities;

import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.getrefresh.adapters.HistoryArrayAdapter;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.Provider;
import me.getrefresh.model.HistoryEvent;

final class MainSearchQueryListener implements SearchView.OnQueryTextListener {
	final MainActivity activity;

	MainSearchQueryListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// For example, "ab" hides the list while "abc" runs the query, on the UI thread, for every
		// keystroke.
		if (newText != null && newText.length() >= 3) {
			CallEventStore callEventStore = CallEventStore.getInstance(activity);
			// The text is bound as a LIKE argument wrapped in %, so it matches anywhere in
			// content, and % or _ typed by the user still act as wildcards.
			Cursor cursor = callEventStore.resolver
					.query(Provider.streamedSearchUri, Provider.eventColumns, "content LIKE ?", new String[] { "%" + newText + "%" }, null);

			List<HistoryEvent> events = callEventStore.readEvents(cursor);

			ArrayList<HistoryEvent> contacts = activity.pagerAdapter.filterContacts(newText);
			contacts.addAll(events);

			HistoryArrayAdapter historyArrayAdapter = new HistoryArrayAdapter(activity,contacts);

			activity.searchResultsList.setVisibility(View.VISIBLE);
			activity.searchResultsList.setAdapter(historyArrayAdapter);
		} else {
			activity.searchResultsList.setVisibility(View.GONE);
			activity.searchResultsList.setAdapter(null);
		}
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}
}
