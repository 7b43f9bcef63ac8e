/*
 * Callback through which IabHelper.handleActivityResult reports each purchase outcome.
 */
package me.getrefresh.billing.iab;

/**
 * Told once a purchase flow has finished; purchase is null unless the result is a success.
 */
public interface BillingListener {
	void onPurchaseFinished(IabResult result, OwnedPurchase purchase);
}
