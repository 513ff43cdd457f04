// Stand-in for the colour picker library's colour listener (the library is not served; names as its callers use them).
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
