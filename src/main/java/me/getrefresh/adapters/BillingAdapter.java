/*
 * Lists purchasable in-app billing items, one row per item, with title, summary and price, and
 * marks the ones already owned. getView looks each item's SKU up in the inventory's purchases map.
 * An owned item hides its buy button and price and shows an owned icon. An unowned item shows them
 * and gets a PurchaseClickListener for that SKU, which starts the purchase through the activity
 * kept here. Row views are reused through a BillingViewHolder stored as each view's tag.
 */
package me.getrefresh.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.getrefresh.R;
import me.getrefresh.activities.BillingActivity;
import me.getrefresh.billing.util.BillingItem;
import me.getrefresh.billing.iab.Inventory;
import me.getrefresh.billing.iab.OwnedPurchase;

/**
 * Represents a rendering of the Google Play in-app Billing Items
 */
public final class BillingAdapter extends BaseAdapter {

    BillingActivity activity = null;
    /**
     * Raw list whose elements are cast to BillingItem when a row is bound, so it must hold only
     * BillingItem objects.
     */
    public List items;
    /**
     * Its purchases map, keyed by SKU, decides for each row whether the item is owned; it must be
     * set before any row is bound.
     */
    public Inventory inventory = null;
    int layoutId = R.layout.listrow_in_app_purchase;

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    public BillingAdapter(BillingActivity act, List purchasableItems, Inventory inv) {
        activity = act;
        inventory = inv;
        items = purchasableItems;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        BillingViewHolder viewHolder;

        // A new row is inflated without attaching it to the parent, since the ListView adds it
        // itself, and its child views are looked up once and cached in the tag; a recycled row
        // reuses that holder.
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            viewHolder = new BillingViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(R.id.billing_item_title);
            viewHolder.summaryView = (TextView)view.findViewById(R.id.billing_item_summary);
            viewHolder.priceView = (TextView)view.findViewById(R.id.billing_item_price);
            viewHolder.buyButton = (Button)view.findViewById(R.id.btn_billing_upgrade);
            viewHolder.ownedIcon = (ImageView)view.findViewById(R.id.iv_billing_item_owned);
            view.setTag(viewHolder);

        } else {
            viewHolder = (BillingViewHolder)view.getTag();
        }

        BillingItem item = (BillingItem)items.get(position);

        viewHolder.titleView.setText(item.title);
        viewHolder.summaryView.setText(item.summary);
        viewHolder.priceView.setText(item.price);

        OwnedPurchase ownedPurchase = (OwnedPurchase)inventory.purchases.get(item.sku);
        // INVISIBLE rather than GONE keeps the hidden views' space, so owned and unowned rows keep
        // the same layout.
        if (ownedPurchase != null) {
            viewHolder.buyButton.setVisibility(View.INVISIBLE);
            viewHolder.priceView.setVisibility(View.INVISIBLE);
            viewHolder.ownedIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.priceView.setVisibility(View.VISIBLE);
            viewHolder.ownedIcon.setVisibility(View.INVISIBLE);
            // A new listener is set on every bind because a recycled button may still carry the
            // listener of the item it showed before.
            viewHolder.buyButton.setOnClickListener(new PurchaseClickListener(this, item.sku));
        }

        return view;
    }

}
