/*
 * Click handler that routes a tap to the purchase activity's own back-press handling.
 */
package com.norterix.qmote.billing;

import android.view.View;

class BackClickListener implements android.view.View.OnClickListener {

	final PurchaseActivity activity;
	
	BackClickListener(PurchaseActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}

}
