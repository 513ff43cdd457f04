package com.norterix.qmote.billing;

import android.content.IntentFilter;

import com.norterix.qmote.util.Logger;

class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
	
	final PurchaseActivity activity;
	
	SetupFinishedListener(PurchaseActivity act) {
		activity = act;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			// On failure the activity backs out first, and then the result is logged.
			activity.onBackPressed();
			Logger.logError("PurchaseActivity", "Problem setting up in-app billing: " + result);
			return;
		}
		// Quit if the billing helper is gone.
		if (activity.iabHelper == null) return;
		
		// Register for broadcast messages about updated purchases.
		activity.inventoryReceiver = new InventoryReceiver(activity);
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		activity.registerReceiver(activity.inventoryReceiver, broadcastFilter);
		
		// Billing is set up; query the inventory of owned items.
		Logger.logDebug("PurchaseActivity", "Setup successful. Querying inventory.");
		// If another async operation is running, the query is skipped and only logged. No retry
		// follows.
		try {
			activity.iabHelper.queryInventoryAsync(activity.inventoryListener);
		} catch (IabHelper.AsyncInProgressException e) {
			Logger.logError("PurchaseActivity", "Error querying inventory. Another async operation in progress.");
		}
	}
}
