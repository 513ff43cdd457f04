package com.norterix.qmote.cloud;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norterix.qmote.R;
import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.util.Logger;

class CloudWebViewClient extends WebViewClient {
    final CloudWebActivity activity;

    CloudWebViewClient(CloudWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        if (url.startsWith("qmote://lifx_auth")) {
            try {
                Intent i = new Intent(activity,ActionSetActivity.class);
                url = url.substring(url.indexOf("?") + 1);
                String[] temp = url.split("&");
                for(int counter=0; counter<temp.length; counter++) {
                    String[] vals = temp[counter].split("=");
                    // A pair without '=' makes vals[1] throw, and the catch below logs it, so no
                    // activity is started.
                    i.putExtra(vals[0],vals[1]);
                }

                Logger.verbose("WebActivity", "got re-direct and code");

                // CLEAR_TOP with SINGLE_TOP reuses an existing ActionSetActivity, closing the
                // activities above it and delivering the intent to it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(i);
                activity.overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
            } catch (Exception e) {
                Logger.error("WebActivity", e.toString());
            }
            // The redirect counts as handled even when parsing failed, so WebView never loads the
            // custom scheme.
            result = true;
        } else {
            view.loadUrl(url);
            result = false;
        }
        return result;
    }
}
