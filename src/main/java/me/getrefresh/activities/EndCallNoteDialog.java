/*
 * Full-screen note dialog shown after a call ends. Every way of leaving it saves a note and then
 * moves the activity to its next notification. Save and note-finished store the text they are
 * given. Outside touch, timeout and the close button store the activity's current note unchanged,
 * and cancel-note stores an empty string. Every path except note-finished also sends an analytics
 * event naming how the dialog was left.
 */
package me.getrefresh.activities;

import android.app.Activity;
import android.content.DialogInterface;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.ui.CallNoteDialog;

final class EndCallNoteDialog extends CallNoteDialog {

	final EndCallActivity activity;

	EndCallNoteDialog(EndCallActivity activity, Activity context, String note) {
		super(context, note, true, R.style.ActivityDialog_Transparent_FullScreenDialog);
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "OutsideTouch", "");
		activity.saveNote(activity.note);
		activity.showNextNotification();
	}

	@Override
	public final void onSave(String content) {
		AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "Save", "");
		activity.saveNote(content);
		activity.showNextNotification();
	}

	@Override
	public final void onNoteFinished(String note) {
		activity.saveNote(note);
		activity.showNextNotification();
	}

	@Override
	public final void onTimeout() {
		AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "Ignored", "");
		activity.saveNote(activity.note);
		activity.showNextNotification();
	}

	@Override
	public final void cancelNote() {
		AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "Cancel", "");
		activity.saveNote("");
		activity.showNextNotification();
	}

	@Override
	public final void onCloseButton() {
		AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "Close", "");
		activity.saveNote(activity.note);
		activity.showNextNotification();
	}
}
