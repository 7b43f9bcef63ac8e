/*
 * Starts the billing activity when a settings dialog button is pressed; getActivity must be
 * non-null, so the fragment has to be attached still.
 */
package me.getrefresh.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenBillingListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	OpenBillingListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		fragment.startActivity(new Intent(fragment.getActivity(), BillingActivity.class));
	}
}
