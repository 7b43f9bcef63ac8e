/*
 * Handles the delete confirmation for one event. On the positive button it deletes the event from
 * the store by id and removes it from the pager's calls list. It then has the pager rebuild its
 * pages and records the events data type through RefreshMeHelper.
 */
package me.getrefresh.adapters;

import android.content.DialogInterface;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;

final class DeleteEventListener implements android.content.DialogInterface.OnClickListener {
    final CallEventStore dataStore;
    final HistoryEvent event;
    final ContactHistoryPagerAdapter pager;

    DeleteEventListener(ContactHistoryPagerAdapter adapter, CallEventStore store, HistoryEvent event) {
        this.pager = adapter;
        this.dataStore = store;
        this.event = event;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The negative button matches no case and does nothing.
            case DialogInterface.BUTTON_POSITIVE:
                // The store is updated first; removing the event from calls and notifying the
                // pager then refreshes both pages, since the notes page is rebuilt from calls.
                this.dataStore.deleteEvent(event.id);
                pager.calls.remove(event);
                pager.notifyDataSetChanged();
                RefreshMeHelper.saveDataType(this.pager.context, "ACTION_DATA_TYPE_EVENTS");
                break;
        }
    }
}
