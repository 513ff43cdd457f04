/*
 * Handles the cloud verification reply. It always closes the progress dialog first, then opens the
 * main activity with the returned JSON and message when the code is 0, or shows an error toast
 * otherwise.
 */
package com.norterix.qmote.billing;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class PurchaseVerifyListener implements CloudClient.ResultCallback {
	
	final PurchaseActivity activity;
		
	PurchaseVerifyListener(PurchaseActivity act) {
		activity = act;
	}
	
	@Override
	public void onResult(int result, String jsonResult, String message) {
		Logger.dismissDialog(activity.progressDialog);
		if (result == 0) {
			activity.startMainActivity(jsonResult, message);
		} else {
			Logger.showToast(activity, Toast.LENGTH_SHORT, R.string.something_wrong);
		}
	}

}
