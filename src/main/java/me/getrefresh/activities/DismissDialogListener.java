/*
 * Dialog button listener for settings dialogs that closes its dialog with dismiss, so no cancel
 * listener on that dialog runs.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	DismissDialogListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		dialogInterface.dismiss();
	}
}
