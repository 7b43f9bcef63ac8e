/*
 * Caches the child views of one billing row so BillingAdapter finds them once per inflated view.
 */
package me.getrefresh.adapters;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class BillingViewHolder {
    TextView titleView;
    TextView summaryView;
    TextView priceView;
    Button buyButton;
    ImageView ownedIcon;
}
