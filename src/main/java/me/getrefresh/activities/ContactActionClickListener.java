/*
 * Handles the call and message buttons of the contact history screen, telling them apart by
 * reference against the activity's button fields. Each builds an intent for the contact's number
 * and starts it in a new task. An analytics event is sent only when the start succeeds; if no app
 * handles the intent, a long toast is shown instead.
 */
package me.getrefresh.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;

final class ContactActionClickListener implements View.OnClickListener {
	final ContactHistoryActivity activity;

	ContactActionClickListener(ContactHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (v == activity.callButton) {
			// ACTION_CALL places the call directly rather than opening the dialer, and it needs
			// the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + activity.contactEvent.number));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(callIntent);

				AnalyticsTracker.getInstance().sendEvent("ContactHistoryAction", "Call", "");
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.noServiceFound, Toast.LENGTH_LONG).show();
			}
		} else if (v == activity.messageButton) {
			Intent messageIntent;
			// Above Jelly Bean MR2 (from KitKat on) an sms: URI with SENDTO is used; older
			// releases get the legacy messaging MIME type, with the number in the "address" extra
			// and an empty body.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + activity.contactEvent.number));
			} else {
				messageIntent = new Intent(Intent.ACTION_VIEW);
				messageIntent.setType("vnd.android-dir/mms-sms");
				messageIntent.putExtra("address", activity.contactEvent.number);
				messageIntent.putExtra("sms_body", "");
			}

			try {
				// NO_HISTORY keeps the messaging screen off the back stack once it is left, and
				// MULTIPLE_TASK with NEW_TASK opens it in a task of its own.
				messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				activity.startActivity(messageIntent);

				AnalyticsTracker.getInstance().sendEvent("ContactHistoryAction", "Message", "");
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.noServiceFound, Toast.LENGTH_LONG).show();
			}
		}
	}
}
