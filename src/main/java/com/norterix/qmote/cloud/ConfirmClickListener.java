/*
 * Answers a page's JavaScript confirm() with true when the dialog's positive button is pressed,
 * releasing the script that waits on the JsResult.
 */
package com.norterix.qmote.cloud;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final CloudWebChromeClient parent;
    final JsResult result;

    ConfirmClickListener(CloudWebChromeClient parent, final JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
