/*
 * Completes a send-location action when a fix arrives. It tries to reverse-geocode the fix into a
 * street address, then builds a message from the request's text (or a default resource string), a
 * map link and that address. The message goes out by email or SMS according to the request's
 * contact type. A null location is reported as a failure with the get-location-failed text.
 */
package com.norterix.qmote;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.LocationListener;
import com.norterix.qmote.util.ActionUtil;
import com.norterix.qmote.util.Logger;

import java.io.IOException;

class LocationUpdateListener implements LocationListener {
    /**
     * Supplies the client to disconnect, the session owner, the request, and the address, index
     * and notify flag used for reporting.
     */
    final LocationConnectionCallbacks parent;

    LocationUpdateListener(LocationConnectionCallbacks locationConnectionCallbacks) {
        this.parent = locationConnectionCallbacks;
    }

    @Override
    public void onLocationChanged(Location location) {
        // One fix is enough: stopping the updates here sends one message per request.
        this.parent.client.disconnect();
        if (location != null) {
            String address = "";
            try {
                // With a geocoded value of Main St, address becomes " (Main St)", so the link is
                // followed by a space and the place in parentheses.
                address = " (" + ActionUtil.reverseGeocode(this.parent.owner.service, location) + ")";
            } catch (IOException e) {
                Logger.warn("QService", "fail to get location address");
            } finally {
                // The street address is only appended when reverse geocoding succeeded
                String text = (TextUtils.isEmpty(this.parent.request.getMessage()) ? this.parent.owner.service.getString(R.string.send_current_location_detail_part_1) : this.parent.request.getMessage()) + " http://locator.example/map/" + Double.toString(location.getLatitude()) + "_" + Double.toString(location.getLongitude()) + address;
                Logger.debug("QService", text);
                // Contact type 1 sends email and leaves reporting to EmailSendCallback. Type 0
                // sends an SMS and reports at once. Any other type sends nothing and reports
                // nothing.
                if (this.parent.request.getContactType() == 1) {
                    Logger.debug("QService", "send email");
                    this.parent.owner.service.qmoteApp.cloudService.sendMail(this.parent.request.getContact(), text, new EmailSendCallback(this));
                } else if (this.parent.request.getContactType() == 0) {
                    Logger.debug("QService", "send SMS");
                    // sendSms returns a boolean, so the SMS result is known and reported
                    // synchronously.
                    if (this.parent.owner.service.phoneActions.sendSms(this.parent.request.getContact(), text)) {
                        this.parent.owner.actionSucceeded = true;
                    } else {
                        this.parent.owner.actionSucceeded = false;
                        this.parent.owner.actionMessage = this.parent.owner.service.getResources().getString(R.string.caution_c_fail_send_sms);
                    }
                    this.parent.owner.showActionResult(this.parent.deviceAddress, this.parent.index, this.parent.notify);
                }
            }
        } else {
            this.parent.owner.actionSucceeded = false;
            this.parent.owner.actionMessage = this.parent.owner.service.getResources().getString(R.string.notification_c_get_location_failed);
            this.parent.owner.showActionResult(this.parent.deviceAddress, this.parent.index, this.parent.notify);
        }
    }
}
