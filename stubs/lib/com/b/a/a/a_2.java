// Stand-in for the colour picker library's OK-button listener (the library is not served; names as its callers use them).
package com.b.a.a;

import android.content.DialogInterface;

public interface a_2 {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
