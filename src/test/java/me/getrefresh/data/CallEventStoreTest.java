/*
 * Tests CallEventStore.insertEvents, which walks a newest-first list and stores events until it
 * meets one that is already stored. A stored event matches on number, type, timestamp and
 * duration. The call helper builds events whose number is also their key. The inserted helper
 * turns the returned events into "id:timestamp" pairs. The table is then read back in id order to
 * check exactly what was written.
 */
package me.getrefresh.data;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import me.getrefresh.Host;
import me.getrefresh.model.HistoryEvent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CallEventStoreTest {

    private static HistoryEvent call(String number, String type, long time, String duration) {
        HistoryEvent e = new HistoryEvent("");
        e.number = number;
        e.eventType = type;
        e.timestamp = time;
        e.duration = duration;
        e.numberKey = number;
        return e;
    }

    /**
     * The list is copied into an ArrayList because insertEvents takes a ListIterator. The returned
     * events come newest first, so the ids in the string count down.
     */
    private static String inserted(CallEventStore store, HistoryEvent... newestFirst) {
        ArrayList<HistoryEvent> added = store.insertEvents(new ArrayList<HistoryEvent>(Arrays.asList(newestFirst)).listIterator());
        StringBuilder out = new StringBuilder();
        for (HistoryEvent e : added) {
            out.append(out.length() > 0 ? " " : "").append(e.id).append(':').append(e.timestamp);
        }
        return out.toString();
    }

    /** Only the events before the first stored one go in, oldest first (ids), and come back newest first; a duplicate matches on all four fields. */
    @Test
    public void insertsOnlyNewerEventsOldestFirst() throws Exception {
        Host.begin();
        Application app = RuntimeEnvironment.getApplication();
        // The first query creates the database. Host.settle lets its background import finish, so
        // the store starts empty of app rows and ids start at 1.
        app.getContentResolver().query(Provider.eventsUri, null, null, null, null).close();
        Host.settle();
        CallEventStore store = CallEventStore.getInstance(app);

        HistoryEvent e1 = call("111", "call", 1000, "10");
        HistoryEvent e2 = call("222", "call", 2000, "20");
        // e1 gets id 1 and e2 gets id 2, because they are written oldest first.
        assertEquals("2:2000 1:1000", inserted(store, e2, e1));
        // e0 is older than the stored e2 and stays out, even though it was never stored.
        assertEquals("4:4000 3:3000", inserted(store, call("444", "sms", 4000, ""), call("333", "call", 3000, "30"),
                call("222", "call", 2000, "20"), call("000", "call", 500, "5")));
        // Events that differ from the stored e2 in one field each are all new.
        assertEquals("8:2000 7:2000 6:2000 5:2001", inserted(store, call("223", "call", 2000, "20"),
                call("222", "sms", 2000, "20"), call("222", "call", 2000, "21"), call("222", "call", 2001, "20"), e2));

        // Sorting by id gives write order, so the three batches appear one after another, each
        // oldest first.
        Cursor c = app.getContentResolver().query(Provider.eventsUri, new String[]{"id", "number", "duration"}, null, null, "id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(1)).append('/').append(c.getString(2)).append(' ');
        }
        c.close();
        // Worked: ids 5 to 8 are the 2001 variant, the "21" duration, the "sms" type and number
        // 223. So "222/20" appears for id 2 and again for ids 5 and 7, and the repeated e2 is
        // never written twice. The sms row keeps its empty duration as "".
        assertEquals("111/10 222/20 333/30 444/ 222/20 222/21 222/20 223/20 ", rows.toString());
    }
}
