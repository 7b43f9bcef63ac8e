/*
 * Note dialog for one call event, opened by a tap on a call in ContactHistoryPagerAdapter. Saving
 * sends the note to RefreshMeService for storage, then writes it into the in-memory event. It then
 * refreshes the tapped list and the pager so the row and the notes page show the note at once.
 * Cancelling changes nothing.
 */
package me.getrefresh.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;
import me.getrefresh.service.RefreshMeService;
import me.getrefresh.ui.NoteDialog;

final class NoteEditDialog extends NoteDialog {
    NoteEditDialog(ContactHistoryPagerAdapter pager, Context context, HistoryEvent callHistoryEvent, ContactEntry contactEntry, HistoryEvent event,
            AdapterView listView) {
        super(context, callHistoryEvent, contactEntry);
        this.pager = pager;
        this.event = event;
        this.listView = listView;
    }

    private final ContactHistoryPagerAdapter pager;
    private final HistoryEvent event;
    private final AdapterView listView;

    @Override
    public final void onSave(String contents) {
        // send the service call
        Intent updateIntent = new Intent(pager.context, RefreshMeService.class);
        // The service receives the number and the event the note belongs to, along with the note
        // text.
        updateIntent.setAction("me.getrefresh.NOTE_SAVE");
        updateIntent.putExtra("CA_NUMBER", event.number);
        updateIntent.putExtra("CA_NOTE", contents);
        updateIntent.putExtra("CA_CALLEVENT", event);
        pager.context.startService(updateIntent);
        // make sure the UI reflects the change
        event.content = contents;
        // The tapped list holds a ContactHistoryAdapter, an ArrayAdapter, so the cast holds;
        // notifying the pager afterwards rebuilds both pages, which adds a newly noted call to the
        // notes page.
        ArrayAdapter adapter = (ArrayAdapter)listView.getAdapter();
        adapter.notifyDataSetChanged();
        pager.notifyDataSetChanged();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }
}
