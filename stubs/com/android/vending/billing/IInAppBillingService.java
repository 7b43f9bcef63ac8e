// Stand-in for the store's in-app billing service interface (billing API v3), written by hand in place of the AIDL-generated one.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	
	// Answers with RESPONSE_CODE and DETAILS_LIST for the SKUs in ITEM_ID_LIST.
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	
	// The buy-intent method, under the name the app calls it by; answers with RESPONSE_CODE and BUY_INTENT.
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	// Answers with RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		// Only an in-process service is reachable (as Robolectric binds it); there is no remote proxy, so any other binder gives null.
		public static IInAppBillingService asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
		}
		
		@Override public IBinder asBinder() {
			return this;
		}
	}
}
