/*
 * Note dialog shown during a call. Saving stores the note through the activity, while cancelling
 * only logs to analytics. Both paths then restart the caller service through the activity. The
 * timeout and note-finished callbacks are empty, so a note that is neither saved nor cancelled is
 * not stored here.
 */
package me.getrefresh.activities;

import android.app.Activity;
import android.content.DialogInterface;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.ui.CallNoteDialog;

final class DuringCallNoteDialog extends CallNoteDialog {
	final DuringCallNoteActivity activity;

	DuringCallNoteDialog(DuringCallNoteActivity activity, Activity context, String note) {
		super(context, note);
		this.activity = activity;
	}

	@Override
	public final void onSave(String content) {
		AnalyticsTracker.getInstance().sendEvent("Dialog_DuringCallNote", "SaveDuringCall", "");
		activity.saveNote(content);

		DuringCallNoteActivity.restartCallerService(activity);
	}

	@Override
	public final void onTimeout() {
	}

	@Override
	public final void onNoteFinished(String note) {
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		AnalyticsTracker.getInstance().sendEvent("Dialog_DuringCallNote", "CancelDuringCall", "");
		DuringCallNoteActivity.restartCallerService(activity);
	}
}
