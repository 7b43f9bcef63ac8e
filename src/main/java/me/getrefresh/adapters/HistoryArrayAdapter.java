/*
 * Renders a list of history events as rows showing the contact's photo, sortName, the time
 * relative to now, a direction icon for the call or message, and the note text when there is one.
 * The same list is given to ArrayAdapter and kept in events, which getCount and getView read
 * directly. Each bind looks the contact up in CallEventStore by number to get the photo bytes,
 * falling back to a default avatar.
 */
package me.getrefresh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.R;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;

/**
 * Represents a rendering of the Contacts in the history list
 */
public final class HistoryArrayAdapter extends ArrayAdapter {

    /**
     * The list passed to the constructor, read by getCount and getView.
     */
    ArrayList events = null;
    Context context = null;
    int layoutId = R.layout.listrow_history;

    @Override
    public final int getCount() {
        return events.size();
    }

    @Override
    public final long getItemId(int position) {
        return (long)position;
    }

    public HistoryArrayAdapter(Context ctx, ArrayList history) {
        super(ctx, R.layout.listrow_history, history);
        context = ctx;
        events = history;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        HistoryViewHolder viewHolder;

        if (view == null) {
            // The context must be an Activity, since it is cast to one to get its inflater; any
            // other Context throws ClassCastException.
            final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);

            viewHolder = new HistoryViewHolder();
            viewHolder.photoView = (ImageView)view.findViewById(R.id.iv_user_photo);
            viewHolder.dateView = (TextView)view.findViewById(R.id.tv_contactedDate);
            viewHolder.nameView = (TextView)view.findViewById(R.id.tv_contactName);
            viewHolder.callIcon = (ImageView)view.findViewById(R.id.iv_callOrSMS);
            viewHolder.contentView = (TextView)view.findViewById(R.id.tv_content);
            view.setTag(viewHolder);

        } else {
            viewHolder = (HistoryViewHolder)view.getTag();
        }

        HistoryEvent event = (HistoryEvent)events.get(position);

        // Relative time at second resolution, switching to an absolute abbreviated date for events
        // more than a week old.
        viewHolder.dateView.setText(DateUtils.getRelativeDateTimeString(context, event.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL));

        viewHolder.nameView.setText(event.sortName);

        // description must be numeric, or parseInt throws NumberFormatException. Message code 1 is
        // received and 2 outgoing; call code 1 is received, 2 outgoing and 3 missed.
        int descriptionType = Integer.parseInt(event.description);

        if (event.eventType.equals(RefreshMeHelper.SMS_TYPE)) {
            if (descriptionType == 1) {
                viewHolder.callIcon.setImageResource(R.drawable.main_time_receive_message);
            } else if (descriptionType == 2) {
                viewHolder.callIcon.setImageResource(R.drawable.main_time_outgoing_message);
            }

        } else if (event.eventType.equals(RefreshMeHelper.CALL_TYPE)) {
            if (descriptionType == 1) {
                viewHolder.callIcon.setImageResource(R.drawable.main_time_received_call);
            } else if (descriptionType == 2) {
                // An outgoing call of zero seconds gets the missed-outgoing icon; duration must be
                // numeric here too.
                if (Integer.parseInt(event.duration) > 0) {
                    viewHolder.callIcon.setImageResource(R.drawable.main_time_outgoing_call);
                } else {
                    viewHolder.callIcon.setImageResource(R.drawable.main_time_missed_outgoing_call);
                }
            } else if (descriptionType == 3) {
                viewHolder.callIcon.setImageResource(R.drawable.main_time_missed_call);
            }
        }

        // TextUtils.isEmpty treats null and the empty string alike, so both hide the note line.
        if (!TextUtils.isEmpty(event.content)) {
            // has note show the view
            viewHolder.contentView.setVisibility(View.VISIBLE);
            viewHolder.contentView.setText(event.content);
        } else {
            // hide the view
            viewHolder.contentView.setVisibility(View.GONE);
        }

        // The contact is fetched and its photo decoded on every bind; a missing contact or an
        // empty photo shows the default avatar, and decodeStream returns null for bytes it cannot
        // decode, which leaves the photo view empty.
        ContactEntry contact = CallEventStore.getInstance(context).getContact(event.number);
        if (contact != null) {
            if (contact.photo != null && contact.photo.length > 0) {
                InputStream imageStream = new ByteArrayInputStream(contact.photo);
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                viewHolder.photoView.setImageBitmap(bitmap);
            } else {
                viewHolder.photoView.setImageResource(R.drawable.main_time_avatar);
            }
        } else {
            viewHolder.photoView.setImageResource(R.drawable.main_time_avatar);
        }

        return view;
    }
}
