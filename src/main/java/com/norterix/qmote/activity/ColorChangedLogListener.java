package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;

class ColorChangedLogListener implements com.b.a.f {
    final ColorPickClickListener parent;

    ColorChangedLogListener(ColorPickClickListener owner) {
        parent = owner;
    }

    /**
     * Only logs each color change; nothing is stored until OK.
     */
    @Override
    public void eg(int selectedColor) {
        Logger.debug("ActionSetActivity", "color int:" + Integer.toString(selectedColor));
    }
}
