/*
 * Loads the call history for a contact or a bare number off the main thread, then fills the
 * dialog's history list. doInBackground fetches up to 100 events and builds service.numberCache.
 * onPostExecute runs on the main thread and passes the events and that map to
 * ContactHistoryAdapter. Both paths hide the progress view, and an empty or null result swaps the
 * list for the no-events view.
 */
package me.getrefresh.service;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.adapters.ContactHistoryAdapter;
import me.getrefresh.model.ContactNumber;

final class HistoryLoadTask extends AsyncTask {
    final BaseCallService service;

    HistoryLoadTask(BaseCallService service) {
        this.service = service;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        if (service.contact != null) {
            ArrayList contactEvents = service.contactStore.getEventsForContact(service.contact, 100);
            // With a contact, matchHandlers builds the number map from the contact's own numbers
            // and the fetched events.
            service.numberCache = RefreshMeHelper.matchHandlers(service, contactEvents, service.contact.numbers);
            Log.d(BaseCallService.TAG, "handleGetExtra number:" + service.number + " events:" + contactEvents.size());
            return contactEvents;
        }
        ArrayList numberEvents = service.contactStore.getEventsForNumber(service.number, 100);
        // Without a contact, the map holds one entry: the number itself, keyed by its label.
        service.numberCache = new HashMap();
        ContactNumber contactNumber = ContactNumber.fromNumber(service, service.number);
        service.numberCache.put(contactNumber.getLabel(service), contactNumber);
        Log.d(BaseCallService.TAG, "handleGetExtra number:" + service.number + " events:" + numberEvents.size());
        return numberEvents;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList events = (ArrayList) result;
        super.onPostExecute(events);
        service.items = events;
        service.listView = ((ListView) service.dialogLayout.findViewById(R.id.events_history));
        // The touch listener is attached before the branch, so touching the list cancels the
        // auto-hide whether or not events were found.
        service.listView.setOnTouchListener(new HistoryTouchListener(this));
        if ((service.items != null) && (service.items.size() > 0)) {
            service.adapter = new ContactHistoryAdapter(service, service.items, service.numberCache);
            service.adapter.linkMode = View.GONE;
            service.listView.setAdapter(service.adapter);
            service.dialogLayout.findViewById(R.id.progress).setVisibility(View.GONE);
            return;
        }
        Log.w(BaseCallService.TAG, "events were null or 0, hiding history");
        service.listView.setVisibility(View.GONE);
        service.dialogLayout.findViewById(R.id.no_events).setVisibility(View.VISIBLE);
        service.dialogLayout.findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
