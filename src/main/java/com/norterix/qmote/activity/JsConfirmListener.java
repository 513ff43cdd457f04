/*
 * Answers a page's JavaScript confirm with true when the dialog's positive button is tapped,
 * resolving the pending JsResult.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmListener implements DialogInterface.OnClickListener {
    final WebJsConfirmClient parent;
    final JsResult result;

    JsConfirmListener(final WebJsConfirmClient parent, final JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        result.confirm();
    }
}
