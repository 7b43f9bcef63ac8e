package me.getrefresh.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import me.getrefresh.R;
import me.getrefresh.activities.ContactHistoryActivity;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.Provider;
import me.getrefresh.model.HistoryEvent;

/**
 * PagerAdapter for allowing the user to swipe through the contact sort tabs.
 */
public final class ContactPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Holds only the list built for the recent tab (page 1). filterContacts searches this list, so
	 * it stays empty until that page has been instantiated.
	 */
	private ArrayList contacts = new ArrayList();
	private Object primaryItem;
	Context context;
	/**
	 * Last primary page reported by setPrimaryItem. instantiateItem and onItemClick compare
	 * against it.
	 */
	public int position;
	private String blankNumber;

	public ContactPagerAdapter(Context context) {
		this.context = context;
		// The platform's label for an empty number. Rows whose sortName equals it open no history
		// screen.
		blankNumber = context.getString(android.R.string.emptyPhoneNumber);
	}

	/** {@inheritDoc} */
	@Override
	public final void setPrimaryItem(ViewGroup container, int position, Object primaryItem) {
		super.setPrimaryItem(container, position, primaryItem);
		this.position = position;
		this.primaryItem = primaryItem;
	}

	/** {@inheritDoc} */
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		CallEventStore db = CallEventStore.getInstance(context);
		BaseAdapter adapter = null;

		int fvidx = 0, fvtop = 0;
		// When the page being rebuilt is the current primary page, take the old ListView's scroll
		// offset. getItemPosition returns POSITION_NONE, so every notifyDataSetChanged recreates
		// the pages, and this keeps the visible list from jumping to the top.
		if (this.position == position && primaryItem != null && primaryItem instanceof ListView) {
			fvidx = ((ListView) primaryItem).getFirstVisiblePosition();
			View child = ((ListView) primaryItem).getChildAt(0);
			// getChildAt(0) is null when no rows are laid out, so the offset falls back to 0.
			fvtop = child == null ? 0 : child.getTop();
		}

		ListView listView = new ListView(container.getContext());

		// Pages 0 to 2 must agree with getCount and getPageTitle. Any other position leaves the
		// adapter null.
		switch (position) {
		case 0: // abc
			listView.setFastScrollEnabled(true);
			ArrayList contactList = db.getAllContacts(true);
			adapter = new HistoryAdapter(container.getContext(), contactList);
			break;
		case 1: // recent
			contacts = db.getAllContacts(false);
			adapter = new HistoryArrayAdapter(container.getContext(), contacts);
			break;
		case 2: // notes
			// list only events with notes
			Cursor cursor = db.resolver.query(Provider.streamedSearchUri, Provider.eventColumns,
					"content <> ? AND eventtype == ?", new String[] { "", "call" }, null);
			contactList = db.readEvents(cursor);
			adapter = new HistoryArrayAdapter(container.getContext(), contactList);
			break;
		}

		listView.setAdapter(adapter);
		// listen to click events (long clicks too)
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// set the sub-list view to its last scroll position
		listView.setSelectionFromTop(fvidx, fvtop);
		container.addView(listView);
		return listView;
	}

	/** {@inheritDoc} */
	@Override
	public final int getCount() {
		return 3;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// Each page is its ListView, so the view and the key object are the same instance.
		return view.equals(object);
	}

	/** The titles of the tabs. */
	@Override
	public final CharSequence getPageTitle(int position) {
		String title = "";
		switch (position) {
		case 0:
			title = context.getString(R.string.abc);
			break;
		case 1:
			title = context.getString(R.string.recent);
			break;
		case 2:
			title = context.getString(R.string.notes);
			break;
		}
		return title;
	}

	/** {@inheritDoc} */
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// goto ContactHistoryActivity
		HistoryEvent event = (HistoryEvent) parent.getAdapter().getItem(position);
		Intent i = new Intent(context, ContactHistoryActivity.class);
		i.putExtra("eventObject", event);
		// select notes tab if we are in the notes tab
		if (this.position == 2) {
			i.putExtra("selectedTab", 1);
		}
		// do not start ContactHistoryActivity for blank contacts (empty or
		// null)
		if (!blankNumber.equals(event.sortName)) {
			context.startActivity(i);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		HistoryEvent event = (HistoryEvent) parent.getAdapter().getItem(position);
		// delete all events for this contact
		CallEventStore db = CallEventStore.getInstance(context);
		DeleteContactListener dialogClickListener = new DeleteContactListener(this, db, event);

		// show the Are you sure dialog
		new AlertDialog.Builder(context).setCancelable(true).setTitle("Delete contact?").setMessage(
				"This will delete all Contact history from RefreshMe, if this is the "
						+ "most recent contact they might reappear if you still have it in your phone history.")
				.setIcon(android.R.drawable.ic_delete).setPositiveButton("Delete", dialogClickListener).setNegativeButton("Cancel",
						dialogClickListener).show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	/**
	 * Makes sure views are not recycled. This allows notifyDataSetChanged() to
	 * refresh all the views.
	 */
	@Override
	public final int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Filters the contacts arraylist and returns a filtered one.
	 * 
	 * @param constraint text to search for
	 * @return contact list filtered
	 */
	public final ArrayList filterContacts(String constraint) {
		ArrayList filteredArray = new ArrayList();
		for (HistoryEvent entry : (ArrayList<HistoryEvent>) contacts) {
			// perform case-insensitive search for the literal text
			if (entry.sortName.matches("(?iu)(.*)" + Pattern.quote(String.valueOf(constraint)) + "(.*)")) {
				filteredArray.add(entry);
			}
		}
		return filteredArray;
	}

}
