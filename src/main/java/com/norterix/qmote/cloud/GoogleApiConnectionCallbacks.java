/*
 * Signs the user out of Google as soon as the client's GoogleApiClient connects and then
 * disconnects it; a suspended connection is ignored.
 */
package com.norterix.qmote.cloud;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.norterix.qmote.util.Logger;

class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final CloudClient client;

    GoogleApiConnectionCallbacks(CloudClient client) {
        this.client = client;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("QCloud", "mGoogleApiClient onConnected");
        // signOut is only issued while the client reports itself connected.
        if (client.googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(client.googleApiClient);
            client.googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
}
