package com.norterix.qmote.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norterix.qmote.util.Logger;

/**
 * The client will handle url clicks in web page
 */
class WebLinkClient extends WebViewClient {
    final WebActivity activity;

    WebLinkClient(final WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logDebug("WebActivity", url);
        if (url.startsWith("qmote://")) {
            Logger.logDebug("WebActivity", url);
            try {
                // className has to hold a fully qualified class name; otherwise the error is
                // logged and nothing else happens.
                final Class<?> serviceClass = Class.forName(activity.className);
                final Intent returnIntent = new Intent(activity, serviceClass);
                activity.handleRedirect(returnIntent);
            } catch (ClassNotFoundException e) {
                Logger.logError("WebActivity", "service class not found");
            }
            // True tells the WebView that the URL was handled here, so it is not loaded.
            return true;
        }
        // if not a qmote url,load it as default
        view.loadUrl(url);
        return false;
    }
}
