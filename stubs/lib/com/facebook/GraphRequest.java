// Stand-in for the Facebook SDK's GraphRequest (the SDK is not served). The Graph API cannot be
// reached from here: a request completes on the main looper with an object holding no fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The access token is ignored here; the SDK's request is sent with it to the Graph API.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /** The fields asked for; none can be fetched. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new JSONObject(), response));
    }
}
