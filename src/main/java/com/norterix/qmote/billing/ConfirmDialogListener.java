/*
 * Positive-button handler for a message dialog: asks the purchase activity to run getVQmote, then
 * dismisses the dialog.
 */
package com.norterix.qmote.billing;

import com.norterix.qmote.fragment.MessageDialog;

class ConfirmDialogListener implements MessageDialog.PositiveListener {
	
	final PurchaseActivity activity;
	
	ConfirmDialogListener(PurchaseActivity act) {
		activity = act;
	}

	@Override
	public void onClick(MessageDialog dialog) {
		activity.getVQmote();
		dialog.dismiss();
	}

}
