/*
 * Dialog button handler whose only effect is to cancel the dialog it was clicked in, which also
 * runs that dialog's cancel listener.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;

final class CancelClearAndSyncListener implements DialogInterface.OnClickListener {
	final SettingsActivity settingsActivity;
	
	CancelClearAndSyncListener(SettingsActivity activity) {
		settingsActivity = activity;
	}
	
	@Override public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
