// Stand-in for the colour picker library's wheel kinds (the library is not served; names as its callers use them).
package com.flask.colorpicker;

public class ColorPickerView {
    /**
     * Only FLOWER exists here; the library also offers CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }
}
