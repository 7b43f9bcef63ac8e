/*
 * Shows the in-app billing inventory as a list, with an updating label while it loads and an error
 * label when there is nothing to show. Each resume shows the updating label and passes this
 * activity to BillingManager.setup. showInventory hides that label, then either builds the list
 * adapter or swaps new items into the existing one. A successful remove-ads purchase runs setup
 * again to reload the inventory. Purchase-flow results reaching onActivityResult go to
 * BillingManager before the superclass sees them.
 */
package me.getrefresh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import me.getrefresh.R;
import me.getrefresh.adapters.BillingAdapter;
import me.getrefresh.billing.BillingManager;
import me.getrefresh.billing.iab.BillingListener;
import me.getrefresh.billing.iab.IabResult;
import me.getrefresh.billing.iab.Inventory;
import me.getrefresh.billing.iab.OwnedPurchase;

public class BillingActivity extends BaseActivity implements BillingListener {

	private ListView list;
	private TextView errorText;
	private TextView updatingText;

	private String tag = BillingActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing_layout);

		list = (ListView) findViewById(R.id.lv_billing_items);
		errorText = (TextView) findViewById(R.id.tv_billing_error);
		updatingText = (TextView) findViewById(R.id.tv_billing_updating);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The label is shown before setup starts, so it stays visible until showInventory hides
		// it.
		updatingText.setVisibility(View.VISIBLE);
		BillingManager.setup(this);
	}

	/** {@inheritDoc} */
	@Override
	public final void onPurchaseFinished(IabResult result, OwnedPurchase info) {
		boolean isFailure = !result.isSuccess();

		if (isFailure) {
			Log.d(tag, "failed to purchase item:" + result.message);
		} else {
			// Calling equals on the literal means a null sku fails the check instead of throwing.
			// Successful purchases of other SKUs leave the inventory as it is.
			if ("me.getrefresh.remove_ads".equals(info.sku)) {
				// the remove ads purchase went through
				// refresh the inventory
				BillingManager.setup(this);
			}
		}
	}

	/**
	 * Shows all the items from the inventory. Updating the text label to a related error message.
	 * 
	 * @param inventory to display items from
	 * @param message to display
	 */
	public final void showInventory(Inventory inventory, String message) {
		updatingText.setVisibility(View.GONE);
		// A null inventory, or one with zero items, takes the error branch.
		if (inventory != null && inventory.getItems().size() > 0) {
			BillingAdapter adapter = (BillingAdapter) list.getAdapter();
			// The adapter is created only on the first inventory. Later calls replace its
			// inventory and items in place and notify the list.
			if (adapter == null) {
				adapter = new BillingAdapter(this, inventory.getItems(), inventory);
				list.setAdapter(adapter);
			} else {
				List items = inventory.getItems();
				adapter.inventory = inventory;
				adapter.items = items;
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
			}
			list.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			// A null message leaves the error label with whatever text it already had.
			if (message != null) {
				errorText.setText(message);
			}
		}
	}

	/**
	 * Handles the result of the purchase activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		BillingManager.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
