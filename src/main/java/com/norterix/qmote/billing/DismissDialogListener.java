/*
 * Negative-button handler for a message dialog; it just dismisses the dialog and does nothing with
 * the purchase activity.
 */
package com.norterix.qmote.billing;

import com.norterix.qmote.fragment.MessageDialog;

class DismissDialogListener implements MessageDialog.NegativeListener {
	
	final PurchaseActivity activity;
	
	DismissDialogListener(PurchaseActivity act) {
		activity = act;
	}

	@Override
	public void onClick(MessageDialog dialog) {
		dialog.dismiss();
	}

}
