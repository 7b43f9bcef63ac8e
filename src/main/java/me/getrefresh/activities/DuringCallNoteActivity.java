package me.getrefresh.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.service.DuringCallMinimizedService;
import me.getrefresh.service.DuringCallService;
import me.getrefresh.ui.CallNoteDialog;

/**
 * Shows a notes box on top of the call screen which lets the user make
 * notes during the call.
 * 
 * If no call is currently made then simply finishes the activity.
 */
public class DuringCallNoteActivity extends CalligraphyActivity {
	final String tag = DuringCallNoteActivity.class.getName();
	Class callerClass;
	// a note dialog hosting the textarea that fits over a call
	private CallNoteDialog dialog;
	private String callNumber;

	// listen for end call events
	BroadcastReceiver stateReceiver = new DuringCallStateReceiver(this);
	private IntentFilter stateFilter = new IntentFilter();

	/**
	 * Starts the service that opened this activity again, handing over the
	 * extras, and finishes this activity.
	 */
	static void restartCallerService(DuringCallNoteActivity activity) {
		// Copies every extra of the starting intent, so the service gets the same number and
		// caller class back.
		Intent intent = new Intent(activity, activity.callerClass);
		intent.putExtras(activity.getIntent());
		activity.startService(intent);
		activity.finish();
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");

		// allow the note dialog to fit on top of call activity
		dialog = new DuringCallNoteDialog(this, this, "");
		// auto immediateSave and close when clicking on save button
		dialog.saveButton.setText(R.string.btnClose);
		dialog.saveButton.setEnabled(true);
		dialog.immediateSave = true;
		// hide the cancel button
		dialog.cancelButton.setVisibility(View.GONE);
		dialog.cancelButtonMargin.setVisibility(View.GONE);
		// no dimming or blurring, let touches outside the dialog pass through
		Window window = dialog.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// NOT_TOUCH_MODAL lets touches outside the dialog reach the call screen underneath.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// keep this activity out of the way of input and show it over the lock screen
		Window activityWindow = getWindow();
		// This activity's own window takes no touches or focus, so only the dialog is interactive.
		// SHOW_WHEN_LOCKED lets it appear over the lock screen during a call.
		activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		activityWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		activityWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");

		// check where we came from
		callerClass = (Class) getIntent().getSerializableExtra("DCN_CALLER_CLASS");

		// register for phone state changes
		stateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Registered before the call-state check, so onPause has a receiver to remove even when
		// finish() runs right below.
		registerReceiver(stateReceiver, stateFilter);

		// finish if currently not in call (so only show dialog if in the middle of a call)
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Any state other than off-hook (idle or ringing) closes the screen.
		if (telManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
			finish();

		} else {
			// show the dialog (for onCall note options)

			callNumber = getIntent().getStringExtra("CA_NUMBER");
			// load text from note for contact number or empty if not found
			SharedPreferences duringCallNotePrefs = RefreshMeHelper.getPreferences(this);

			// Notes are keyed by the raw call number. A number with no saved note gives "".
			String noteText = duringCallNotePrefs.getString(callNumber, "");
			dialog.setNoteText(noteText);
			dialog.show();

			AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			// track the screen view hit
			if (DuringCallService.class.equals(callerClass)) {
				tracker.setScreenName("Dialog_DuringCallNote");
			} else if (DuringCallMinimizedService.class.equals(callerClass)) {
				tracker.setScreenName("Dialog_DuringMinCallNote");
			}
		}
	}

	@Override
	protected void onPause() {
		// unregister the state receiver
		try {
			unregisterReceiver(stateReceiver);
		} catch (IllegalArgumentException e) {
			// Only the "not registered" case is tolerated. Any other IllegalArgumentException is
			// rethrown.
			if (e.getMessage().contains("Receiver not registered")) {
				// Log warning.
				Log.w(tag, "Tried to unregister the reciver when it's not registered");
			} else {
				// unexpected, re-throw
				throw e;
			}
		}

		// save note
		if (dialog != null && dialog.isShowing()) {
			// Saved on every pause while the dialog shows, so leaving the screen keeps the text.
			saveNote(dialog.getNoteText());
			dialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Saves the note for the current call number in the preferences.
	 */
	final void saveNote(String noteText) {
		// save the note into the preferences
		if (RefreshMeHelper.getPreferences(this).edit().putString(callNumber, noteText).commit()) {
			Log.d(tag, "Saved note during call in phone preferences:" + noteText);
		} else {
			Log.w(tag, "failed to save note during call");
		}
	}
}
