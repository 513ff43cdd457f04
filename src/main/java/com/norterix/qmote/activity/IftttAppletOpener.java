/*
 * Opens the IFTTT applets page in a browser once the ott request finishes.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.net.Uri;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class IftttAppletOpener implements CloudClient.ResultCallback {

    final PlatformActivity activity;

    IftttAppletOpener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int statusCode, String ott, String message) {
        Logger.hideLoading(activity.loader);

        // The page opens even when the request failed; only status 0 appends the value. For
        // example, ott "abc" gives serverUrl + "/users/ifttt_applets?ott=abc".
        String url = CloudClient.serverUrl + "/users/ifttt_applets";
        if (statusCode == 0) {
            url += "?ott=" + ott;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
