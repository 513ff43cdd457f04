/*
 * Handles the cloud reply to registering a purchase, holding that purchase so a successful reply
 * can trigger its consumption.
 */
package com.norterix.qmote.billing;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class RegisterVqmoteListener implements CloudClient.ResultCallback {
	
	final PurchaseActivity activity;
	final Purchase purchase;
	
	RegisterVqmoteListener(PurchaseActivity act, Purchase info) {
		activity = act;
		purchase = info;
	}

	@Override
	public void onResult(int result, String jsonResult, String message) {
		if (result == 0) {
			Logger.logInfo("PurchaseActivity", "registerVQmote OK");
			// Unlike the failure branch, success leaves the progress dialog open for the consume
			// step that follows.
			activity.consumePurchase(purchase);
		} else {
			Logger.dismissDialog(activity.progressDialog);
			Logger.showToast(activity, Toast.LENGTH_SHORT, R.string.dialog_vq_purchase_fail);
		}
	}
}
