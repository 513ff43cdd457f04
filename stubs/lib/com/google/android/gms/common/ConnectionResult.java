// Stand-in for Google Play services' ConnectionResult (the library is not served): the outcome of a client connection.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** An API the client asked for cannot be served on this device. */
    public static final int API_UNAVAILABLE = 16;

    /**
     * Nothing reads this here; the real class exposes it through getErrorCode.
     */
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
