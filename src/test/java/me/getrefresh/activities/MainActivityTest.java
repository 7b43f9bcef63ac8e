/*
 * Robolectric tests that drive MainActivity through its first start, its three tabs, search, the
 * menu key and long-press delete on a fake phone. setUp seeds contacts, calls and texts through
 * phoneWithLog. The instance startSynced then grants what the activity asked for, resumes it and
 * runs the started service, so the app's store is filled before any assertion. Tab helpers switch
 * the pager, let Host.settle run pending work and read each row's text split on " | ", so
 * assertions compare plain string lists. The static helpers are package-private, so other tests in
 * this package can use them.
 */
package me.getrefresh.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.R;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.service.RefreshMeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Set by startSynced or by a test that builds its own activity; main always comes from this
     * controller's get(), so helpers and assertions act on the same instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Seeds the fake phone before the application is read; the returned DeviceProviders is dropped
     * because these tests reach the data only through the app's store.
     */
    @Before
    public void setUp() throws Exception {
        phoneWithLog();
        app = RuntimeEnvironment.getApplication();
    }

    /** A British phone with two contacts, three calls and two messages; statics of earlier tests cleared. */
    static DeviceProviders phoneWithLog() throws Exception {
        // Comes before any provider is installed, so the seeding below starts from the state
        // Host.begin sets up.
        Host.begin();
        // One instant is taken so every timestamp is an offset from it: calls 1 hour, 2 hours and
        // 1 day ago, texts 30 minutes and 2 days ago; the Recent order asserted later follows from
        // these offsets.
        long now = System.currentTimeMillis();
        // A British SIM lets national and international forms of one number meet: the first
        // contact is stored in international form but called from the national form, and the
        // second contact's text comes in international form without spaces.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        DeviceProviders phone = DeviceProviders.install();
        phone.addContact("Alice Archer", "+44 20 7946 0018", Phone.TYPE_MOBILE);
        phone.addContact("Bob Baker", "020 7946 0123", Phone.TYPE_WORK);
        phone.addCall("020 7946 0018", CallLog.Calls.INCOMING_TYPE, now - 3_600_000L, 95);
        phone.addCall("020 7946 0123", CallLog.Calls.OUTGOING_TYPE, now - 7_200_000L, 310);
        phone.addCall("07700 900461", CallLog.Calls.MISSED_TYPE, now - 86_400_000L, 0);
        phone.addSms("+442079460123", 1, now - 1_800_000L, "See you at ten");
        phone.addSms("07700 900999", 2, now - 172_800_000L, "Thanks!");
        return phone;
    }

    @Test
    public void firstStartAsksPermissionsImportsTheLogAndFillsThreeTabs() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry resolves to MainActivity before the activity
        // is driven.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        startSynced();
        // The request that stays last is the activity's own full request, in the order of
        // RefreshMeApp.PERMISSIONS.
        assertEquals(Arrays.asList(RefreshMeApp.PERMISSIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertEquals(View.VISIBLE, main.layoutView.getVisibility());
        // The pager opens on the middle tab, index 1, not on the first.
        assertEquals(1, main.tabPager.getCurrentItem());
        assertEquals("A-Z Recent Notes", main.pagerAdapter.getPageTitle(0) + " " + main.pagerAdapter.getPageTitle(1)
                + " " + main.pagerAdapter.getPageTitle(2));
        // The A-Z list interleaves section headers with rows; numbers with no contact fall under
        // "#", which sorts before the letters.
        assertEquals("[#, 07700 900461, 07700 900999, A, Alice Archer, B, Bob Baker]", rows(0).toString());
        // Ordered by each entry's newest event: the second contact's text (30 minutes) beats the
        // first contact's call (1 hour), then the missed call (1 day), then the unknown sender's
        // text (2 days).
        assertEquals("[Bob Baker, Alice Archer, 07700 900461, 07700 900999]", rows(1).toString());
        // No event has a note yet, so the Notes tab has no rows.
        assertEquals("[]", rows(2).toString());
        // Coming back to the screen runs no second first sync.
        controller.pause().resume();
        Host.settle();
        // peekNextStartedService leaves the queue untouched; null here means this resume started
        // no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // A note lands on Alice's call and new data is flagged, as after a call: the Notes tab lists it.
        CallEventStore store = CallEventStore.getInstance(app);
        // Looking up by the national form finds the imported call even though the contact is
        // stored in international form; its single event is taken.
        HistoryEvent alice = (HistoryEvent) store.getEventsForNumber("020 7946 0018", 0).get(0);
        store.setNote(alice.id, "Call back Monday");
        RefreshMeHelper.saveDataType(app, "ACTION_DATA_TYPE_EVENTS");
        // Lets the activity react to the flag before the Notes tab is read.
        Host.settle();
        assertEquals("[Alice Archer | Call back Monday]", rows(2).toString());
    }

    @Test
    public void asksAgainOnEachResumeWhilePermissionsAreMissing() throws Exception {
        // Built without startSynced and with nothing granted, so resuming triggers the permission
        // request.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // The request code MainActivity uses for its own request; SettingsActivityTest checks the
        // same code.
        assertEquals(9192, first.requestCode);
        // One denial per requested permission, matching the request's length as
        // onRequestPermissionsResult expects.
        int[] denied = new int[first.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied);

        // Asked again after the user said no: the app's reason comes first, then the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RefreshMeApp.PERMISSIONS[5], true);
        controller.pause().resume();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("RefreshMe requires permission"));
        // Only the positive button leads on to the second request checked below.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        ShadowActivity.PermissionsRequest second = shadowOf(main).getLastRequestedPermission();
        // A new request object, so the activity asked again rather than the first request being
        // read back.
        assertNotSame(first, second);
        // While permissions are missing, the main layout stays hidden and no service is started.
        assertEquals(View.INVISIBLE, main.layoutView.getVisibility());
        assertNull(shadowOf(app).peekNextStartedService());

        // All granted but drawing over other apps: its settings screen opens on each resume.
        shadowOf(app).grantPermissions(RefreshMeApp.PERMISSIONS);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // permission as granted.
        main.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, new int[RefreshMeApp.PERMISSIONS.length]);
        ShadowSettings.setCanDrawOverlays(false);
        controller.pause().resume();
        // With drawing over other apps off, resume opens the overlay settings screen for a result.
        ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        // The service still starts once permissions are granted, even while the overlay right is
        // missing.
        assertEquals(RefreshMeService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void searchShowsContactsThenCallsWithMatchingNotes() throws Exception {
        startSynced();
        CallEventStore store = CallEventStore.getInstance(app);
        HistoryEvent missed = (HistoryEvent) store.getEventsForNumber("07700 900461", 0).get(0);
        // The note contains "bak", so the missed call should match the query by its note alone.
        store.setNote(missed.id, "Ask about the bakery order");

        // Clicking the search action expands the SearchView; settle lets the expansion finish
        // before the view tree is searched.
        main.getWindow().getDecorView().findViewById(R.id.search).performClick();
        Host.settle();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setQuery("bak", false);
        assertEquals(View.VISIBLE, main.searchResultsList.getVisibility());
        // Contacts come first with an empty note part, then calls whose notes match: the second
        // contact matches by name, the missed number by its note.
        assertEquals("[Bob Baker | , 07700 900461 | Ask about the bakery order]", names(main.searchResultsList, true).toString());

        // Position 1 is the call row; clicking it opens ContactHistoryActivity with that event
        // serialized under "eventObject".
        main.searchResultsList.performItemClick(null, 1, 1);
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(missed.id, ((HistoryEvent) history.getSerializableExtra("eventObject")).id);

        search.setQuery("ba", false);
        // A two-letter query hides the list and drops its adapter, while the three-letter query
        // above showed results.
        assertEquals(View.GONE, main.searchResultsList.getVisibility());
        assertNull(main.searchResultsList.getAdapter());
    }

    @Test
    public void menuKeyOpensTheMenuAndEachItemStartsItsScreen() throws Exception {
        startSynced();
        Intent mail = pick(R.id.menu_feedback);
        // Feedback goes out as a mail intent, with the address read from the app's resources.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(SettingsActivity.class.getName(), pick(R.id.menu_settings).getComponent().getClassName());
        Intent share = pick(R.id.menu_share);
        // Share is wrapped in a chooser; the inner intent carries the share text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.dialog_share_msg_content), text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(BillingActivity.class.getName(), pick(R.id.menu_premium).getComponent().getClassName());

        // A phone with no mail app: a toast says so instead of a crash.
        shadowOf(app).checkActivities(true);
        // pick returns null because nothing was started.
        assertNull(pick(R.id.menu_feedback));
        assertEquals(app.getString(R.string.feedback_not_working), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressInAListDeletesAllOfTheContactsEvents() throws Exception {
        startSynced();
        longPressRecent("Bob Baker", DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps both of the second contact's events, its outgoing call and its text, found
        // under the national form.
        assertEquals(2, CallEventStore.getInstance(app).getEventsForNumber("020 7946 0123", 0).size());
        longPressRecent("Bob Baker", DialogInterface.BUTTON_POSITIVE);
        // Confirm removes the contact from Recent along with all of its events.
        assertEquals("[Alice Archer, 07700 900461, 07700 900999]", rows(1).toString());
    }

    /** Clears a static that outlives one test in the shared sandbox. */
    private void longPressRecent(String name, int button) {
        // rows(1) also shows tab 1, so the index in its name list matches the list position passed
        // to the listener.
        int position = rows(1).indexOf(name);
        ListView list = page(main.tabPager, 1);
        // Calls the listener directly with a null view, which skips touch timing and still reaches
        // the activity's handler.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete contact?", shadowOf(dialog).getTitle().toString());
        // The button argument chooses between cancelling and confirming the delete.
        dialog.getButton(button).performClick();
        Host.settle();
    }

    private void startSynced() throws Exception {
        controller = startSynced(app);
        main = controller.get();
    }

    /** The first start on a new phone: the user allows what the app asks for, then the first sync runs. */
    static ActivityController<MainActivity> startSynced(Application app) throws Exception {
        // setup runs create, start and resume, and the activity makes its first permission request
        // during resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.settle();
        // Nothing starts the service before permissions are granted.
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Grants exactly what the activity requested, so the tests do not depend on the contents
        // of that list.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // With overlays allowed, the following resume goes straight to the first sync instead of
        // the overlay settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The resume after the grant starts the service; runStartedServices then runs it, and the
        // settles around it let the activity reload from the filled store.
        controller.pause().resume();
        Host.settle();
        Host.runStartedServices();
        Host.settle();
        // Empties the started-activity queue, so later getNextStartedActivity calls in a test see
        // only what that test caused.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the system's permission screen, not asked for by the tests
        }
        return controller;
    }

    /** Presses the menu key and picks the item from the menu that opens; returns what it started. */
    private Intent pick(int itemId) {
        // Both key-down and key-up are sent, as a real key press delivers; the menu then opens in
        // a popup whose content holds a ListView of MenuItems.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Host.settle();
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every item whose id matches; if none does, nothing is clicked and the next
            // started activity, possibly null, is returned.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        Host.settle();
        // Returns null when the click started nothing, as with the feedback item when no mail app
        // exists.
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> rows(int tab) {
        // Only the Notes tab, index 2, is read with notes.
        return names(page(main.tabPager, tab), tab == 2);
    }

    /** Shows the tab and returns its list. */
    static ListView page(ViewPager pager, int tab) {
        // No smooth scroll, so the page switches at once; settle lets layout place the pages.
        pager.setCurrentItem(tab, false);
        Host.settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children too; the shown page is the one whose
            // left edge equals the pager's scroll offset.
            if (child instanceof ListView && child.getLeft() == pager.getScrollX()) {
                return (ListView) child;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** Each row's name, or with withNote its name and note (the date left out). */
    static List<String> names(ListView list, boolean withNote) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Host.text gives a row's fields joined by " | ": name, then date, then note when
            // present.
            String[] parts = Host.text(list.getAdapter().getView(i, null, list)).split(" \\| ");
            // Java's split drops trailing empty strings, so a row with an empty note yields two
            // parts; it is shown as "name | ".
            names.add(withNote ? parts[0] + " | " + (parts.length > 2 ? parts[2] : "") : parts[0]);
        }
        return names;
    }

    /**
     * Depth-first search that checks the view itself first and then its children in order; it
     * returns the first match, or null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

