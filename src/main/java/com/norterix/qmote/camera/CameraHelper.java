/*
 * Reaches the cameras through a CameraBackend, here always a DefaultCameraBackend, and works out
 * how far to rotate the preview. The query methods forward straight to the backend.
 * getDisplayOrientation combines the window's current rotation with the camera's facing and its
 * mounting angle, read through getCameraInfo. setCameraDisplayOrientation then applies that angle
 * to an already open camera.
 */
package com.norterix.qmote.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    public interface CameraBackend {
        int getNumberOfCameras();

        Camera openCamera(int index);

        boolean hasCamera(int facing);

        void getCameraInfo(int index, CameraInfoHolder outInfo);
    }

    /**
     * Mutable out-parameter that getCameraInfo fills with the camera's facing constant and its
     * sensor orientation in degrees.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    private final CameraBackend backend = new DefaultCameraBackend();

    public CameraHelper(Context context) {
    }

    public int getNumberOfCameras() {
        return backend.getNumberOfCameras();
    }

    public Camera openCamera(int index) {
        return backend.openCamera(index);
    }

    public boolean hasFrontCamera() {
        return backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void getCameraInfo(int index, CameraInfoHolder outInfo) {
        backend.getCameraInfo(index, outInfo);
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(getDisplayOrientation(activity, cameraId));
    }

    public int getDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Turns the Surface rotation constant into degrees; any other value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        CameraInfoHolder info = new CameraInfoHolder();
        getCameraInfo(cameraId, info);

        int result;
        // The front preview is mirrored, so the angle is added and then negated. With orientation
        // 270 and the display at 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. The second
        // modulo keeps the result below 360.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // front camera preview is mirrored
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 before the modulo keeps a back camera's result non-negative. With
            // orientation 90 and the display at 270: (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
}
