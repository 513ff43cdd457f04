/*
 * Applies the color confirmed with OK. It stores the color on the fragment as pickedColor and
 * passes it to setBulbColor; the array of other wheel colors is ignored.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;

import com.flask.colorpicker.builder.ColorPickerClickListener;

class ColorSelectedListener implements ColorPickerClickListener {
    final ColorPickClickListener parent;

    ColorSelectedListener(ColorPickClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        parent.fragment.pickedColor = selectedColor;
        parent.fragment.setBulbColor(selectedColor);
    }
}
