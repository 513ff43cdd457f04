/*
 * Shows a web page in a WebView with JavaScript on and this package's clients attached, and polls
 * while the activity is visible. onResume posts an enabled flag on the default EventBus and starts
 * a Timer that runs DelayedEventTask every 2 seconds; onPause cancels it.
 */
package com.norterix.qmote.cloud;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.norterix.qmote.R;
import com.norterix.qmote.event.EnabledFlag;

import java.util.Timer;

public class CloudWebActivity extends Activity {
    private String url;
    private WebView webView;
    private Toolbar toolbar = null;
    private Timer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_web);

        webView = (WebView) findViewById(R.id.webView);

        // The launching intent must carry extras with a "url" string. getExtras returns null when
        // there are none, and this read then throws.
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");

        toolbar = (Toolbar) findViewById(R.id.tbCloudWeb);
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));

        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CloudWebViewClient(this));
        webView.setWebChromeClient(new CloudWebChromeClient(this));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, and only leaves the activity, with the back
        // animation, once no earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer accepts no new tasks, so it is dropped here and startPolling builds a
        // new one on the next resume.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startPolling() {
        EventBus.getDefault().post(new EnabledFlag(true));
        timer = new Timer();
        timer.schedule(new DelayedEventTask(this), 0, 2000);
    }
}
