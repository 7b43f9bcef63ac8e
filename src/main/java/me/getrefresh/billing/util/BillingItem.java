/*
 * Parses four fields of a details record. optString yields "" for any missing key, so only
 * malformed JSON throws; for example, {"productId":"x"} gives an empty title, summary and price.
 */
package me.getrefresh.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item the store offers, read from its SKU details JSON.
 */
public final class BillingItem {
	public final String sku;
	public final String title;
	public final String summary;
	public final String price;
	
	public BillingItem(String skuDetailsJson) throws JSONException {
		JSONObject o = new JSONObject(skuDetailsJson);
		sku = o.optString("productId");
		title = o.optString("title");
		summary = o.optString("description");
		price = o.optString("price");
	}
}
