/*
 * Shows a page's JavaScript confirm() as a native dialog over the hosting activity. OK confirms
 * the JsResult, while Cancel, Back or a tap outside cancels it, so the page always gets an answer.
 */
package com.norterix.qmote.cloud;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norterix.qmote.R;

class CloudWebChromeClient extends WebChromeClient {
    final CloudWebActivity activity;

    CloudWebChromeClient(CloudWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.dialog_ok,
                new ConfirmClickListener(this, result)).setNegativeButton(R.string.dialog_cancel,
                new CancelClickListener(this, result)).setOnCancelListener(
                new CancelClickListener(this, result)).show();
        // Returning true tells WebView that the dialog is handled here, so it shows none of its
        // own and waits for the JsResult.
        return true;
    }
}
