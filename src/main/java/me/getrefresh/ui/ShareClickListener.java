/*
 * Sends the note as plain text through an ACTION_SEND intent, then saves it and dismisses the
 * dialog.
 */
package me.getrefresh.ui;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;

final class ShareClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    ShareClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "share_note", "");
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The date and time come from the call's own timestamp and are formatted with the device's
        // date and time settings.
        String date = DateFormat.getDateFormat(dialog.getContext()).format(new Date(dialog.call.timestamp)) + " " + DateFormat.getTimeFormat(dialog.getContext()).format(new Date(dialog.call.timestamp));

        String contactHeaderText = "";

        // Same header rule as the calendar button: a non-empty sort key is used, otherwise the
        // call number.
        if ((dialog.historyEntry != null) && (dialog.historyEntry.sortKey != null)) {
            contactHeaderText = dialog.historyEntry.sortKey;
            if ("".equals(contactHeaderText)) {
                contactHeaderText = dialog.call.number;
            }
        } else {
            contactHeaderText = dialog.call.number;
        }
        intent.putExtra(Intent.EXTRA_TEXT, dialog.buildShareText(date, contactHeaderText, dialog.call.number));

        // The subject joins the prefix string, the header and the date, with an @ sign before the
        // date.
        intent.putExtra(Intent.EXTRA_SUBJECT, dialog.getContext().getString(R.string.note_sharing_title_prefix) + " " + contactHeaderText + " @ " + date);
        dialog.getContext().startActivity(intent);
        // The note is saved before the dialog is dismissed.
        dialog.onSave(dialog.getNote());
        dialog.dismiss();
    }
}
