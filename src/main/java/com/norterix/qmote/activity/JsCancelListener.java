package com.norterix.qmote.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelListener implements DialogInterface.OnClickListener {
    final WebJsConfirmClient parent;
    final JsResult result;

    JsCancelListener(final WebJsConfirmClient parent, final JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel button: the page's confirm() call returns false.
        result.cancel();
    }
}
