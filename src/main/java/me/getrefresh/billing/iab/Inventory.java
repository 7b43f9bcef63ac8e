/*
 * Container that IabHelper.queryInventory fills: the offered items in the service's order, and the
 * verified purchases, where a repeated SKU keeps only the last one stored.
 */
package me.getrefresh.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.getrefresh.billing.util.BillingItem;

/**
 * What the store offers (items) and what the user owns (purchases, keyed by SKU).
 */
public final class Inventory {
	final List<BillingItem> items = new ArrayList<>();
	public final Map<String, OwnedPurchase> purchases = new HashMap<>();
	
	public List<BillingItem> getItems() {
		return items;
	}
}
