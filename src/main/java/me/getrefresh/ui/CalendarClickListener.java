/*
 * Opens the system calendar editor prefilled from the note, then saves the note through the
 * dialog's onSave.
 */
package me.getrefresh.ui;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;

final class CalendarClickListener implements View.OnClickListener {
    final NoteDialog dialog;

    CalendarClickListener(NoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "add_to_calendar", "");
        Intent intent = new Intent("android.intent.action.EDIT");
        String contactHeaderText = "";
        // The header falls back to the call number when there is no contact entry, no sort key, or
        // an empty sort key.
        if ((dialog.historyEntry != null) && (dialog.historyEntry.sortKey != null)) {
            contactHeaderText = dialog.historyEntry.sortKey;
            if ("".equals(contactHeaderText)) {
                contactHeaderText = dialog.call.number;
            }
        } else {
            contactHeaderText = dialog.call.number;
        }
        // The date is built from the current time, while the share button uses the call's own
        // timestamp.
        String date = DateFormat.getDateFormat(dialog.getContext()).format(new Date(System.currentTimeMillis())) + " " + DateFormat.getTimeFormat(dialog.getContext()).format(new Date(System.currentTimeMillis()));
        intent.setType("vnd.android.cursor.item/event");
        // The title joins the header and the note with a comma. A sort key of Ana and a note of
        // call back give Ana, call back.
        intent.putExtra("title", contactHeaderText + ", " + dialog.getNote());
        intent.putExtra("description", dialog.buildShareText(date, contactHeaderText, dialog.call.number));

        dialog.getContext().startActivity(intent);
        dialog.onSave(dialog.getNote());
    }
}
