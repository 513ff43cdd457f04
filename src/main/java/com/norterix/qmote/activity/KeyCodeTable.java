package com.norterix.qmote.activity;

import android.util.SparseArray;

/**
 * Fixed lookup table from a row of the function list to its function code
 */
final class KeyCodeTable extends SparseArray<Integer> {
    /**
     * Maps indices 0 to 25 onto a reordering of the same range, so each code appears once; for
     * example, index 2 gives 3.
     */
    KeyCodeTable() {
        put(0, 0);
        put(1, 1);
        put(2, 3);
        put(3, 9);
        put(4, 15);
        put(5, 10);
        put(6, 22);
        put(7, 11);
        put(8, 21);
        put(9, 2);
        put(10, 12);
        put(11, 5);
        put(12, 14);
        put(13, 6);
        put(14, 8);
        put(15, 4);
        put(16, 7);
        put(17, 17);
        put(18, 19);
        put(19, 16);
        put(20, 18);
        put(21, 23);
        put(22, 25);
        put(23, 24);
        put(24, 13);
        put(25, 20);
    }
}
