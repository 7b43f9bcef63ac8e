/*
 * Checks, under Robolectric, how RefreshMeHelper reduces phone numbers to comparison keys and how
 * matchHandlers pairs history events with a contact's numbers through those keys. setUp gives the
 * emulated phone a UK SIM, and both tests depend on it: national-format numbers such as "020 7946
 * 0018" are expected to share a key with their "+44" form only when read as UK numbers.
 */
package me.getrefresh;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshMeHelperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // "gb" is the region for input without a country code; the expected keys drop both the
        // "+44" and the UK trunk zero.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
    }

    /** One number written two ways gives one key; text that is no number is stripped, or kept whole if nothing is left; no number gives none. */
    @Test
    public void numberKeys() {
        assertEquals("2079460018", RefreshMeHelper.normalizePhoneNumber(app, "+44 20 7946 0018"));
        assertEquals("2079460018", RefreshMeHelper.normalizePhoneNumber(app, "020 7946 0018"));
        assertEquals("12", RefreshMeHelper.normalizePhoneNumber(app, "12-ab"));
        // Worked example: "+1-ab-*9#" loses its dashes and letters but keeps the plus, digits,
        // star and hash, giving "+1*9#".
        assertEquals("+1*9#", RefreshMeHelper.normalizePhoneNumber(app, "+1-ab-*9#"));
        assertEquals("abc", RefreshMeHelper.normalizePhoneNumber(app, "abc"));
        assertNull(RefreshMeHelper.normalizePhoneNumber(app, null));
    }

    /** Each event key maps to the first number whose key matches; keys without a number get no entry. */
    @Test
    public void matchHandlersMapsKeysToTheFirstMatchingNumber() {
        ArrayList<HistoryEvent> events = new ArrayList<HistoryEvent>();
        for (String key : new String[]{"2079460018", "7700900461", "2079460018", "2079460123"}) {
            HistoryEvent event = new HistoryEvent("");
            // Only numberKey is set. The keys repeat one value and include one that no contact
            // number has.
            event.numberKey = key;
            events.add(event);
        }
        ContactNumber mobile = new ContactNumber("+44 20 7946 0018", 2, "Mobile");
        ContactNumber work = new ContactNumber("020 7946 0123", 3, "Work");
        // Mobile and Home both key to "2079460018". Mobile comes first in the list, so the map
        // holds Mobile, and the repeated event key still gives a single entry.
        HashMap map = RefreshMeHelper.matchHandlers(app, events, new ArrayList<ContactNumber>(Arrays.asList(
                mobile, new ContactNumber("020 7946 0018", 1, "Home"), work)));
        assertEquals(2, map.size());
        assertSame(mobile, map.get("2079460018"));
        assertSame(work, map.get("2079460123"));
    }
}
