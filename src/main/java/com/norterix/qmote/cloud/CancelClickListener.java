/*
 * Answers a page's JavaScript confirm() with cancel. The dialog uses it for both the negative
 * button and any dismissal, so the JsResult waiting in the page is always resolved even when no
 * button is pressed.
 */
package com.norterix.qmote.cloud;

import android.content.DialogInterface;
import android.webkit.JsResult;

class CancelClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final CloudWebChromeClient parent;
    final JsResult result;

    CancelClickListener(CloudWebChromeClient parent, final JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or a tap outside: the page's confirm() call returns false too.
        result.cancel();
    }
}
