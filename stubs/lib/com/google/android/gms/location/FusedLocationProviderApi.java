// Stand-in for Google Play services' fused location provider (the library is not served). It hands on
// to Android's LocationManager: GPS for high accuracy, the network provider otherwise (each falling back
// to the other when disabled), delivering fixes on the main looper until the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String first = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = first.equals(LocationManager.GPS_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = manager.isProviderEnabled(first) ? first
                : manager.isProviderEnabled(second) ? second : null;
        if (provider == null) {
            return;     // no provider is on: no fix can come, as with the real service
        }
        final android.location.LocationListener forward = listener::onLocationChanged;
        // Updates come as often as the provider gives them; the real service paces them by the
        // request's interval, which this LocationRequest cannot carry.
        manager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
        client.keepUntilDisconnect(() -> manager.removeUpdates(forward));
    }
}
