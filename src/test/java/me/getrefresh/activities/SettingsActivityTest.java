/*
 * Robolectric tests for SettingsActivity's preference list: its switches and countdown choice, the
 * upgrade gates that send unpaid users to BillingActivity, Restore's storage request, and backing
 * up, clearing and restoring the notes database. setUp resets shared state, installs empty fake
 * providers and grants the app's permissions plus storage reading, so a test denies what it wants
 * to exercise. open builds the screen and settles it. rows reads each preference row as "title |
 * summary", and tap clicks a row by its title. paid marks a purchase the way the activity reads
 * it, and events dumps the event table's number and note columns.
 */
package me.getrefresh.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.getrefresh.DeviceProviders;
import me.getrefresh.Host;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.Provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, its gated switch, backup, restore and clear & sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Kept so a test can add phone data after setUp has installed the providers.
     */
    private DeviceProviders phone;

    @Before
    public void setUp() throws Exception {
        Host.begin();
        app = RuntimeEnvironment.getApplication();
        phone = DeviceProviders.install();
        shadowOf(app).grantPermissions(RefreshMeApp.PERMISSIONS);
        // Storage is granted by default, so Restore gets past its permission step unless a test
        // denies it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Lets pending work finish before rows are read, so the summaries are filled.
        Host.settle();
        return activity;
    }

    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Host.text joins each row's title and summary with " | ".
            rows.add(Host.text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the preference row whose title is given, as the user does. */
    private static void tap(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Matches the title with its separator, so a title that merely starts another row's
            // title cannot select the wrong row.
            if (rows.get(i).startsWith(title + " | ")) {
                // Passes a row view, the position and the adapter's id, as a real click does, so
                // the preference screen's click handler runs.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                Host.settle();
                return;
            }
        }
        fail("no row " + title + " in " + rows);
    }

    private SharedPreferences settings() {
        return RefreshMeHelper.getDefaultPreferences(app);
    }

    /** What the user has paid for, as the app last saw it from the store. */
    private void paid(String sku) {
        // commit writes synchronously, so the activity opened next already sees the purchase.
        RefreshMeHelper.getPreferences(app).edit().putBoolean(sku, true).commit();
    }

    private String events() {
        // Ordered by the id column so the dump is stable; each row becomes number=content;, and an
        // empty note yields "number=;".
        Cursor c = app.getContentResolver().query(Provider.eventsUri, new String[]{"number", "content"}, null, null, "id");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        c.close();
        return out.toString();
    }

    @Test
    public void settingsListSwitchesTimeoutAndVersion() {
        // Paying for ads removal lifts the note switch's gate, so both switches below can be
        // toggled.
        paid("me.getrefresh.remove_ads");
        SettingsActivity activity = open();
        assertEquals("[Call dialogs | Show the history of a caller during calls, "
                + "Note after calls | Ask for a note when a call ends, "
                + "Note dialog countdown | Close the note dialog after a call when left untouched: 5 seconds, "
                + "Back up | Send a copy of your notes to another app, "
                + "Restore | Load notes from a backup file, "
                + "Clear and sync | Erase all notes and read calls and messages from the phone again, "
                + "Version | 1.0]", rows(activity).toString());

        tap(activity, "Call dialogs");
        tap(activity, "Note after calls");
        // The default true in these reads means the asserts pass only if each tap stored false.
        assertFalse(settings().getBoolean("PREF_ACTIVE", true));
        assertFalse(settings().getBoolean("PREF_END_CALL_NOTE_ACTIVE", true));

        tap(activity, "Note dialog countdown");
        // Item 4 of the countdown list is stored as "-1" and shown as "No countdown" in the third
        // row's summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Host.settle();
        assertEquals("-1", settings().getString("PREF_ENDCALL_DIALOG_TIMEOUT", null));
        assertTrue(rows(activity).get(2).endsWith("untouched: No countdown"));
    }

    @Test
    public void unpaidUpgradesGateBackupRestoreAndNoteSwitch() {
        // Nothing is paid, so each of the three rows opens its upgrade dialog instead of acting.
        SettingsActivity activity = open();
        String[][] gates = {{"Back up", "Backup & Restore upgrade"}, {"Restore", "Backup & Restore upgrade"},
                {"Note after calls", "Ads Removal upgrade"}};
        for (String[] gate : gates) {
            tap(activity, gate[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(gate[1], shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // The second read is null, so accepting one dialog starts BillingActivity exactly
            // once.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
        // A gated tap never flips the stored switch, which stays at its default.
        assertTrue(settings().getBoolean("PREF_END_CALL_NOTE_ACTIVE", true));
    }

    @Test
    public void restoreAsksForStorageEachTimeUntilAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity activity = open();
        tap(activity, "Restore");
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Restore asks only for storage reading, not the app's whole list.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, first.requestedPermissions);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        tap(activity, "Restore");
        // A new request object shows that Restore asked again after the denial instead of giving
        // up.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(activity, "Restore");
        // With storage allowed, Restore moves on to the next gate, the unpaid backup upgrade.
        assertEquals("Backup & Restore upgrade", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The fragment's requests hold back no later request: the main screen still asks for its own.
        shadowOf(app).denyPermissions(RefreshMeApp.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen still uses its own request code, not one left over from the settings
        // screen.
        assertEquals(9192, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backupClearAndSyncThenRestore() throws Exception {
        paid("me.getrefresh.backup_restore");
        phone.addCall("020 7946 0018", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3_600_000L, 95);
        // The settle lets that import finish before the note is written.
        events(); // the first look makes the database, which then imports the call log
        Host.settle();
        ContentValues note = new ContentValues();
        note.put("content", "Bring the keys");
        // No selection, so every row gets the note; only the one imported call exists.
        app.getContentResolver().update(Provider.eventsUri, note, null, null);
        String noted = events();
        assertEquals("020 7946 0018=Bring the keys;", noted);
        SettingsActivity activity = open();

        // Back up: a copy of the database is shared through the FileProvider.
        tap(activity, "Back up");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri backup = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("me.getrefresh.fileprovider", backup.getAuthority());
        // The shared copy sits in the cache directory under the uri's last path segment, and the
        // provider maps that directory to "/cache/".
        File copy = new File(app.getCacheDir(), backup.getLastPathSegment());
        assertEquals("/cache/" + copy.getName(), backup.getPath());
        // The copy must match the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("call_history_app.db").toPath()), Files.readAllBytes(copy.toPath()));

        // Clear and sync: the notes are gone, the phone's calls are read again.
        tap(activity, "Clear and sync");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Clearing empties the notes, and the resync reads the phone's call again with an empty
        // note.
        assertEquals("020 7946 0018=;", events());

        // Restore the backup, picked through the system's file picker.
        tap(activity, "Restore");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is delivered to the activity as if the user had chosen the backup
        // file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        Host.settle();
        assertEquals("Data imported", ShadowToast.getTextOfLatestToast());
        assertEquals(noted, events());

        // The chooser's return deletes the shared copy.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        // The shared copy is deleted even though the result carries no data.
        assertFalse(copy.exists());

        // A file that is no database is refused and the database is kept.
        File junk = new File(app.getFilesDir(), "notes.txt");
        // Plain text, so the import cannot open it as a database.
        Files.write(junk.toPath(), "not a database".getBytes());
        tap(activity, "Restore");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        Host.settle();
        assertEquals("Selected file isn't a RefreshMe backup", ShadowToast.getTextOfLatestToast());
        // After the refusal the notes are unchanged from the earlier restore.
        assertEquals(noted, events());
    }
}
