/*
 * Logs each color the picker reports before OK is pressed. It neither stores nor applies the
 * color; ColorSelectedListener does that on OK.
 */
package com.norterix.qmote.activity;

import com.flask.colorpicker.OnColorSelectedListener;
import com.norterix.qmote.util.Logger;

class ColorChangedLogListener implements OnColorSelectedListener {
    final ColorPickClickListener parent;

    ColorChangedLogListener(ColorPickClickListener owner) {
        parent = owner;
    }

    @Override
    public void onColorSelected(int selectedColor) {
        Logger.debug("ActionSetActivity", "color int:" + Integer.toString(selectedColor));
    }
}
