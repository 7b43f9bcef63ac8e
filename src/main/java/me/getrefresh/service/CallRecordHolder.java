package me.getrefresh.service;

import android.content.Intent;

import me.getrefresh.model.HistoryEvent;

/**
 * Per-call data for RefreshMeService; the caller number, note and the record stay null until set.
 */
final class CallRecordHolder {
    Intent intent;
    final RefreshMeService service;
    String callerNumber = null;
    String noteText = null;
    HistoryEvent callRecord = null;

    CallRecordHolder(RefreshMeService service) {
        this.service = service;
    }
}
