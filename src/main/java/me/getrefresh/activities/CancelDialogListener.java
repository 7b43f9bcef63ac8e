/*
 * Dialog button listener that cancels its dialog, which also fires the dialog's cancel listener if
 * one is set.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	CancelDialogListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
