package me.getrefresh.activities;

import android.content.DialogInterface;

final class CancelDialogListener2 implements DialogInterface.OnClickListener {
	final SettingsActivity settingsActivity;
	
	CancelDialogListener2(SettingsActivity activity) {
		settingsActivity = activity;
	}
	
	@Override public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
