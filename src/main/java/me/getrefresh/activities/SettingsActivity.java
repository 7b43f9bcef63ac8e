/*
 * Settings screen that hosts the settings fragment and handles backup, restore, and clear-and-sync
 * of the app database. Export copies the live database to a cache file and shares it through a
 * FileProvider URI granted to each app that can receive it; the copy is deleted when the chooser
 * returns with code 100. Import lets the user pick a file (code 101), copies it to a temp file,
 * checks that it opens as SQLite, replaces the live database and asks the provider for a full
 * sync. While resumed, it also logs string preference changes to analytics.
 */
package me.getrefresh.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.List;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.data.Provider;

public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Log tag, the full name of the runtime class.
	 */
	private final String tag = getClass().getName();

	/**
	 * SimpleDateFormat is not thread-safe, so this shared static instance must be used from only
	 * one thread at a time.
	 */
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");

	/**
	 * The latest exported copy and its content URI, kept from shareBackup until onActivityResult
	 * so the copy can be deleted and its read grant revoked.
	 */
	private File backupFile;
	private Uri backupUri;

	// Asks for confirmation before clearing all notes and resyncing from the device.
	static boolean showClearAndSyncDialog(SettingsActivity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Clear and Sync");
		alert.setMessage("This will erase all Notes from RefreshMe and sync messages and call history from device. It is recommended to make a backup before. Continue?");
		alert.setPositiveButton("Yes", new ResetDatabaseListener(activity));
		alert.setNegativeButton("No", new CancelClearAndSyncListener(activity));
		alert.show();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replacing android.R.id.content puts the fragment in place of the whole content view, so
		// no layout is set.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

	}

	@Override
	protected void onResume() {
		super.onResume();

		RefreshMeHelper.getDefaultPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Register the listener whenever a key changes
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so changes made while paused are not logged.
		RefreshMeHelper.getDefaultPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// getString throws ClassCastException for non-string values such as booleans, and the
			// empty catch then skips them, so only string settings reach analytics.
			String value = sharedPreferences.getString(key, "");
			Log.v(tag, "Setting changed " + key + " new value:" + value);
			AnalyticsTracker.getInstance().sendEvent("SettingsChanged", key + " " + value, "");
		} catch (Exception ex) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 is the backup chooser from shareBackup; whatever the result, the read grant is
		// revoked and the temp copy is deleted.
		if (requestCode == 100) {
			if (backupUri != null) {
				revokeUriPermission(backupUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			if (backupFile != null && backupFile.exists()) {
				backupFile.delete();
			}
		}
		// Code 101 is the picker from pickBackupFile; a cancelled pick or missing data changes
		// nothing.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri chosenFileUri = data.getData();
				Log.d(tag, "read uri:" + chosenFileUri);
				File tempFile = null;
				try {
					// The picked content is first copied into the cache dir, so it is opened and
					// checked as a local file.
					tempFile = File.createTempFile("temp_db", ".sqlite", getCacheDir());

					// file: URIs are copied by path. Other schemes go through the content
					// resolver, whose stream is cast to FileInputStream because copyStream needs
					// its channel; a stream of another type throws ClassCastException and ends up
					// as an import failure below.
					if (chosenFileUri.getScheme().equals("file")) {
						copyFile(new File(chosenFileUri.getPath()), tempFile);
					} else {
						copyStream((FileInputStream) getContentResolver().openInputStream(chosenFileUri), new FileOutputStream(tempFile));
					}

					if (restoreDatabase(tempFile)) {
						Toast.makeText(this, "Data imported", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(this, "Data failed to import data.", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} finally {
					// The temp copy is removed on success and failure alike.
					if (tempFile != null)
						tempFile.delete();
				}
			}
		}
	}

	/**
	 * Exports the database through a share intent. mimeType sets the intent type; prefix and
	 * suffix name the temp file, e.g. "backup" and ".db" give a name like backup1234.db in the
	 * cache dir.
	 */
	protected final void shareBackup(String mimeType, String prefix, String suffix) {
		try {
			backupFile = File.createTempFile(prefix, suffix, getCacheDir());
			// The authority must match the app's declared FileProvider, and the cache dir must be
			// among its paths, or getUriForFile throws IllegalArgumentException.
			backupUri = FileProvider.getUriForFile(this, "me.getrefresh.fileprovider", backupFile);

			File currentDB = getDatabasePath("call_history_app.db");
			copyFile(currentDB, backupFile);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, backupUri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType(mimeType);

			final PackageManager packageManager = getPackageManager();
			// Besides the flag on the intent, each app that can take the send gets read and write
			// grants directly.
			List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, backupUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			// Code 100 routes the chooser's return to the cleanup in onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "Send Backup file:"), 100);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to create backup file", Toast.LENGTH_SHORT).show();
			Log.e(tag, e.toString(), e);
		}
	}

	/**
	 * Both streams are closed by copyStream, or the input here when the output fails to open.
	 */
	private static void copyFile(File source, File dest) throws IOException {
		FileInputStream inputStream = new FileInputStream(source);
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(dest);
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}

		copyStream(inputStream, outputStream);
	}

	/**
	 * Copies the whole input with one transferTo from offset 0, then closes both streams, also
	 * when the copy fails.
	 */
	private static void copyStream(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {

		try {
			FileChannel inChannel = inputStream.getChannel();
			FileChannel outChannel = outputStream.getChannel();
			// Reading starts at byte 0 of the source; writing starts at the output channel's
			// position, which is 0 for a newly opened FileOutputStream.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}

	/**
	 * Replaces the live database with restoreDb after a format check. It returns false, after a
	 * toast, when the file isn't SQLite; IO errors from the copy go to the caller.
	 */
	private boolean restoreDatabase(File restoreDb) throws IOException {

		try {// check that database has right format.
			// Opening alone reads nothing; reading the version proves the SQLite format. The tables
			// are not checked.
			SQLiteDatabase check = SQLiteDatabase.openDatabase(restoreDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				check.getVersion();
			} finally {
				check.close();
			}
		} catch (SQLiteException e) {
			Toast.makeText(this, "Selected file isn't a RefreshMe backup", Toast.LENGTH_SHORT).show();
			return false;
		}

		// The path is taken before deleteDatabase, which removes the file with its journal files,
		// so the copy lands at the same place.
		File currentDb = getDatabasePath("call_history_app.db");
		deleteDatabase("call_history_app.db");
		copyFile(restoreDb, currentDb);

		// After the swap the provider is told to resync: through ContentResolver.call from
		// Honeycomb on, where that method exists, or through an update with the full-sync action
		// before that.
		CallEventStore callEventStore = CallEventStore.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			callEventStore.resolver.call(Provider.baseUri, "FullSyncDB", null, null);
		} else {
			callEventStore.resolver.update(Provider.contactNumbersUri, Provider.fullSyncAction, null, null);
		}
		RefreshMeHelper.saveDataType(this, "ACTION_DATA_TYPE_EVENTS");

		return true;
	}

	// Lets the user pick a backup file to import.
	static void pickBackupFile(SettingsActivity activity, String mimeType) {
		// Code 101 sends the picked file to the import branch of onActivityResult. If no app can
		// browse files, a dialog offers a Play Store button or close instead.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		try {
			activity.startActivityForResult(intent, 101);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Browsing not supported");
			alert.setMessage("It seems your device doesn't support file browsing, you can solve this by installing \"ES File Explorer\" from the PlayStore. Then try again.");
			alert.setPositiveButton("PlayStore", new PlayStoreClickListener(activity));
			alert.setNegativeButton(R.string.btnClose, new CancelDialogListener(activity));
			alert.show();
		}
	}
}
