/*
 * Share button handler for CallNoteDialog. It logs an analytics event, builds a plain-text SEND
 * intent whose body and subject carry the note, the contact and the current time, launches it from
 * the owner activity, and then reports the note finished.
 */
package me.getrefresh.ui;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;

final class CallNoteShareClickListener implements View.OnClickListener {
    final CallNoteDialog dialog;

    CallNoteShareClickListener(CallNoteDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Same share content as the menu's share item. This one starts the SEND intent without a
     * chooser, and it reports an empty label to analytics.
     */
    @Override
    public final void onClick(View v) {
        AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "share_note", "");
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        // Date and time are formatted with the device's locale formats and joined by one space,
        // e.g. "3/4/15 10:30 AM".
        String dateTimeFormat = DateFormat.getDateFormat(this.dialog.getContext()).format(new Date(System.currentTimeMillis())) + " " + DateFormat.getTimeFormat(this.dialog.getContext()).format(new Date(System.currentTimeMillis()));
        shareIntent.putExtra("android.intent.extra.TEXT", this.dialog.buildShareText(dateTimeFormat));
        // The subject is the prefix string, a space, the contact name, " @ " and the same
        // date-time string as the body, so both show one moment.
        shareIntent.putExtra("android.intent.extra.SUBJECT", this.dialog.getContext().getString(R.string.note_sharing_title_prefix) + " " + this.dialog.contactName + " @ " + dateTimeFormat);
        this.dialog.getOwnerActivity().startActivity(shareIntent);
        // Reports the note as finished right after launching; the outcome of the share is not
        // awaited.
        this.dialog.onNoteFinished(this.dialog.getNoteText());
    }
}
