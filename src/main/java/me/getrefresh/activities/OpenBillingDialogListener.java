/*
 * Dialog button listener that opens the billing screen, using the settings fragment's activity as
 * the intent's context; the dialog is not closed here.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenBillingDialogListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	OpenBillingDialogListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		fragment.startActivity(new Intent(fragment.getActivity(), BillingActivity.class));
	}
}
