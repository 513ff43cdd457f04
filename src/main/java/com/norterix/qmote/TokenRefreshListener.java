/*
 * On a zero result code, logs the refresh, sends the cloud trigger for the stored address and
 * payload, runs every action queued in the session with them and empties the queue. Any other code
 * logs the result value and marks the session's pending action as failed.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.util.Logger;

class TokenRefreshListener implements CloudClient.ValueCallback {
	final QService.TokenSession session;
	final String address;
	final byte[] payload;

	TokenRefreshListener(final QService.TokenSession session,final String address, final byte[] payload) {
		this.session = session;
		this.address = address;
		this.payload = payload;
	}

	@Override
	public void onValueResult(final CloudClient.ValueResult result) {
		if(result.code == 0) {
			Logger.i("QService", address + ": token refreshed");
			session.sendCloudTrigger(address, payload, null);
			for (Action action : session.actionList) {
				session.executeAction(action, address, payload, null);
			}
			// Cleared only after every queued action has run with this address and payload.
			session.actionList.clear();
		} else {
			Logger.e("QService", result.value);
			// The failure path leaves the queued actions in place.
			session.actionSucceeded = false;
			session.actionMessage = session.service.getResources().getString(R.string.caution_c_try_later);
		}
	}
}
