/*
 * Robolectric tests for ContactHistoryAdapter rows and the note view's touch handling. The first
 * test builds one event per table case, renders each row fresh and checks the duration text, the
 * status icon's resource, whether the note shows as text or as an icon, and the tint of the
 * phone-type icon. The second checks that a note view with styled text but no selection does not
 * take a touch.
 */
package me.getrefresh.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import me.getrefresh.R;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.ui.LinkTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactHistoryAdapterTest {

    @Test
    public void durationTextStatusIconsAndNumberColour() {
        Context context = RuntimeEnvironment.getApplication();
        // type, in/out/missed, seconds, note; then the duration shown, the icon, and which of note
        // text and note icon show
        Object[][] cases = {
                {"call", "1", "3725", "", "01:02:05", R.drawable.main_time_received_call, "icon"},
                {"call", "2", "59", "Call back", "00:00:59", R.drawable.main_time_outgoing_call, "text"},
                {"call", "2", "0", "", "00:00:00", R.drawable.main_time_missed_outgoing_call, "icon"},
                {"call", "3", "360000", null, "100:00:00", R.drawable.main_time_missed_call, "icon"},
                {"sms", "1", "", "Hi", null, R.drawable.main_time_receive_message, "text"},
                {"sms", "2", "", "Bye", null, R.drawable.main_time_outgoing_message, "text"},
        };
        // Worked durations from the table: 3725 seconds is 1h 2m 5s, shown as 01:02:05; 360000
        // seconds is 100 hours, so the hours field grows past two digits; an outgoing call of 0
        // seconds gets the missed-outgoing icon.
        ArrayList<HistoryEvent> events = new ArrayList<HistoryEvent>();
        for (Object[] c : cases) {
            HistoryEvent event = new HistoryEvent("Bob");
            event.eventType = (String) c[0];
            event.description = (String) c[1];
            event.duration = (String) c[2];
            event.content = (String) c[3];
            // Only calls get a key present in the number map; texts use a key with no entry.
            event.numberKey = c[0].equals("call") ? "442079460123" : "unknown";
            events.add(event);
        }
        HashMap<String, ContactNumber> numbers = new HashMap<String, ContactNumber>();
        numbers.put("442079460123", new ContactNumber("020 7946 0123", 3, null));
        ContactHistoryAdapter adapter = new ContactHistoryAdapter(context, events, numbers);

        for (int i = 0; i < cases.length; i++) {
            // A null convertView makes each row inflate fresh, so no state carries over between
            // cases.
            View row = adapter.getView(i, null, null);
            TextView duration = (TextView) row.findViewById(R.id.tv_duration);
            // Texts hide the duration, which is read as null to match the table's null.
            assertEquals(cases[i][4], duration.getVisibility() == View.VISIBLE ? duration.getText().toString() : null);
            ImageView status = (ImageView) row.findViewById(R.id.iv_call_status);
            assertEquals(cases[i][5], shadowOf(status.getDrawable()).getCreatedFromResId());
            boolean text = row.findViewById(R.id.tv_content).getVisibility() == View.VISIBLE;
            boolean icon = row.findViewById(R.id.iv_note_indicator).getVisibility() == View.VISIBLE;
            // An empty or null note shows only the note icon; a non-empty note shows only its
            // text.
            assertEquals(cases[i][6], text && !icon ? "text" : icon && !text ? "icon" : "both or none");
            // The first four rows are calls whose key maps to a ContactNumber of type 3 and are
            // tinted PhoneType3; texts have no entry and fall back to PhoneType0.
            int colour = context.getResources().getColor(i < 4 ? R.color.PhoneType3 : R.color.PhoneType0);
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY),
                    ((ImageView) row.findViewById(R.id.iv_phoneTypeImage)).getColorFilter());
        }
    }

    /** A touch on note text that is styled but holds no selection is left to the list. */
    @Test
    public void touchOnStyledNoteTextIsNotTaken() {
        LinkTextView note = new LinkTextView(RuntimeEnvironment.getApplication());
        note.setText(new SpannedString("Call back"));
        // An up event at (1,1) with zero times; false means the view did not consume it.
        assertFalse(note.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
    }
}
