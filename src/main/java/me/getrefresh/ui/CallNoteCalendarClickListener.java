/*
 * Calendar button handler for CallNoteDialog: it logs an analytics event, opens an event editor
 * prefilled from the dialog's note and contact, then reports the note finished. The dialog
 * attaches it only on API 14 and up.
 */
package me.getrefresh.ui;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;

final class CallNoteCalendarClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    CallNoteCalendarClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "add_to_calendar", "");
        // Opens the calendar event editor. The title is "name, note" and the description is the
        // full share text.
        Intent intent = new Intent("android.intent.action.EDIT");
        String dateTimeFormat = DateFormat.getDateFormat(this.dialog.getContext()).format(new Date(System.currentTimeMillis())) + " " + DateFormat.getTimeFormat(this.dialog.getContext()).format(new Date(System.currentTimeMillis()));
        intent.setType("vnd.android.cursor.item/event");
        // If contactName was never set it stays "", so the title then starts with ", ".
        intent.putExtra("title", this.dialog.contactName + ", " + this.dialog.getNoteText());
        intent.putExtra("description", this.dialog.buildShareText(dateTimeFormat));
        // Launched from the owner activity, which the dialog's constructor always sets.
        this.dialog.getOwnerActivity().startActivity(intent);
        // Finishes the note right after the editor launches, whether or not an event is saved.
        this.dialog.onNoteFinished(this.dialog.getNoteText());
    }
}
