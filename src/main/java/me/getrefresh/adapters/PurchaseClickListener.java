/*
 * Starts the in-app purchase of one SKU when its buy button is clicked, through BillingManager
 * with the adapter's activity. If BillingManager throws IllegalStateException, a busy message is
 * shown and the billing service is reset.
 */
package me.getrefresh.adapters;

import android.view.View;
import android.widget.Toast;

import java.util.Random;

import me.getrefresh.R;
import me.getrefresh.billing.BillingManager;

final class PurchaseClickListener implements View.OnClickListener {
    PurchaseClickListener(BillingAdapter adapter, String itemSKU) {
        this.adapter = adapter;
        this.sku = itemSKU;
    }

    private final BillingAdapter adapter;
    private final String sku;

    @Override
    public final void onClick(View v) {
        Random random = new Random();
        // nextInt(65535) gives a request code from 0 to 65534, which fits in 16 bits.
        int requestCode = random.nextInt(65535);

        try {
            BillingManager.launchPurchase(sku, adapter.activity, requestCode, adapter.activity);
        } catch (IllegalStateException ise) {
            Toast.makeText(adapter.activity, R.string.busyMessage, Toast.LENGTH_SHORT).show();
            // reset the Billing Service
            BillingManager.reset(adapter.activity);
        }

    }
}
