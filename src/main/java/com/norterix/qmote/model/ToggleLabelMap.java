/*
 * Maps state codes 1, 2 and 3 to the on, off and toggle string resources.
 */
package com.norterix.qmote.model;

import android.util.SparseArray;

import com.norterix.qmote.R;

final class ToggleLabelMap extends SparseArray<Integer> {
  ToggleLabelMap() {
    append(1, R.string.on);
    append(2, R.string.off);
    append(3, R.string.toggle);
  }
}
