/*
 * Caches the child views of one contact history row so ContactHistoryAdapter finds them once per
 * inflated view, not on every bind.
 */
package me.getrefresh.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class ContactHistoryViewHolder {
    ImageView phoneTypeIcon;
    ImageView callStatusIcon;
    TextView dateView;
    TextView durationView;
    ImageView noteIndicator;
    TextView contentView;
}
