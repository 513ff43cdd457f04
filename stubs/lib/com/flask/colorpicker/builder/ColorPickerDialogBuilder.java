// Stand-in for the colour picker library's dialog builder (the library is not served; member names
// as its callers use them). The dialog shows a preview, white plus a row of evenly spaced hues
// (as many as the density) to tap, and, once lightnessSliderOnly() is called, a lightness bar.
// Every change goes to the colour listener; OK hands the chosen colour on.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private static final int PER_ROW = 6;

    private final Context context;
    private String title;
    private int density = 12;
    private boolean lightnessBar;
    private OnColorSelectedListener colorListener;
    private String okText;
    private ColorPickerClickListener okListener;
    private String cancelText;
    private DialogInterface.OnClickListener cancelListener;

    private int baseColor = Color.WHITE;
    private float lightness = 1f;
    private View preview;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Only one kind of wheel exists; the swatches look the same for it. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /**
     * Here the density is the number of hues in the swatch rows; in the library it sets how many
     * rings of circles the wheel draws.
     */
    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    /**
     * Here the bar appears only after this call, while the library shows lightness and alpha
     * sliders by default and this call drops the alpha one.
     */
    public ColorPickerDialogBuilder lightnessSliderOnly() {
        lightnessBar = true;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener listener) {
        okText = text;
        okListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        cancelText = text;
        cancelListener = listener;
        return this;
    }

    private int color() {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[2] = lightness;
        return Color.HSVToColor(hsv);
    }

    private void changed() {
        preview.setBackgroundColor(color());
        if (colorListener != null) {
            colorListener.onColorSelected(color());
        }
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    public AlertDialog build() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        preview = new View(context);
        preview.setBackgroundColor(color());
        content.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        LinearLayout row = null;
        for (int i = 0; i <= density; i++) {
            final int swatch = i == 0 ? Color.WHITE : Color.HSVToColor(new float[]{360f * (i - 1) / density, 1f, 1f});
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                content.addView(row);
            }
            View view = new View(context);
            view.setBackgroundColor(swatch);
            view.setOnClickListener(v -> {
                baseColor = swatch;
                changed();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(36));
            params.setMargins(dp(2), dp(4), dp(2), dp(0));
            row.addView(view, params);
        }

        if (lightnessBar) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(100);
            bar.setProgress(100);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    lightness = progress / 100f;
                    changed();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(bar);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(content);
        if (okText != null) {
            builder.setPositiveButton(okText, (dialog, which) -> okListener.onClick(dialog, color(), new Integer[]{color()}));
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        return builder.create();
    }
}
