/*
 * Reads only the productId from purchase JSON; a missing productId throws JSONException, unlike
 * BillingItem, which substitutes empty strings.
 */
package me.getrefresh.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports as owned, read from its verified purchase data JSON.
 */
public final class OwnedPurchase {
	public final String sku;
	
	OwnedPurchase(String purchaseJson) throws JSONException {
		sku = new JSONObject(purchaseJson).getString("productId");
	}
}
