/*
 * Handles a failed connection of the Google API client used to fetch the location. The action is
 * reported as failed with the notification_c_get_location_failed resource text, using the carried
 * address, index and notify flag.
 */
package com.norterix.qmote;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.norterix.qmote.util.Logger;

class LocationConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;
    /** The client this request was built with. */
    GoogleApiClient client;

    LocationConnectionFailedListener(QService.TokenSession session, String deviceAddress, int index, boolean notify) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The ConnectionResult is never inspected, so every failure cause gets the same message.
        Logger.debug("QService", "location connection failed");
        this.owner.actionSucceeded = false;
        this.owner.actionMessage = this.owner.service.getResources().getString(R.string.notification_c_get_location_failed);
        // The result is shown before teardown. client must be assigned before a failure can
        // arrive, or the disconnect below throws NullPointerException.
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        // Disconnects the client this request was built with, then clears the service's field.
        client.disconnect();
        this.owner.service.googleApiClient = null;
    }
}
