/*
 * Opens a color picker dialog for the action detail fragment when clicked.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

class ColorPickClickListener implements View.OnClickListener {
    final ActionSetActivity.ActionDetailFragment fragment;

    ColorPickClickListener(ActionSetActivity.ActionDetailFragment detailFragment) {
        fragment = detailFragment;
    }

    @Override
    public void onClick(View view) {
        // The picker uses a flower wheel, density 12 and only a lightness slider. Picks are just
        // logged until OK hands the color to ColorSelectedListener, and cancel does nothing. The
        // title and button labels are fixed strings, not resources.
        ColorPickerDialogBuilder.with(fragment.getActivity())
                .setTitle("Choose color")
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .lightnessSliderOnly()
                .setOnColorSelectedListener(new ColorChangedLogListener(this))
                .setPositiveButton("ok", new ColorSelectedListener(this))
                .setNegativeButton("cancel", new ColorCancelListener(this))
                .build().show();
    }
}
