/*
 * Handles the end of a consume request. It logs the outcome and closes the progress dialog before
 * checking the billing helper, so the dialog closes even when the helper is gone. It then shows
 * status 4 on success, or a try-later toast on failure.
 */
package com.norterix.qmote.billing;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
	
	final PurchaseActivity activity;
	
	ConsumeFinishedListener(PurchaseActivity act) {
		activity = act;
	}
	
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Logger.logInfo("PurchaseActivity", "Consumption finished: " + result);
		Logger.logDebug("PurchaseActivity", "purchase: " + purchase);
		Logger.dismissDialog(activity.progressDialog);
		
		// Quit if the billing helper is gone.
		if (activity.iabHelper == null) return;

		if (result.isSuccess()) {
			// 4 is the value PurchaseStatusMap pairs with "purchased".
			activity.showStatus(4);
		} else {
			Logger.showToast(activity.mContext, Toast.LENGTH_SHORT, R.string.caution_c_try_later);
			Logger.logError("PurchaseActivity", "Error while consuming: " + result);
		}
	}
}
