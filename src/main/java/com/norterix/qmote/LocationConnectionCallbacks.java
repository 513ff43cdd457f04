/*
 * Runs when the Google API client for a send-location action connects. It picks a location
 * priority based on whether GPS is enabled and registers a LocationUpdateListener, which finishes
 * the action when a fix arrives. If the request is refused with a SecurityException, the action is
 * reported as failed with the exception text, and the client is disconnected and dropped from the
 * service. The contact, message and contact type come from the request object; the device address,
 * index and notify flag are carried through for showActionResult.
 */
package com.norterix.qmote;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.util.Logger;

class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final QService.TokenSession owner;
    /**
     * LocationUpdateListener reads this for the message text, the contact and the contact type.
     */
    final ApiError request;
    final String deviceAddress;
    final int index;
    final boolean notify;
    /** The client this request was built with; LocationUpdateListener stops it after the first fix. */
    GoogleApiClient client;

    LocationConnectionCallbacks(QService.TokenSession session, ApiError request, String deviceAddress, int index, boolean notify) {
        this.owner = session;
        this.request = request;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
    }

    /**
     * Does nothing: a suspension neither reports a result nor disconnects the client.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("QService", "location onConnect");
        try {
            // The LocationManager is stored on the service and fetched again on every connection.
            this.owner.service.locationManager = (LocationManager) this.owner.service.getSystemService(Context.LOCATION_SERVICE);
            LocationRequest locationRequest = new LocationRequest();
            // High accuracy is kept when GPS is enabled; otherwise
            // balanced power accuracy is used.
            int accuracyLevel = LocationRequest.PRIORITY_HIGH_ACCURACY;
            if (this.owner.service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.verbose("QService", "GPS");
            } else {
                Logger.verbose("QService", "Internet");
                accuracyLevel = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            }
            locationRequest.setPriority(accuracyLevel);
            // The listener is bound to this object so that it can reach the client, owner and
            // request. A missing location permission makes this call throw the SecurityException
            // handled below.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, new LocationUpdateListener(this));
        } catch (SecurityException e) {
            this.owner.actionSucceeded = false;
            this.owner.actionMessage = e.toString();
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
            // client must be assigned before this callback runs, because both the request above
            // and this disconnect use it.
            client.disconnect();
            this.owner.service.googleApiClient = null;
        }
    }
}
