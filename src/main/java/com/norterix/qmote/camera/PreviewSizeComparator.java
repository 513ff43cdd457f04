package com.norterix.qmote.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Sorts by pixel area, largest first: 1920x1080 (2073600) comes before 1280x720 (921600). Equal
 * areas compare as equal.
 */
class PreviewSizeComparator implements Comparator<Camera.Size> {

    final CameraActivity cameraActivity;

    PreviewSizeComparator(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public int compare(Camera.Size size, Camera.Size size2) {
        return compareArea(size, size2);
    }

    public int compareArea(Camera.Size size, Camera.Size size2) {
        int area1 = size.width * size.height;
        int area2 = size2.width * size2.height;
        return area2 < area1 ? -1 : (area2 == area1 ? 0 : 1);
    }
}
