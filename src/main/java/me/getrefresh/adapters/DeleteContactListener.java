package me.getrefresh.adapters;

import android.content.DialogInterface;

import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.RefreshMeHelper;

/**
 * Handles the button click events for the delete contact dialog.
 */
final class DeleteContactListener implements DialogInterface.OnClickListener {
	final CallEventStore db;
	final HistoryEvent contact;
	final ContactPagerAdapter owner;

	/**
	 * Creates a listener that deletes the given contact from the store.
	 */
	DeleteContactListener(ContactPagerAdapter owner, CallEventStore db, HistoryEvent contact) {
		this.owner = owner;
		this.db = db;
		this.contact = contact;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Any other button value passes through with no effect.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			db.deleteContact(contact.number);
			// Writing the data type to preferences lets screens that listen for preference changes
			// reload after the delete.
			RefreshMeHelper.saveDataType(owner.context, "ACTION_DATA_TYPE_EVENTS");
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// No button clicked. do nothing
			break;
		}
	}
}
