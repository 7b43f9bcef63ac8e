/*
 * Dialog button handler that sends the user to one store listing. It tries the market: scheme
 * first and falls back to the web address of the same listing, so the button works with or without
 * a store app.
 */
package me.getrefresh.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "PlayStore" button of "Browsing not supported": opens the store's page of the file browser
 * that the message names, or its web page when no store app is installed.
 */
final class PlayStoreClickListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	PlayStoreClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.estrongs.android.pop")));
		} catch (ActivityNotFoundException e) {
			// ActivityNotFoundException means no app handles market: links, so the http address is
			// opened instead; if that has no handler either, the second exception reaches the
			// caller.
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.estrongs.android.pop")));
		}
	}
}
