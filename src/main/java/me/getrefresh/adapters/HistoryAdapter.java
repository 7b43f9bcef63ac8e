/*
 * Shows the contact history as one row per event, split into sections by the first character of
 * each event's sortName. A header row is added whenever that character changes, and digits are
 * grouped under '#'. The constructor turns the input, which must already be sorted by sortName,
 * into a flat row list and records the row positions of the headers. getItemViewType uses those
 * positions to choose between a header row and an event row. The SectionIndexer methods map the
 * '#' and A–Z index to the first matching row, and getSections must run before
 * getPositionForSection because it fills the array that method reads.
 */
package me.getrefresh.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.R;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;

/**
 * Represents a rendering of the Contacts in the history list
 */
public final class HistoryAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Filled by getSections with the 27 single-character labels '#' and 'A' to 'Z'; null until
     * then.
     */
    String[] sections;

    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private ArrayList items = new ArrayList();
    Context context = null;
    /**
     * Row indexes of the header rows; they must agree with the final row list, which buildRows
     * ensures by growing items and its own list by one element at every step.
     */
    private TreeSet separatorPositions = new TreeSet();
    private LayoutInflater inflater;

    @Override
    public final Object getItem(int position) {
        return this.eventAt(position);
    }

    public HistoryAdapter(Context context, ArrayList contacts) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList();
        // buildRows fills the field list and the header positions as it goes, then its return
        // value replaces the field; both lists have equal length, so the recorded positions stay
        // valid.
        items = buildRows(contacts);
    }

    private ArrayList buildRows(ArrayList entries) {
        // build this list from alpha sorted input array
        ArrayList listOfRows = new ArrayList();

        String previous = null;

        for (int x = 0; x < entries.size(); x++) {
            HistoryEvent currentHistoryEvent = (HistoryEvent)entries.get(x);
            String prefix = "";

            // sortName must be non-empty, or charAt(0) throws. A leading digit gives the prefix
            // '#'; any other first character is lowercased, so 'anna' and 'Adam' share a section.
            char firstLetter = currentHistoryEvent.sortName.charAt(0);
            boolean isInteger = firstLetter >= '0' && firstLetter <= '9';
            if (isInteger) {
                prefix = "#";
            } else {
                prefix = currentHistoryEvent.sortName.substring(0, 1).toLowerCase();
            }

            // equalsIgnoreCase with a null previous is false, so the first event always opens a
            // section. Example: sorted names '42', 'Adam', 'anna', 'Bob' give rows #, 42, A, Adam,
            // anna, B, Bob, with headers at positions 0, 2 and 5.
            if (!prefix.equalsIgnoreCase(previous)) {
                HistoryEvent separator = new HistoryEvent(prefix.toUpperCase());
                listOfRows.add(separator);

                // The event is added here only to keep items as long as listOfRows, so its size
                // minus one is the header's row index.
                items.add(currentHistoryEvent);
                int separatorPosition = items.size() - 1;
                separatorPositions.add(separatorPosition);

                this.notifyDataSetChanged();

                previous = prefix;
            }

            listOfRows.add(currentHistoryEvent);
            items.add(currentHistoryEvent);

            this.notifyDataSetChanged();
        }

        return listOfRows;
    }

    // view type 1 is a letter separator row, 0 a contact row
    @Override
    public final int getItemViewType(int position) {
        return separatorPositions.contains(position) ? 1 : 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    private HistoryEvent eventAt(int position) {
        return (HistoryEvent)items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        ContactRowHolder holder = null;
        int type = this.getItemViewType(position);

        // Only the layout for this row's view type is inflated, and the list recycles views within
        // a type, so a holder always matches its layout; header rows fill only labelView.
        if (view == null) {
            holder = new ContactRowHolder();

            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.listrow_history, null);
                    holder.labelView = (TextView)view.findViewById(R.id.tv_contactName);
                    holder.iconView = (ImageView)view.findViewById(R.id.iv_user_photo);
                    holder.numberView = (TextView)view.findViewById(R.id.tv_contactedDate);
                    holder.colorView = (ImageView)view.findViewById(R.id.iv_callOrSMS);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.listrow_line_seperator, null);
                    holder.labelView = (TextView)view.findViewById(R.id.textSeparator);
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (ContactRowHolder)view.getTag();
        }

        // Header rows also take their label from sortName here; every other field is set only for
        // event rows.
        HistoryEvent event = (HistoryEvent)items.get(position);

        holder.labelView.setText(event.sortName);

        if (type == 0) {
            // The contact is looked up by number on every bind and its photo bytes are decoded
            // each time; decodeStream returns null for bytes it cannot decode, which leaves the
            // image view empty.
            ContactEntry contact = CallEventStore.getInstance(this.context).getContact(((HistoryEvent)items.get(position)).number);
            if (contact != null) {
                if (contact.photo != null && contact.photo.length > 0) {
                    Log.d("callhistory", "Image byte length:" + contact.photo.length);
                    InputStream imageStream = new ByteArrayInputStream(contact.photo);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    holder.iconView.setImageBitmap(bitmap);
                } else {
                    holder.iconView.setImageResource(R.drawable.main_time_avatar);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.main_time_avatar);
            }

            holder.numberView.setText(DateUtils.getRelativeDateTimeString(context, event.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_ALL));

            // description, and for outgoing calls duration, must be numeric strings, or parseInt
            // throws. Message codes 1 and 2 are received and outgoing; call codes 1, 2 and 3 are
            // received, outgoing and missed, and an outgoing call of zero seconds gets the
            // missed-outgoing icon.
            int descriptionType = Integer.parseInt(event.description);

            if (event.eventType.equals(RefreshMeHelper.SMS_TYPE)) {
                if (descriptionType == 1) {
                    holder.colorView.setImageResource(R.drawable.main_time_receive_message);
                } else if (descriptionType == 2) {
                    holder.colorView.setImageResource(R.drawable.main_time_outgoing_message);
                }

            } else if (event.eventType.equals(RefreshMeHelper.CALL_TYPE)) {
                if (descriptionType == 1) {
                    holder.colorView.setImageResource(R.drawable.main_time_received_call);
                } else if (descriptionType == 2) {
                    if (Integer.parseInt(event.duration) > 0) {
                        holder.colorView.setImageResource(R.drawable.main_time_outgoing_call);
                    } else {
                        holder.colorView.setImageResource(R.drawable.main_time_missed_outgoing_call);
                    }
                } else if (descriptionType == 3) {
                    holder.colorView.setImageResource(R.drawable.main_time_missed_call);
                }
            }
        }

        return view;
    }

    @Override
    public final int getPositionForSection(int sectionIndex) {
        // Section 0 ('#') always maps to row 0.
        if (sectionIndex == 0) {
            return 0;
        } else {
            for (int i = 0; i < this.getCount(); i++) {
                HistoryEvent h = this.eventAt(i);
                // Scans every row, headers included, for the first whose sortName starts with the
                // section's letter in either case. Example: if no name starts with C, section 3
                // ('C') recurses to D, E and so on, and past 'Z' it returns getCount().
                if (h.sortName.substring(0, 1).toUpperCase().equalsIgnoreCase(sections[sectionIndex])) {
                    return i;
                }
            }
            // With no match the next section's position is given, or the end after the last one.
            return sectionIndex + 1 < sections.length ? getPositionForSection(sectionIndex + 1) : getCount();
        }
    }

    @Override
    public final int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public final Object[] getSections() {
        // Rebuilt on every call from alphabet: index 0 is '#', and 1 to 26 are 'A' to 'Z'.
        sections = new String[alphabet.length()];
        for (int i = 0; i < alphabet.length(); i++) {
            sections[i] = String.valueOf(alphabet.charAt(i));
        }
        return sections;
    }
}
