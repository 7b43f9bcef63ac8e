/*
 * Click handler that hands the active call over to DuringCallNoteActivity. It copies every extra
 * from the service's call intent, tags the launch with DuringCallService as the caller class,
 * starts the activity and then stops the service.
 */
package me.getrefresh.service;

import android.content.Intent;
import android.view.View;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.activities.DuringCallNoteActivity;

final class DuringCallWriteNoteListener implements View.OnClickListener {
    final DuringCallService service;

    DuringCallWriteNoteListener(DuringCallService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        Intent noteIntent = new Intent(service, DuringCallNoteActivity.class);
        noteIntent.putExtras(service.callIntent);
        noteIntent.putExtra("DCN_CALLER_CLASS", DuringCallService.class);
        // NEW_TASK is needed because a Service, not an Activity, starts this screen, and
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        service.startActivity(noteIntent);
        AnalyticsTracker.getInstance().sendEvent(service.analyticsName, "Dialog, Write Note", "");
        service.stopSelf();
    }
}
