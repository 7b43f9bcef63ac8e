package me.getrefresh.service;

import android.content.Intent;
import android.view.View;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.activities.DuringCallNoteActivity;

final class MinimizedWriteNoteListener implements View.OnClickListener {
    final DuringCallMinimizedService service;

    MinimizedWriteNoteListener(DuringCallMinimizedService paramDuringCallMinimizedService) {
        this.service = paramDuringCallMinimizedService;
    }

    @Override
    public final void onClick(View paramView) {
        Intent localIntent = new Intent(service, DuringCallNoteActivity.class);
        // The note activity gets all extras of the original call intent plus this service's class
        // under DCN_CALLER_CLASS; this service then stops.
        localIntent.putExtras(service.callIntent);
        localIntent.putExtra("DCN_CALLER_CLASS", DuringCallMinimizedService.class);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        service.startActivity(localIntent);
        AnalyticsTracker.getInstance().sendEvent(service.analyticsName, "Minimized, Write Note", "");
        service.stopSelf();
    }
}
