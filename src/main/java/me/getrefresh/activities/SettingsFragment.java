/*
 * Builds the settings screen from R.xml.preferences and attaches the listeners that gate the note
 * toggle, export, restore and sync on purchases or permissions. It also resolves the sqlite MIME
 * type once into mimeType, which export and restore read with their own fallbacks, and shows the
 * installed version name.
 */
package me.getrefresh.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import me.getrefresh.R;
import me.getrefresh.ui.NoteController;

public final class SettingsFragment extends NoteController {
	/**
	 * Null when MimeTypeMap has no entry for the sqlite extension; readers substitute their own
	 * default.
	 */
	String mimeType;
	
	@Override public final void onActivityCreated(@Nullable Bundle data) {
		super.onActivityCreated(data);
	}
	
	@Override public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		addPreferencesFromResource(R.xml.preferences);
		
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("sqlite");
		
		findPreference("PREF_END_CALL_NOTE_ACTIVE").setOnPreferenceChangeListener(new NoteDialogPreferenceListener(this));
		
		findPreference("export").setOnPreferenceClickListener(new ExportClickListener(this));
		
		findPreference("restore").setOnPreferenceClickListener(new RestoreClickListener(this));
		
		findPreference("sync").setOnPreferenceClickListener(new SyncClickListener(this));
		
		// reflect version name
		Preference version = findPreference("version");
		// A lookup failure only prints the stack trace and leaves the summary as declared in the
		// XML.
		try {
			version.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
