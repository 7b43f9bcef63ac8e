/*
 * Caches the child views of one history row so HistoryArrayAdapter looks them up once per inflated
 * view.
 */
package me.getrefresh.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class HistoryViewHolder {
    ImageView photoView;
    ImageView callIcon;
    TextView dateView;
    TextView nameView;
    TextView contentView;
}
