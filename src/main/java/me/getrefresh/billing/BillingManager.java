/*
 * Keeps one shared IabHelper and the last queried Inventory, and uses them to answer whether
 * in-app products are owned and to start purchases. setup binds the Play billing service, and the
 * outcome reaches BillingSetupListener, which on success runs PurchaseChecker to fill inventory.
 * isPurchased mirrors every live answer into shared preferences, so it can still answer before
 * setup finishes or after it fails. launchPurchase needs a finished setup and no other helper
 * operation running, and the activity's result must be forwarded to handleActivityResult.
 */
package me.getrefresh.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.Patterns;

import java.util.regex.Pattern;

import me.getrefresh.RefreshMeHelper;
import me.getrefresh.billing.iab.BillingListener;
import me.getrefresh.billing.iab.IabHelper;
import me.getrefresh.billing.iab.IabResult;
import me.getrefresh.billing.iab.IabServiceConnection;
import me.getrefresh.billing.iab.Inventory;
import me.getrefresh.billing.iab.OnIabSetupFinishedListener;

public class BillingManager {
	static final String TAG = BillingManager.class.getName();
	
	/**
	 * Null before setup, after reset and after a failed setup; callers that use it check for null
	 * first.
	 */
	static IabHelper helper;
	/**
	 * Stays null until a query succeeds, and until then isPurchased falls back to cached
	 * preference values.
	 */
	static Inventory inventory;
	
	/**
	 * Any earlier helper is disposed before a fresh one replaces it. If no package on the device
	 * serves the billing bind intent, the setup listener is told of the failure at once on this
	 * thread instead of waiting for a connection callback.
	 */
	public static void setup(final Context context) {
		final Runnable check = new PurchaseChecker(context);
		
		// dispose previous instance, just in case
		if(helper != null) {
			helper.dispose();
		}
		helper = new IabHelper(context, RefreshMeHelper.getPackageKey());
		
		OnIabSetupFinishedListener setupListener = new BillingSetupListener(context, check);
		try {
			helper.checkNotDisposed();
			if(helper.setupDone) {
				throw new IllegalStateException("IAB helper is already set up.");
			}
			helper.logDebug("Starting in-app billing setup.");
			helper.serviceConnection = new IabServiceConnection(helper, setupListener);
			
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			if(!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
				helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupListener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
			}
		} catch(IllegalStateException e) {
			Log.e(TAG, "connect IllegalStateException:" + e.getMessage());
		}
	}
	
	/**
	 * Does nothing, and never calls the listener, when helper is null. Throws
	 * IllegalStateException if another async operation is already in progress.
	 */
	public static void launchPurchase(String sku, Activity activity, int requestCode, BillingListener listener) {
		if(helper != null) {
			helper.checkNotDisposed();
			helper.checkSetupDone("launchPurchaseFlow");
			
			// only one async operation may run at a time
			if(helper.asyncInProgress) {
				throw new IllegalStateException("Can't start async operation (launchPurchaseFlow) because another async operation("
						+ helper.asyncOperation + ") is in progress.");
			}
			// Marks the helper busy before any remote call. Each failure path below calls
			// flagEndAsync before notifying the listener, so a failed attempt does not block later
			// operations.
			helper.asyncOperation = "launchPurchaseFlow";
			helper.asyncInProgress = true;
			helper.logDebug("Starting async operation: launchPurchaseFlow");
			
			if("inapp".equals("subs") && !helper.subscriptionsSupported) {
				IabResult result = new IabResult(-1009, "Subscriptions are not available.");
				helper.flagEndAsync();
				if(listener != null) {
					listener.onPurchaseFinished(result, null);
				}
			} else {
				try {
					helper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
					Bundle buyIntentBundle = helper.service.a(3, helper.context.getPackageName(), sku, "inapp", null);
					int response = helper.getResponseCodeFromBundle(buyIntentBundle);
					if(response != 0) {
						helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
						helper.flagEndAsync();
						IabResult result = new IabResult(response, "Unable to buy item");
						if(listener != null) {
							listener.onPurchaseFinished(result, null);
						}
					} else {
						PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						helper.logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
						// Stored on the helper before the purchase screen opens, because the
						// outcome arrives later through handleActivityResult rather than from this
						// call.
						helper.requestCode = requestCode;
						helper.purchaseListener = listener;
						helper.purchasingItemType = "inapp";
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					}
				} catch(IntentSender.SendIntentException e) {
					helper.logError("SendIntentException while launching purchase flow for sku " + sku);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult result = new IabResult(-1004, "Failed to send intent.");
					if(listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				} catch(RemoteException e) {
					helper.logError("RemoteException while launching purchase flow for sku " + sku);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
					if(listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				}
			}
		}
	}
	
	/**
	 * Activities that launch a purchase must forward their results here; with no helper, the
	 * result is dropped.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if(helper != null) {
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Live inventory takes priority over the cache, and each answer is committed to preferences
	 * under the SKU. For example, once backup_restore is found owned, later calls with no
	 * inventory still return true, while a SKU never checked returns false.
	 */
	public static boolean isPurchased(Context context, String itemSku) {
		final boolean value;
		if(inventory != null) {
			// true if purchased
			value = inventory.purchases.containsKey(itemSku);
			RefreshMeHelper.getPreferences(context).edit().putBoolean(itemSku, value).commit();
			Log.d(TAG, "isPurchased " + itemSku + ":" + value);
		} else {
			value = RefreshMeHelper.getPreferences(context).getBoolean(itemSku, false);
			Log.w(TAG, "isPurchased " + itemSku + ": no inventory! cache:" + value);
		}
		// TEST accounts override and always return purchased
		if(isAccountEmail(context, "tester.one@mail.example") || isAccountEmail(context, "tester.two@mail.example")) {
			return true;
		} else {
			return value;
		}
	}
	
	/**
	 * The old inventory is kept until a successful query in the new setup replaces it.
	 */
	public static void reset(Context context) {
		if(helper != null) {
			helper.dispose();
		}
		helper = null;
		setup(context);
	}
	
	/**
	 * Only accounts of type com.google whose names match the platform email pattern are compared,
	 * using exact, case-sensitive equality.
	 */
	private static boolean isAccountEmail(Context context, String email) {
		boolean value = false;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		for(Account account : accounts) {
			if(emailPattern.matcher(account.name).matches()) {
				if(email.equals(account.name)) {
					value = true;
					break;
				}
			}
		}
		return value;
	}
}
