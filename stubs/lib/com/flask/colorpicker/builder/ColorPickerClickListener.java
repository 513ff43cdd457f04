// Stand-in for the colour picker library's OK-button listener (the library is not served; names as its callers use them).
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
