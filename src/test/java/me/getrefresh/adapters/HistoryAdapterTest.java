/*
 * Checks that the history adapter puts separator rows between the rows of an already sorted list
 * and gives the fast scroller its sections. Six events go in. Each row is read back from the text
 * view that its view type selects, and the labels and section positions are compared with fixed
 * lists.
 */
package me.getrefresh.adapters;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.getrefresh.Host;
import me.getrefresh.R;
import me.getrefresh.model.HistoryEvent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {

    @Test
    public void lettersSectionNamesNumbersAndHiddenNumbers() throws Exception {
        // Host.begin runs before the application context is read, as every test in this suite
        // does.
        Host.begin();
        Context context = RuntimeEnvironment.getApplication();
        String hidden = context.getString(android.R.string.emptyPhoneNumber);
        // In the order of the A-Z list: rows with no contact name first, then names A to Z.
        ArrayList<HistoryEvent> contacts = new ArrayList<HistoryEvent>();
        // Two digit strings, the system's text for a hidden number, and three names. Each string
        // is also the event's number, so every row shows a known label.
        for (String name : new String[]{"07700 900461", "2079460018", hidden, "anna", "Bob", "bert"}) {
            HistoryEvent event = new HistoryEvent(name);
            event.number = name;
            event.eventType = "call";
            event.description = "1";
            event.duration = "5";
            contacts.add(event);
        }
        HistoryAdapter adapter = new HistoryAdapter(context, contacts);

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 1 is a separator row with its label in textSeparator. Any other type is an
            // event row, read from tv_contactName.
            String label = ((TextView) adapter.getView(i, null, null).findViewById(
                    adapter.getItemViewType(i) == 1 ? R.id.textSeparator : R.id.tv_contactName)).getText().toString();
            // Separator labels get a leading "=" so that the expected list can tell them apart
            // from event labels.
            rows.add((adapter.getItemViewType(i) == 1 ? "=" : "") + label);
        }
        // Worked: both digit rows share "#". The hidden-number row gets a separator of its own
        // uppercased first letter. "Bob" and "bert" share "B", so grouping ignores case. Six
        // events give ten rows.
        assertEquals(Arrays.asList("=#", "07700 900461", "2079460018", "=" + hidden.substring(0, 1).toUpperCase(), hidden,
                "=A", "anna", "=B", "Bob", "bert"), rows);

        // The fast scroller: '#' is the top, a letter is its separator row.
        List<Object> sections = Arrays.asList(adapter.getSections());
        // 27 sections, so the section array has a fixed size and does not depend on which letters
        // occur.
        assertEquals(27, sections.size());
        assertEquals(0, adapter.getPositionForSection(sections.indexOf("#")));
        // Index 7 is the "=B" row: 0 "=#", 1 and 2 the numbers, 3 and 4 the hidden separator and
        // row, 5 "=A", 6 "anna", 7 "=B".
        assertEquals(7, adapter.getPositionForSection(sections.indexOf("B")));
    }
}
