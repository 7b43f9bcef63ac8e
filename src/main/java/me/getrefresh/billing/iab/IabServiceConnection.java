/*
 * Bound-service callback for billing setup. On connect it stores the service stub in the helper,
 * asks whether billing v3 in-app items are supported, and sets setupDone only on a 0 response.
 * Every path reports exactly one IabResult to the listener, except when the helper has already
 * been disposed.
 */
package me.getrefresh.billing.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Finishes the billing setup once the store's billing service is connected and reports the
 * result through the setup listener.
 */
public final class IabServiceConnection implements ServiceConnection {
	final IabHelper helper;
	final OnIabSetupFinishedListener listener;
	
	public IabServiceConnection(IabHelper helper, OnIabSetupFinishedListener listener) {
		this.helper = helper;
		this.listener = listener;
	}
	
	@Override public void onServiceConnected(ComponentName name, IBinder binder) {
		// A connection arriving after dispose is dropped and the listener hears nothing;
		// helper.context is already null by then.
		if(helper.disposed) {
			return;
		}
		helper.logDebug("Billing service connected.");
		helper.service = IInAppBillingService.Stub.asInterface(binder);
		String packageName = helper.context.getPackageName();
		try {
			helper.logDebug("Checking for in-app billing 3 support.");
			int response = helper.service.isBillingSupported(3, packageName, "inapp");
			// On a non-zero answer setupDone stays false, and the service's own code is reported.
			if(response != 0) {
				listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
				return;
			}
			helper.setupDone = true;
		} catch(RemoteException e) {
			listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
			return;
		}
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}
	
	@Override public void onServiceDisconnected(ComponentName name) {
		helper.logDebug("Billing service disconnected.");
		// setupDone is left unchanged here; only the stub is cleared.
		helper.service = null;
	}
}
