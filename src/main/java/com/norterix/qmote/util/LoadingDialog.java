/*
 * A Dialog whose only content is a ProgressBar built in code. The caller chooses the theme and
 * whether the back key can cancel it.
 */
package com.norterix.qmote.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while a request runs.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setCancelable(cancelable);
        setContentView(new ProgressBar(context));
    }
}
