/*
 * Implements CameraBackend directly on the static android.hardware.Camera calls. hasCamera scans
 * the camera list for a facing, and getCameraInfo copies the facing and orientation into the
 * helper's own holder.
 */
package com.norterix.qmote.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DefaultCameraBackend implements CameraHelper.CameraBackend {

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open(index);
    }

    @Override
    public boolean hasCamera(int facing) {
        return findCameraId(facing) != -1;
    }

    @Override
    public void getCameraInfo(int index, CameraHelper.CameraInfoHolder outInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        outInfo.facing = info.facing;
        outInfo.orientation = info.orientation;
    }

    /**
     * Linear scan that returns the first index whose facing matches, or -1 when no camera matches
     * or there are none. One CameraInfo is reused and overwritten on each pass.
     */
    private int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
