/*
 * Broadcast receiver tied to one RefreshMeService instance; it hands each broadcast to the static
 * RefreshMeService.saveNote together with that instance.
 */
package me.getrefresh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SaveNoteReceiver extends BroadcastReceiver {
    /**
     * Set once at construction and only passed along to saveNote.
     */
    final RefreshMeService service;

    SaveNoteReceiver(RefreshMeService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every broadcast received goes whole to saveNote; no action or state is checked
        // here.
        RefreshMeService.saveNote(service, intent);
    }
}
