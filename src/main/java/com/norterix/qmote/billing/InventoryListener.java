/*
 * Receives the owned-items query result. It acts only when the helper still exists and the query
 * succeeded. If the inventory holds a "qmote" purchase owned by the current user, it hands it to
 * the activity for registration.
 */
package com.norterix.qmote.billing;

import com.norterix.qmote.util.Logger;

class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
	
	final PurchaseActivity activity;
	
	InventoryListener(PurchaseActivity act) {
		activity = act;
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// Quit if the billing helper is gone.
		if (activity.iabHelper == null) return;

		if (result.isFailure()) {
			Logger.logError("PurchaseActivity", "Failed to query inventory: " + result);
			return;
		}

		Purchase purchase = inventory.getPurchase("qmote");
		// A missing or foreign purchase ends here with no log.
		if (purchase == null || !activity.belongsToCurrentUser(purchase)) {
			return;  // Die silently
		}
		Logger.logInfo("PurchaseActivity", "Query inventory: Has purchase");
		activity.registerVQmote(purchase);
	}
}
