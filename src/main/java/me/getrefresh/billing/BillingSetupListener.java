/*
 * Receives the outcome of billing setup. On failure, it clears BillingManager.helper so that
 * launchPurchase and PurchaseChecker skip billing, and a BillingActivity context is shown the
 * message along with whatever inventory is held. On success, it runs the supplied task, which
 * BillingManager sets to a PurchaseChecker.
 */
package me.getrefresh.billing;

import android.content.Context;
import android.util.Log;

import me.getrefresh.activities.BillingActivity;
import me.getrefresh.billing.iab.IabResult;
import me.getrefresh.billing.iab.OnIabSetupFinishedListener;

final class BillingSetupListener implements OnIabSetupFinishedListener {
	final Context context;
	final Runnable onSetupSuccess;
	
	BillingSetupListener(Context context, Runnable onSetupSuccess) {
		this.context = context;
		this.onSetupSuccess = onSetupSuccess;
	}
	
	@Override public final void onIabSetupFinished(IabResult result) {
		if(!result.isSuccess()) {
			Log.d(BillingManager.TAG, "Problem setting up In-app Billing: " + result);
			
			BillingManager.helper = null;
			
			if(context instanceof BillingActivity) // report back to the billing screen
				((BillingActivity) context).showInventory(BillingManager.inventory, result.message);
		} else {
			onSetupSuccess.run();
		}
	}
}
