/*
 * Same hand-off as the full dialog's write-note button, but from the minimized bar. It copies the
 * call extras into a DuringCallNoteActivity intent, names DuringCallMinimizedService as the caller
 * class, starts the activity and stops this service.
 */
package me.getrefresh.service;

import android.content.Intent;
import android.view.View;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.activities.DuringCallNoteActivity;

final class MinimizedWriteNoteListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedWriteNoteListener(DuringCallMinimizedService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        Intent noteIntent = new Intent(service, DuringCallNoteActivity.class);
        noteIntent.putExtras(service.callIntent);
        // The extra's value is a Class object, which is Serializable and so can travel in an
        // Intent.
        noteIntent.putExtra("DCN_CALLER_CLASS", DuringCallMinimizedService.class);
        noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        service.startActivity(noteIntent);
        AnalyticsTracker.getInstance().sendEvent(service.analyticsName, "Minimized, Write Note", "");
        service.stopSelf();
    }
}
