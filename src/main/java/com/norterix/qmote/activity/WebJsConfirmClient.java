package com.norterix.qmote.activity;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norterix.qmote.R;

/**
 * Handle js confirm action
 */
class WebJsConfirmClient extends WebChromeClient {
    final WebActivity activity;

    WebJsConfirmClient(final WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new JsConfirmListener(this, result))
                .setNegativeButton(R.string.dialog_cancel, new JsCancelListener(this, result))
                .setOnCancelListener(new JsCancelListener(this, result))
                .show();
        // Returning true tells the WebView that this dialog owns the confirm. One of its buttons,
        // or cancelling it with back or a tap outside, then calls confirm or cancel on result.
        return true;
    }
}
