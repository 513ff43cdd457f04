/*
 * Answers a page's JavaScript confirm with false, both from the dialog's negative button and when
 * the dialog is cancelled.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final WebJsConfirmClient parent;
    final JsResult result;

    JsCancelListener(final WebJsConfirmClient parent, final JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The JsResult has to be answered, or the page keeps waiting on its confirm call.
        result.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Back key or a tap outside: the page's confirm() call returns false too.
        result.cancel();
    }
}
