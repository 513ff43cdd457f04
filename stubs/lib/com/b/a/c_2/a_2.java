// Stand-in for the colour picker library's wheel kinds (the library is not served; names as its callers use them).
package com.b.a.c_2;

public enum a_2 {
    FLOWER
}
