/*
 * Handles the end of a purchase flow. After logging, it returns if the helper is gone. It logs an
 * error on failure or a null purchase, and registers only a "qmote" purchase owned by the current
 * user.
 */
package com.norterix.qmote.billing;

import com.norterix.qmote.util.Logger;

class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
	
	final PurchaseActivity activity;
	
	PurchaseFinishedListener(PurchaseActivity act) {
		activity = act;
	}

	@Override
	public void onPurchaseFinished(IabResult result, Purchase purchase) {
		Logger.logInfo("PurchaseActivity", "Purchase finished: " + result);
		Logger.logDebug("PurchaseActivity", "purchase: " + purchase);

		// Quit if the billing helper is gone.
		if (activity.iabHelper == null) return;

		if (result.isFailure() || purchase == null) {
			Logger.logError("PurchaseActivity", "Error purchasing: " + result);
			return;
		}
		// Other product IDs or owners are dropped without a log.
		if (purchase.getSku().equals("qmote") 
				&& activity.belongsToCurrentUser(purchase)) {
			Logger.logInfo("PurchaseActivity", "Purchase successful.");
			activity.registerVQmote(purchase);
		}
	}
}
