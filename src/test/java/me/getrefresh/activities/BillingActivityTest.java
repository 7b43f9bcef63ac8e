/*
 * Drives BillingActivity in two setups: with no billing service to bind, and with a
 * StoreBillingStub bound in place of the store's in-app billing service. In the second, the stub
 * lists two upgrades and reports one as owned with a signature that fails verification. A purchase
 * then comes back with that same signature. The test follows the Buy tap through the IntentSender
 * request to the store's purchase screen and back through onActivityResult, then checks that
 * neither upgrade counts as bought, even though the preferences cached one as paid.
 */
package me.getrefresh.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;


import me.getrefresh.Host;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.billing.BillingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The billing screen, with and without the store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Product ids double as the preference keys that cache purchase state, as the stale-cache
     * setup below shows for ADS.
     */
    private static final String ADS = "me.getrefresh.remove_ads";
    private static final String BACKUP = "me.getrefresh.backup_restore";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.begin();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity through create, start and resume, then settles so that work queued on
     * starting has run before any assertion.
     */
    private BillingActivity open() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, new Intent(app, BillingActivity.class)).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void withoutBillingServiceShowsError() {
        // No bind intent resolves here, so the activity shows only the error text and hides both
        // the list and the updating label.
        BillingActivity activity = open();
        TextView error = (TextView) activity.findViewById(R.id.tv_billing_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Billing service unavailable on device.", error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.lv_billing_items).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_billing_updating).getVisibility());
    }

    @Test
    public void storeListsUpgradesAndUnverifiedPurchaseChangesNothing() {
        StoreBillingStub store = new StoreBillingStub(app,
                new String[]{ADS, "Remove ads", "No more ads", "1.99"},
                new String[]{BACKUP, "Backup & Restore", "Keep your notes safe", "2.99"});
        // The store says the backup upgrade is owned, but its signature does not verify.
        store.own(BACKUP, "{\"productId\":\"" + BACKUP + "\"}", "c2ln");
        // A stale cache that says paid gives way to what the store holds.
        RefreshMeHelper.getPreferences(app).edit().putBoolean(ADS, true).commit();
        // The bind intent is registered with the package manager, so it resolves, and with the
        // shadow application, so bindService connects to the stub. The service name "X" only has
        // to agree between the two.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "X";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "X"), store);

        BillingActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.lv_billing_items);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_billing_error).getVisibility());
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        View adsRow = rows.getView(0, null, list);
        // A row shows title, description, price and button label. It reads "Buy" despite the
        // cached true value, because the store's list decides.
        assertEquals("Remove ads | No more ads | 1.99 | Buy", Host.text(adsRow));
        assertEquals("Backup & Restore | Keep your notes safe | 2.99 | Buy", Host.text(rows.getView(1, null, list)));

        adsRow.findViewById(R.id.btn_billing_upgrade).performClick();
        // The Buy tap asks the activity to start an IntentSender for a result. Sending it starts
        // the store's purchase activity, whose productId extra names the tapped upgrade.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        buy.send();
        assertEquals(ADS, shadowOf(app).getNextStartedActivity().getStringExtra("productId"));

        // A store-style result: response code 0, purchase data for ADS and the same signature that
        // failed for the owned backup, delivered under the Buy request's code.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + ADS + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        activity.onActivityResult(buy.requestCode, Activity.RESULT_OK, result);
        Host.settle();
        assertTrue(ShadowLog.getLogsForTag(BillingActivity.class.getName()).stream()
                .anyMatch(l -> l.msg.equals("failed to purchase item:Signature verification failed.")));
        // After the failed verification both upgrades read as not purchased, and the row still
        // offers Buy.
        assertFalse(BillingManager.isPurchased(app, ADS));
        assertFalse(BillingManager.isPurchased(app, BACKUP));
        assertEquals("Remove ads | No more ads | 1.99 | Buy", Host.text(list.getAdapter().getView(0, null, list)));
    }
}
