// Stand-in for the store's in-app billing service: billing supported, SKU details from the catalogue it is given, nothing owned until a test calls own().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingStub extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<>();
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	
	// Each item is {productId, title, description, price}.
	public StoreBillingStub(Context context, String[]... items) {
		this.context = context;
		for(String[] item : items) {
			try {
				JSONObject o = new JSONObject();
				o.put("productId", item[0]);
				o.put("type", "inapp");
				o.put("price", item[3]);
				o.put("title", item[1]);
				o.put("description", item[2]);
				catalogue.put(item[0], o.toString());
			} catch(JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	// Only a test's own call makes a SKU owned; the purchase still has to pass the app's signature check.
	public void own(String sku, String purchaseJson, String signature) {
		owned.put(sku, new String[] {purchaseJson, signature});
	}
	
	/**
	 * Always 0 in this stub, whatever version or type is passed; the store's billing service gives
	 * a non-zero code for ones it does not support.
	 */
	@Override public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}
	
	@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if(skus == null) {
			result.putInt("RESPONSE_CODE", 5);
			return result;
		}
		ArrayList<String> details = new ArrayList<>();
		for(String sku : skus) {
			if(catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku));
			}
		}
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}
	
	@Override public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if(!catalogue.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 4);
			return result;
		}
		if(owned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 7);
			return result;
		}
		// The stand-in's own purchase screen intent; nothing answers it unless a test does.
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}
	
	/**
	 * Type and continuationToken are ignored and no INAPP_CONTINUATION_TOKEN is put, so all owned
	 * SKUs come in one page; the store's service can split a long list.
	 */
	@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for(Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}
}
