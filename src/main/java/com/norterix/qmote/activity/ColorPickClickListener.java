package com.norterix.qmote.activity;

import android.view.View;

class ColorPickClickListener implements View.OnClickListener {
    final ActionSetActivity.ActionDetailFragment fragment;

    ColorPickClickListener(ActionSetActivity.ActionDetailFragment detailFragment) {
        fragment = detailFragment;
    }

    /**
     * Opens a new color dialog on each click. ColorSelectedListener stores the pick on OK, cancel
     * keeps the previous pickedColor, and ColorChangedLogListener only logs.
     */
    @Override
    public void onClick(View view) {
        com.b.a.a.b_2.Z(fragment.getActivity())
                .ah("Choose color")
                .a(com.b.a.c_2.a_2.FLOWER)
                .ej(12)
                .rr()
                .b(new ColorChangedLogListener(this))
                .a("ok", new ColorSelectedListener(this))
                .c("cancel", new ColorCancelListener(this))
                .rs().show();
    }
}
