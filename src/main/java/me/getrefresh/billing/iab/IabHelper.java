/*
 * Client for the store's billing service once a binding exists. Setup finishes in
 * IabServiceConnection, which stores the service and sets setupDone. After that, queryInventory
 * pages through owned purchases and then fetches item details, and handleActivityResult turns a
 * purchase flow's result intent into exactly one IabResult for purchaseListener. dispose unbinds
 * and clears state, and any later use throws through checkNotDisposed.
 */
package me.getrefresh.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import me.getrefresh.billing.util.BillingItem;

/**
 * Talks to the store's billing service (billing API v3): setup state, inventory queries and the
 * result of a purchase flow. Every purchase must pass a signature check against the key.
 */
public final class IabHelper {
	static final String TAG = IabHelper.class.getName();
	
	/**
	 * Application context from the constructor; dispose sets it to null.
	 */
	public Context context;
	/**
	 * Set true only by IabServiceConnection once billing v3 is confirmed; dispose clears it.
	 */
	public boolean setupDone;
	/**
	 * Assigned by the code that binds the service; dispose unbinds through it only while service
	 * is also non-null.
	 */
	public ServiceConnection serviceConnection;
	/**
	 * Binder stub stored on connect and cleared on disconnect and on dispose; the queries call it
	 * directly.
	 */
	public IInAppBillingService service;
	/**
	 * flagEndAsync clears this flag together with asyncOperation.
	 */
	public boolean asyncInProgress;
	public String asyncOperation = "";
	public boolean subscriptionsSupported;
	/**
	 * handleActivityResult acts only on results that carry this code.
	 */
	public int requestCode;
	/**
	 * Receives every outcome that handleActivityResult reports; when null, outcomes are dropped.
	 */
	public BillingListener purchaseListener;
	public String purchasingItemType;
	
	/**
	 * Set by dispose and never cleared; read by checkNotDisposed and IabServiceConnection.
	 */
	boolean disposed;
	/**
	 * Base64 X.509 RSA public key that verifyPurchase checks against.
	 */
	private final String key;
	
	public IabHelper(Context context, String key) {
		// Keeps the application context, so the helper holds no reference to a caller's activity.
		this.context = context.getApplicationContext();
		this.key = key;
	}
	
	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		// Unbinds only while connected; after onServiceDisconnected, or on a second dispose,
		// service or context is already null and unbinding is skipped.
		if(serviceConnection != null && service != null && context != null) {
			logDebug("Unbinding from service.");
			context.unbindService(serviceConnection);
		}
		// Marked disposed before the fields are cleared, so a connect callback that arrives later
		// sees the flag and stores nothing.
		disposed = true;
		context = null;
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}
	
	public void checkNotDisposed() {
		if(disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
	
	public void checkSetupDone(String operation) {
		if(!setupDone) {
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
	
	public void logDebug(String msg) {
		Log.d(TAG, msg);
	}
	
	public void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
	
	/**
	 * handleActivityResult calls this before reporting anything, so the flags are clear before any
	 * listener runs.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = "";
		asyncInProgress = false;
	}
	
	// A missing response code means OK (billing v3).
	public int getResponseCodeFromBundle(Bundle b) {
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		if(o == null) {
			return 0;
		} else if(o instanceof Number) {
			// For example, an Integer 7 gives 7, while a String value falls through to the
			// IllegalArgumentException below.
			return ((Number) o).intValue();
		} else {
			throw new IllegalArgumentException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}
	
	/**
	 * Labels cover codes 0 to 8; for example, 7 gives "7:Item Already Owned", while 9 or -1005
	 * gives "9:Unknown response code" or "-1005:Unknown response code".
	 */
	public static String getResponseDesc(int code) {
		String[] desc = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
				"Invalid API call", "Error", "Item Already Owned", "Item not owned"};
		if(code >= 0 && code < desc.length) {
			return code + ":" + desc[code];
		}
		return code + ":Unknown response code";
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored, even after dispose, because this check
		// comes before checkNotDisposed.
		if(requestCode != this.requestCode) {
			return;
		}
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		flagEndAsync();
		
		// Every failure path below reports once with a null purchase and returns.
		if(data == null) {
			logError("Null data in IAB activity result.");
			reportPurchase(new IabResult(-1002, "Null data in IAB result"), null);
			return;
		}
		int response = getResponseCodeFromBundle(data.getExtras());
		// Success needs both RESULT_OK and a 0 response; a bundle with no RESPONSE_CODE counts as
		// 0.
		if(resultCode == Activity.RESULT_OK && response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if(purchaseData == null || signature == null) {
				logError("IAB returned null purchaseData or dataSignature");
				reportPurchase(new IabResult(-1008, "IAB returned null purchaseData or dataSignature"), null);
				return;
			}
			// Verification runs before parsing, so unverified data never becomes an OwnedPurchase.
			if(!verifyPurchase(purchaseData, signature)) {
				logError("Purchase signature verification FAILED.");
				reportPurchase(new IabResult(-1003, "Signature verification failed."), null);
				return;
			}
			OwnedPurchase purchase;
			try {
				purchase = new OwnedPurchase(purchaseData);
			} catch(JSONException e) {
				logError("Failed to parse purchase data.");
				reportPurchase(new IabResult(-1002, "Failed to parse purchase data."), null);
				return;
			}
			logDebug("Purchase signature successfully verified for sku " + purchase.sku);
			reportPurchase(new IabResult(0, "Success"), purchase);
		} else if(resultCode == Activity.RESULT_OK) {
			// With RESULT_OK but a non-zero response, the service's own code is passed on to the
			// listener.
			logError("Result code was OK but in-app billing response was not OK: " + getResponseDesc(response));
			reportPurchase(new IabResult(response, "Problem purchasing item."), null);
		} else if(resultCode == Activity.RESULT_CANCELED) {
			// A cancel always reports -1005, whatever response the bundle held.
			logDebug("Purchase canceled - Response: " + getResponseDesc(response));
			reportPurchase(new IabResult(-1005, "User canceled."), null);
		} else {
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(response));
			reportPurchase(new IabResult(-1006, "Unknown purchase response."), null);
		}
	}
	
	/**
	 * Purchases are read before item details, and on any failure the partly filled inventory is
	 * dropped. An IabException from the inner queries passes through unchanged; RemoteException
	 * becomes -1001 and JSONException becomes -1002. skus must be non-null.
	 */
	public Inventory queryInventory(List<String> skus) throws IabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		Inventory inventory = new Inventory();
		try {
			queryPurchases(inventory);
			querySkuDetails(inventory, skus);
		} catch(RemoteException e) {
			throw new IabException(-1001, "Remote exception while refreshing inventory.");
		} catch(JSONException e) {
			throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.");
		}
		return inventory;
	}
	
	private void queryPurchases(Inventory inventory) throws RemoteException, JSONException, IabException {
		// Null for the first page; each response's token asks for the next page, until the token
		// is null or empty.
		String continueToken = null;
		do {
			// Only "inapp" purchases are requested, with API version 3.
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", continueToken);
			int response = getResponseCodeFromBundle(owned);
			if(response != 0) {
				logError("getPurchases() failed: " + getResponseDesc(response));
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			// All three lists must be present, even when empty, or the whole query fails with
			// -1002.
			if(!owned.containsKey("INAPP_PURCHASE_ITEM_LIST") || !owned.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				throw new IabException(-1002, "Bad response from getPurchases.");
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data list and the signature list are walked by the same index.
			for(int i = 0; i < dataList.size(); i++) {
				// A purchase that fails verification is logged and skipped, and the query goes on.
				if(verifyPurchase(dataList.get(i), signatureList.get(i))) {
					// A JSONException here aborts the whole inventory query.
					OwnedPurchase purchase = new OwnedPurchase(dataList.get(i));
					// Purchases are keyed by SKU, so a SKU seen twice keeps the last entry.
					inventory.purchases.put(purchase.sku, purchase);
				} else {
					logError("Purchase signature verification FAILED, purchase not added.");
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while(continueToken != null && continueToken.length() > 0);
	}
	
	private void querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException, IabException {
		Bundle query = new Bundle();
		// Copied into an ArrayList because Bundle.putStringArrayList takes that type.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
		// Without DETAILS_LIST the call fails: with the service's code when it is non-zero, or
		// with -1002 when the code is 0.
		if(!details.containsKey("DETAILS_LIST")) {
			int response = getResponseCodeFromBundle(details);
			if(response != 0) {
				logError("getSkuDetails() failed: " + getResponseDesc(response));
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			throw new IabException(-1002, "Bad response from getSkuDetails.");
		}
		// Each details string becomes a BillingItem in the service's order; one malformed entry
		// throws JSONException and fails the whole query.
		for(String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.items.add(new BillingItem(json));
		}
	}
	
	// SHA1withRSA over the purchase data, checked with the base64 X.509 public key. An empty key
	// verifies nothing.
	private boolean verifyPurchase(String purchaseData, String signature) {
		if(key == null || key.length() == 0 || purchaseData == null || signature == null) {
			return false;
		}
		try {
			// The key is decoded and parsed on every call. Bad base64 throws
			// IllegalArgumentException and a bad key throws GeneralSecurityException; both are
			// caught below and count as a failed check.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch(GeneralSecurityException | IllegalArgumentException e) {
			logError("Signature check failed: " + e);
			return false;
		}
	}
	
	/**
	 * Each handled result ends in exactly one call here, and purchase is non-null only on the
	 * success path.
	 */
	private void reportPurchase(IabResult result, OwnedPurchase purchase) {
		if(purchaseListener != null) {
			purchaseListener.onPurchaseFinished(result, purchase);
		}
	}
}
