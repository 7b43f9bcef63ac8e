/*
 * Renders one contact's call and SMS events as list rows: the time relative to now, a phone-type
 * icon tinted by colour, a status icon for the direction, and for calls the duration and any note
 * text. ArrayAdapter holds and indexes the event list, while the colour map and the public
 * linkMode field steer the drawing in getView. linkMode, a View visibility constant, turns on link
 * detection in the content text. On calls with no note it also sets the note indicator's
 * visibility.
 */
package me.getrefresh.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.R;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;

/**
 * Represents a rendering of the single call or sms log
 */
public final class ContactHistoryAdapter extends ArrayAdapter {

    /**
     * Maps an event's numberKey to its ContactNumber; it may be null, in which case every row uses
     * the default PhoneType0 colour.
     */
    HashMap phoneTypeColors = null;
    Context context = null;
    /**
     * Holds a View visibility value, because it is passed straight to setVisibility for the note
     * indicator; VISIBLE also enables Linkify on the content text.
     */
    public int linkMode = View.VISIBLE;
    int layoutId = R.layout.listrow_contact_history;

    public ContactHistoryAdapter(Context ctx, ArrayList history, HashMap phoneTypeColorsMap) {
        super(ctx, R.layout.listrow_contact_history, history);
        context = ctx;
        phoneTypeColors = phoneTypeColorsMap;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        ContactHistoryViewHolder viewHolder;

        // Inflating with attachToRoot false lets the ListView add the row itself; the child views
        // are found once and kept in the tag for recycled rows.
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutId, parent, false);

            viewHolder = new ContactHistoryViewHolder();
            viewHolder.phoneTypeIcon = (ImageView)view.findViewById(R.id.iv_phoneTypeImage);
            viewHolder.callStatusIcon = (ImageView)view.findViewById(R.id.iv_call_status);
            viewHolder.dateView = (TextView)view.findViewById(R.id.tv_call_date);
            viewHolder.durationView = (TextView)view.findViewById(R.id.tv_duration);
            viewHolder.contentView = (TextView)view.findViewById(R.id.tv_content);
            viewHolder.noteIndicator = (ImageView)view.findViewById(R.id.iv_note_indicator);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ContactHistoryViewHolder)view.getTag();
        }

        HistoryEvent event = (HistoryEvent)getItem(position);

        ContactNumber number;
        // Default colour, replaced only when the map is present and has an entry for this event's
        // numberKey.
        int color = context.getResources().getColor(R.color.PhoneType0);
        if (phoneTypeColors != null && (number = (ContactNumber)phoneTypeColors.get(event.numberKey)) != null) {
            color = number.getColor(context);
        }
        // tint the phone type icon by the number type
        viewHolder.phoneTypeIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Times are shown relative to now at second resolution; events older than a week switch to
        // an absolute date with abbreviated month and weekday names.
        viewHolder.dateView.setText(DateUtils.getRelativeDateTimeString(context, event.timestamp,
                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));

        // set the call duration
        if (event.eventType.equals(RefreshMeHelper.CALL_TYPE)) {

            // duration must be a decimal number of seconds, or parseInt throws
            // NumberFormatException and the row fails to bind. Example: 3725 gives sec 5, minutes
            // 125 / 60 = 2 and hours 1, shown as "01:02:05". Each part below 10 gets a leading
            // zero, and hours of 100 or more print with all their digits.
            int callTime = Integer.parseInt(event.duration);
            // calculate hours minutes and seconds
            int sec = callTime % 60;
            int minutes = (callTime % 3600) / 60;
            int hours = callTime / 3600;
            String secPadding = sec < 10 ? "0" : "";
            String minPadding = minutes < 10 ? "0" : "";
            String hourPadding = hours < 10 ? "0" : "";

            viewHolder.durationView.setText(hourPadding + hours + ":" + minPadding + minutes + ":" + secPadding + sec);

            viewHolder.durationView.setVisibility(View.VISIBLE);
        } else {
            // hide duration on non-calls
            viewHolder.durationView.setVisibility(View.GONE);
        }

        // show the content on each line
        viewHolder.contentView.setText(event.content);
        // setup the link mask so links are clickable
        if (this.linkMode == View.VISIBLE) {
            // Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses in
            // the text as link spans.
            Linkify.addLinks(viewHolder.contentView, Linkify.ALL);
            viewHolder.contentView.setMovementMethod(null);
        }

        // description is parsed as an integer code: for messages 1 means received and anything
        // else outgoing; for calls 1 is received, 2 outgoing and 3 missed. A non-numeric value
        // throws NumberFormatException.
        int descriptionType = Integer.parseInt(event.description);
        boolean messageReceived = descriptionType == 1;

        // Messages always show their text, because the note indicator is used only for calls.
        if (event.eventType.equals(RefreshMeHelper.SMS_TYPE)) {
            // hide the note icon and show the message text
            viewHolder.noteIndicator.setVisibility(View.GONE);
            viewHolder.contentView.setVisibility(View.VISIBLE);

            if (messageReceived) {
                viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_receive_message);
            } else {
                viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_outgoing_message);
            }

        } else if (event.eventType.equals(RefreshMeHelper.CALL_TYPE)) {

            if (descriptionType == 1) {
                viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_received_call);
            } else if (descriptionType == 2) {
                // An outgoing call of zero seconds gets the missed-outgoing icon.
                if (Integer.parseInt(event.duration) > 0) {
                    viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_outgoing_call);
                } else {
                    viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_missed_outgoing_call);
                }
            } else if (descriptionType == 3) {
                viewHolder.callStatusIcon.setImageResource(R.drawable.main_time_missed_call);
            }

            if (event.content != null && event.content.length() > 0) {
                // a note exists: show its text instead of the icon
                viewHolder.noteIndicator.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
            } else {
                // no note: the icon follows the link mode, the text is hidden
                viewHolder.noteIndicator.setVisibility(linkMode);
                viewHolder.contentView.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
