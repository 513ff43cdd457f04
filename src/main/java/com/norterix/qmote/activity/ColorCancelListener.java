/*
 * The color picker's cancel handler has an empty body, so the previously picked color stays
 * untouched.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;

class ColorCancelListener implements DialogInterface.OnClickListener {
    final ColorPickClickListener parent;

    ColorCancelListener(ColorPickClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
