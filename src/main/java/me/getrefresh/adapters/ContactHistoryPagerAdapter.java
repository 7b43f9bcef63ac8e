/*
 * Backs a two-page pager for one contact: page 0 lists all of the contact's events and page 1 only
 * the calls that carry a note. Each page is a ListView with a ContactHistoryAdapter, and both are
 * built from the public calls and numbers fields, which must be filled before pages are created. A
 * tap on a message opens the system messaging screen for that number. A tap on a call opens a
 * NoteEditDialog for its note, and a long press asks to delete the event through a
 * DeleteEventListener. Because getItemPosition always answers POSITION_NONE, every
 * notifyDataSetChanged makes the pager rebuild its pages, which is how edits and deletions reach
 * both lists.
 */
package me.getrefresh.adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.R;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.ui.NoteDialog;

public class ContactHistoryPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final static String TAG = ContactHistoryPagerAdapter.class.getSimpleName();

    Context context = null;
    /**
     * All events shown on page 0 and the source of the notes page; DeleteEventListener removes
     * entries from it directly.
     */
    public ArrayList calls = null;
    /**
     * Rebuilt by collectNotes each time page 1 is created.
     */
    private ArrayList notes = null;
    public ContactEntry contact = null;
    /**
     * Passed to each row adapter as its phone-type colour map, keyed by numberKey.
     */
    public HashMap numbers = null;

    public ContactHistoryPagerAdapter(Context ctx) {
        context = ctx;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Each page is a plain ListView created here, and this adapter handles its clicks and long
        // clicks.
        ListView listView = new ListView(container.getContext());
        ContactHistoryAdapter adapter = null;
        switch (position) {
            case 0:
                adapter = new ContactHistoryAdapter(container.getContext(), this.calls, this.numbers);
                break;
            case 1:
                // collect the calls that carry a note
                collectNotes(calls);

                adapter = new ContactHistoryAdapter(container.getContext(), this.notes, this.numbers);
                break;
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        container.addView(listView);
        // The ListView itself is the page key, which is why isViewFromObject can match it by
        // equality.
        return listView;
    }

    @Override
    public int getCount() {
        // two tabs on contact
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String name = "";
        switch (position) {
            case 0:
                name = context.getString(R.string.recent);
                break;
            case 1:
                name = context.getString(R.string.notes);
                break;
        }

        return name;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view must be removed here because instantiateItem added it to the container.
        container.removeView((View)object);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent smsIntent;

        HistoryEvent event = (HistoryEvent)parent.getAdapter().getItem(position);

        Log.d(TAG, "Event Details, number:" + event.number + " type:" + event.eventType + " desc(in/out/miss):" + event.description + " content:" + event.content);

        if (event.eventType.equals(RefreshMeHelper.SMS_TYPE)) {

            // SDK_INT above 18, meaning API 19 and later, uses a SENDTO intent with an sms: URI;
            // older releases use a VIEW intent with the messaging MIME type and the number in an
            // address extra.
            if (Build.VERSION.SDK_INT > 18) {
                smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + event.number));
            } else {
                smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", event.number);
                smsIntent.putExtra("sms_body", "");
            }

            try {
                // NEW_TASK lets startActivity work from a Context that is not an Activity, and
                // NO_HISTORY keeps the messaging screen out of the back stack once the user leaves
                // it.
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(smsIntent);
                AnalyticsTracker.getInstance().sendEvent("ContactHistoryAction", "Message", "");
            } catch (ActivityNotFoundException ae) {
                Toast.makeText(context, R.string.noServiceFound, Toast.LENGTH_LONG).show();
            }
            // The screen name is set whether or not an activity was found.
            AnalyticsTracker.getInstance().setScreenName("Dialog_ViewSMS");

        } else if (event.eventType.equals(RefreshMeHelper.CALL_TYPE)) {
            // call up the edit dialog
            NoteDialog noteDialog = new NoteEditDialog(this, this.context, event, this.contact, event, parent);

            // The relative time is stored as the dialog's header text and also shown in its title
            // extra view.
            CharSequence timeLabel = noteDialog.headerText = DateUtils.getRelativeDateTimeString(this.context, event.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_ALL);

            noteDialog.titleExtra.setText(timeLabel);
            noteDialog.show();
            AnalyticsTracker.getInstance().setScreenName("Dialog_ContactCallNote");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

        HistoryEvent event = (HistoryEvent)parent.getAdapter().getItem(position);

        CallEventStore dataStore = CallEventStore.getInstance(context);
        // One listener serves both buttons and acts only on the positive one.
        DeleteEventListener listener = new DeleteEventListener(this, dataStore, event);

        new AlertDialog.Builder(context).setCancelable(true).setTitle("Delete event?")
                .setMessage("This will delete the Event from CallNotes, if this is the most recent event it might reappear if you still have it in your phone history.")
                .setIcon(android.R.drawable.ic_delete).setPositiveButton("Delete", listener).setNegativeButton("Cancel", listener).show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no page survives a data change, so
        // notifyDataSetChanged destroys and re-creates both pages, recomputing the notes list from
        // calls.
        return POSITION_NONE;
    }

    /**
     * Keeps, in their order, the call events with non-empty content, matching the type while
     * ignoring case. An empty calls list gives an empty notes page, and a null one throws.
     */
    private void collectNotes(ArrayList items) {
        notes = new ArrayList();

        for (HistoryEvent event : (ArrayList<HistoryEvent>)items) {
            if (!TextUtils.isEmpty(event.content) && event.eventType.equalsIgnoreCase(RefreshMeHelper.CALL_TYPE))
                notes.add(event);
        }

    }
}
