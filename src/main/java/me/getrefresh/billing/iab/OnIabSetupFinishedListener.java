/*
 * Callback that IabServiceConnection calls with the setup outcome.
 */
package me.getrefresh.billing.iab;

/**
 * Told once the billing setup has finished, successfully or not.
 */
public interface OnIabSetupFinishedListener {
	void onIabSetupFinished(IabResult result);
}
