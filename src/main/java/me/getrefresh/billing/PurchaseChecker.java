/*
 * Queries ownership of the two upgrade SKUs through the shared helper and stores the result in
 * BillingManager.inventory. When run from a BillingActivity, it then shows that inventory on
 * screen along with any error message.
 */
package me.getrefresh.billing;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import me.getrefresh.activities.BillingActivity;
import me.getrefresh.billing.iab.IabException;

final class PurchaseChecker implements Runnable {
	final Context context;
	
	PurchaseChecker(Context context) {
		this.context = context;
	}
	
	@Override public final void run() {
		// Stays null on success and on IllegalStateException, so only an IabException reaches the
		// screen as a message.
		String error = null;
		if(BillingManager.helper != null) {
			ArrayList<String> moreSkus = new ArrayList<>(1);
			moreSkus.add("me.getrefresh.remove_ads");
			moreSkus.add("me.getrefresh.backup_restore");
			
			try {
				BillingManager.inventory = BillingManager.helper.queryInventory(moreSkus);
			} catch(IllegalStateException e) {
				Log.e(BillingManager.TAG, "checkPurchases IllegalStateException:" + e.getMessage());
				// The helper is disposed but not cleared, so BillingManager.helper still refers to
				// it, and inventory keeps its previous value.
				BillingManager.helper.dispose();
			} catch(IabException e) {
				Log.e(BillingManager.TAG, "checkPurchases IabException:" + e.getMessage());
				error = e.result.message;
				BillingManager.helper.dispose();
			}
		}
		if(context instanceof BillingActivity) // report back to the billing screen
			((BillingActivity) context).showInventory(BillingManager.inventory, error);
	}
}
