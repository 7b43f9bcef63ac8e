/*
 * When a multi-call entry is tapped, starts the during-call service with all extras of the
 * activity's launch intent plus that entry's number as "CA_NUMBER", then closes the activity.
 */
package me.getrefresh.activities;

import android.content.Intent;
import android.view.View;

import me.getrefresh.service.DuringCallService;

final class StartCallServiceClickListener implements View.OnClickListener {
	final MultiCallsActivity activity;
	final String number;

	StartCallServiceClickListener(MultiCallsActivity activity, String number) {
		this.activity = activity;
		this.number = number;
	}

	@Override
	public final void onClick(View v) {
		Intent serviceIntent = new Intent(activity, DuringCallService.class);
		serviceIntent.putExtras(activity.getIntent());
		// Set after putExtras so this number overrides any CA_NUMBER copied from the launch
		// intent.
		serviceIntent.putExtra("CA_NUMBER", number);
		activity.startService(serviceIntent);
		activity.finish();
	}
}
