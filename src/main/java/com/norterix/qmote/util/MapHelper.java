/*
 * Turns a place name into a point and a point into an address with the platform Geocoder, each
 * call on a new thread. searchPlace and lookupAddress build a task that holds the application
 * context and the callback. The task's run does the lookup, turns the first Address into one line
 * of text and hands the result to deliver. deliver posts a ResultTask to the main looper, which
 * calls the callback, so the caller's code never runs on the worker. No state is shared between
 * calls.
 */
package com.norterix.qmote.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Place search and address lookup through the platform Geocoder. The lookup runs on a worker
 * thread and the callback runs on the main thread.
 */
public class MapHelper {
    static final String TAG = "MapHelper";
    /** Half the side, in degrees, of the box around the bias location searched first. */
    static final double BIAS_SPAN = 0.5;

    /**
     * Both lookups report through this one method. A search gives the place's text and point; a
     * lookup gives the address text and the point it was asked about.
     */
    public interface LocationCallback {
        void onSearchFinished(String address, LatLng location);
    }

    /**
     * Finds the place named by query, first near bias (when given), then anywhere. On failure the
     * location passed back is null.
     */
    public static void searchPlace(Location bias, Context context, String query, LocationCallback callback) {
        // The worker keeps only the application context, so an activity passed in is not held for
        // the length of the lookup.
        new Thread(new SearchTask(context.getApplicationContext(), bias, query, callback)).start();
    }

    /**
     * Finds the address of a point. On failure the address passed back is empty. With a null
     * callback nobody wants the address, so nothing is looked up.
     */
    public static void lookupAddress(Context context, LatLng location, LocationCallback callback) {
        if (callback == null) return;
        new Thread(new LookupTask(context.getApplicationContext(), location, callback)).start();
    }

    /**
     * Joins the address lines with ", " and skips null lines. Indexes run from 0 to
     * getMaxAddressLineIndex inclusive, which is -1 when there are no lines, and that gives an
     * empty string. Example: lines "A", null, "B" give "A, B".
     */
    static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (address.getAddressLine(i) == null) continue;
            // The separator goes only between kept lines, so a skipped first line leaves no
            // leading comma.
            if (text.length() > 0) text.append(", ");
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    static void deliver(LocationCallback callback, String address, LatLng location) {
        // A fresh Handler on the main looper, so the callback runs on the main thread whichever
        // worker calls this.
        new Handler(Looper.getMainLooper()).post(new ResultTask(callback, address, location));
    }

    private static final class SearchTask implements Runnable {
        final Context context;
        final Location bias;
        final String query;
        final LocationCallback callback;

        SearchTask(Context context, Location bias, String query, LocationCallback callback) {
            this.context = context;
            this.bias = bias;
            this.query = query;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Defaults for the failure result: empty text and no point.
            String address = "";
            LatLng location = null;
            try {
                if (Geocoder.isPresent()) {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> found = null;
                    if (bias != null) {
                        // Asks for one result inside a box 2 × BIAS_SPAN degrees on a side,
                        // centred on bias. Example: a bias of 25.03, 121.56 gives the corners
                        // 24.53, 121.06 and 25.53, 122.06.
                        found = geocoder.getFromLocationName(query, 1,
                                bias.getLatitude() - BIAS_SPAN, bias.getLongitude() - BIAS_SPAN,
                                bias.getLatitude() + BIAS_SPAN, bias.getLongitude() + BIAS_SPAN);
                    }
                    // With no bias, or nothing found inside the box, the search runs again without
                    // bounds.
                    if (found == null || found.isEmpty()) {
                        found = geocoder.getFromLocationName(query, 1);
                    }
                    // A hit without coordinates counts as not found, so its text is not passed
                    // back either.
                    if (found != null && !found.isEmpty()
                            && found.get(0).hasLatitude() && found.get(0).hasLongitude()) {
                        Address place = found.get(0);
                        address = addressText(place);
                        location = new LatLng(place.getLatitude(), place.getLongitude());
                    }
                } else {
                    Logger.error(TAG, "no geocoder");
                }
            } catch (Exception e) {
                // Any exception, such as an IOException from the geocoding service, ends in the
                // failure result and is only logged.
                Logger.error(TAG, e.toString());
            }
            // This sits outside the try, so the callback is called exactly once whether the lookup
            // worked or not.
            deliver(callback, address, location);
        }
    }

    private static final class LookupTask implements Runnable {
        final Context context;
        final LatLng location;
        final LocationCallback callback;

        LookupTask(Context context, LatLng location, LocationCallback callback) {
            this.context = context;
            this.location = location;
            this.callback = callback;
        }

        @Override
        public void run() {
            String address = "";
            try {
                if (Geocoder.isPresent()) {
                    // A null location throws inside the try, so the caller still gets an empty
                    // address.
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.latitude, location.longitude, 1);
                    if (found != null && !found.isEmpty()) {
                        address = addressText(found.get(0));
                    }
                } else {
                    Logger.error(TAG, "no geocoder");
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            // The point passed back is the one asked about, unchanged, even on failure.
            deliver(callback, address, location);
        }
    }

    private static final class ResultTask implements Runnable {
        final LocationCallback callback;
        final String address;
        final LatLng location;

        ResultTask(LocationCallback callback, String address, LatLng location) {
            this.callback = callback;
            this.address = address;
            this.location = location;
        }

        @Override
        public void run() {
            callback.onSearchFinished(address, location);
        }
    }
}
