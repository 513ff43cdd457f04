/*
 * Shows a bridge's authorization page in a WebView, titled by the "type" extra. The page's links
 * go to WebLinkClient and its JavaScript dialogs to WebJsConfirmClient; both hold this activity. A
 * redirect is handed to handleRedirect, which brings the caller back and closes the page. Back
 * first steps through the page history.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.norterix.qmote.R;

/**
 * Authorization page of a light/thermostat bridge (CloudApiClient.openAuthorizationPage). Extras:
 * "url" the page, "class" the caller's class name, "type" 1 lifx, 2 hue, 3 other. The qmote://
 * redirect returns to the caller through handleRedirect.
 */
public class WebActivity extends Activity {
    String className;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        className = intent.getStringExtra("class");
        // A missing type defaults to 3 and gets the same title as every type other than 1 and 2.
        int type = intent.getIntExtra("type", 3);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbWeb);
        toolbar.setNavigationOnClickListener(new WebBackClickListener(this));
        if (type == 1) {
            toolbar.setTitle(R.string.function_lifx);
        } else if (type == 2) {
            toolbar.setTitle(R.string.function_hue);
        } else {
            toolbar.setTitle(R.string.function_nest);
        }

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is turned on so the authorization page can work in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebLinkClient(this));
        webView.setWebChromeClient(new WebJsConfirmClient(this));
        webView.loadUrl(url);
    }

    /**
     * Brings the existing caller back to the top (its onNewIntent goes on with the link) and closes
     * this page.
     */
    final void handleRedirect(Intent intent) {
        // CLEAR_TOP removes this page and anything else above the caller, and SINGLE_TOP hands the
        // intent to the caller's existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        // Runs after finish so the closing page uses the back animation.
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history, then closes the page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }
    }
}
