// Stand-in for the colour picker library's colour listener (the library is not served; names as its callers use them).
package com.b.a;

public interface f {
    void eg(int selectedColor);
}
