/*
 * Orders camera sizes by pixel area, largest first, so choosePreviewSize checks bigger sizes first
 * and falls back to the largest survivor. For example, 1280x720 sorts ahead of 640x480, and equal
 * areas compare as 0.
 */
package com.norterix.qmote.camera;

import android.hardware.Camera;

import java.util.Comparator;

class PreviewSizeComparator implements Comparator<Camera.Size> {

    final CameraActivity cameraActivity;

    PreviewSizeComparator(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return compareArea(lhs, rhs);
    }

    public int compareArea(Camera.Size lhs, Camera.Size rhs) {
        int area1 = lhs.width * lhs.height;
        int area2 = rhs.width * rhs.height;
        return area2 < area1 ? -1 : (area2 == area1 ? 0 : 1);
    }
}
