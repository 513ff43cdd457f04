/*
 * Full-screen camera screen that shows a live preview on a SurfaceView and saves photos as JPEG
 * files. A photo is taken on a shutter-button press, or on an EventBus take-picture event whose
 * "key_address" equals the address passed in the launching intent. SurfaceCallback opens and
 * configures the camera when the surface appears and releases it when the surface goes away.
 * switchCamera does the same release and open cycle for the next camera id, and that id is kept in
 * the "CAMERA_SP" preferences between runs. Listener classes in this package read and write the
 * package-private fields (camera, mode, touchStartX, pinchStartDistance) and call back into
 * takePicture, zoom, switchCamera and updateFlashMode. Captured bytes pass through SaveTask, which
 * rotates and saves them off the main thread.
 */
package com.norterix.qmote.camera;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.event.TargetActivityHolder;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.ActionUtil;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraActivity extends AppCompatActivity {

    /**
     * Set from the "shot" extra. When true, the first preview takes a picture at once, and the
     * activity finishes as soon as that picture starts saving. It is static, so every instance of
     * the activity shares it.
     */
    private static boolean shotOnStart;

    /**
     * Static so that getAddress can read it without an instance. onEventMainThread acts only on
     * events whose "key_address" equals this value.
     */
    private static String address = "";

    /**
     * Holds 2 when the launch extra "click" is 1, and 1 otherwise. onResume uses it to pick the
     * double-click or single-click hint, and getClickMode exposes it.
     */
    private static int clickMode;

    private QApplication app;
    private CameraHelper cameraHelper;

    View takePhotoPanel;
    Button takePictureButton;
    ImageView flashButton;
    ImageView switchButton;
    ImageView backButton;
    View focusIndex;

    SurfaceView surfaceView;

    /**
     * A working copy of the camera settings. focusAt and configureCamera each re-read it from the
     * camera before changing it and writing it back.
     */
    private Camera.Parameters cameraParams = null;
    Camera camera = null;

    private Bundle savedState = null;
    /**
     * Width of the metering coordinate space. With 2000, area coordinates run from -1000 to 1000,
     * which is the range Camera.Area expects.
     */
    private int focusRange = 2000;
    /**
     * Index passed to Camera.open. It is loaded from preferences in onCreate, advanced by
     * switchCamera, and stored again in onDestroy.
     */
    private int cameraId = 0;

    /**
     * EventBus calls this on the main thread. Events carrying a different address are ignored. For
     * a matching address, a take-picture event shoots and a disconnect event closes the screen.
     */
    public void onEventMainThread(ParamHolder params) {

        Map<String, String> map = params.getParams();
        String event = map.get("key_event");

        if (address != null && map.get("key_address").equals(address)) {
            if (event.equals("com.norterix.camera.activity.takepicture")) {
                takePicture();
            } else if (event.equals("com.norterix.qmote.disconneted")) {
                Logger.debug("CameraActivity", "disconnected");
                finish();
            }
        }
    }

    /**
     * Closes the screen only when the target activity code is 3. Every other code is ignored.
     */
    public void onEventMainThread(TargetActivityHolder holder) {
        if (holder.getTargetActivity() == 3) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set. That is why it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_camera);
        // Pairs with the unregister in onDestroy, so events keep arriving while the activity is
        // paused.
        EventBus.getDefault().register(this);

        app = (QApplication) getApplication();

        SharedPreferences prefs = getSharedPreferences("CAMERA_SP", Context.MODE_PRIVATE);
        cameraId = prefs.getInt("id", 0);

        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        // Maps the click extra: a value of 1 gives clickMode 2. A value of 0, a missing extra, or
        // any other value gives 1.
        int mode = intent.getIntExtra("click", 0);
        shotOnStart = intent.getBooleanExtra("shot", false);
        if (mode == 1) {
            clickMode = 2;
        } else {
            clickMode = 1;
        }

        // finish() does not return from onCreate, so the views and listeners below are still set
        // up.
        if (address == null) {
            finish();
        }
        cameraHelper = new CameraHelper(this);
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set here and cleared in onPause, so the flag is true only while this screen is in the
        // foreground.
        app.setCameraShown(true);

        String hint = clickMode == 2 ?
                getResources().getString(R.string.toast_camera_click_double) :
                getResources().getString(R.string.toast_camera_click_once);
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setCameraShown(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        SharedPreferences prefs = getSharedPreferences("CAMERA_SP", Context.MODE_PRIVATE);
        // Saves the id chosen by the last switch, so the next onCreate reopens the same camera.
        prefs.edit().putInt("id", cameraId).apply();
    }

    private void initViews() {

        takePhotoPanel = findViewById(R.id.panel_take_photo);

        takePictureButton = (Button) findViewById(R.id.takepicture);
        flashButton = (ImageView) findViewById(R.id.flashBtn);
        switchButton = (ImageView) findViewById(R.id.change);
        backButton = (ImageView) findViewById(R.id.back);
        focusIndex = findViewById(R.id.focus_index);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setKeepScreenOn(true);
        // This callback drives the camera's lifetime: the camera opens when the surface is created
        // and is released when the surface is destroyed.
        holder.addCallback(new SurfaceCallback());
        surfaceView.setFocusable(true);
        surfaceView.setBackgroundColor(0x28);


        // The bottom panel takes 20% of the screen height; for example, a 1920 px screen gives 384
        // px.
        takePhotoPanel.getLayoutParams().height = (int) (app.getScreenHeight() * 0.2);
    }

    private void bindListeners() {
        takePictureButton.setOnClickListener(new TakePictureListener(this));

        flashButton.setOnClickListener(new FlashClickListener(this));

        boolean hasDualCamera = false;
        try {
            // If either check throws, the device is treated as not having both cameras, and the
            // switch button stays hidden.
            hasDualCamera = cameraHelper.hasFrontCamera() && cameraHelper.hasBackCamera();
        } catch (Exception e) { }
        if (!hasDualCamera) {
            switchButton.setVisibility(View.GONE);
        } else {
            switchButton.setOnClickListener(new SwitchCameraListener(this));
        }

        backButton.setOnClickListener(new CloseClickListener(this));

        surfaceView.setOnTouchListener(new TouchZoomListener(this));
        surfaceView.setOnClickListener(new TapFocusListener(this));
    }

    /**
     * Current absolute zoom index. zoom() changes it, and it is reset to 0 whenever the camera is
     * released.
     */
    int zoomLevel = 0;

    /**
     * Disables the shutter button and posts EnableButtonRunnable to run 200 ms later. Any failure,
     * including a null camera, is printed, and the code then tries to restart the preview so the
     * screen does not freeze.
     */
    final void takePicture() {
        try {
            takePictureButton.setEnabled(false);
            handler.postDelayed(new EnableButtonRunnable(this), 200);
            // No raw callback is passed, so only the JPEG bytes reach PhotoCallback.
            camera.takePicture(shutterCallback, null, new PhotoCallback());
        }
        catch (Throwable e) {
            e.printStackTrace();
            try {
                camera.startPreview();
            }
            catch (Throwable ignore) { }
        }
    }

    /**
     * Touch state written by TouchZoomListener. The start point is recorded on the first finger
     * down, and pinchStartDistance on the second finger down.
     */
    float touchStartX, touchStartY, pinchStartDistance;
    /**
     * Gesture state: 1 for a single touch, and 2 for a pinch whose fingers started more than 10 px
     * apart.
     */
    int mode;

    /**
     * Returns the straight-line distance between pointers 0 and 1. For example, points (100,100)
     * and (400,500) give 500. The event must hold at least two pointers; a null event gives 0.
     */
    final float getFingerSpacing(MotionEvent event) {
        float result = 0;
        if (event == null) {
            result = 0;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            result = (float) Math.sqrt(x * x + y * y);
        }
        return result;
    }

    /**
     * Created during construction of the activity, so posted runnables run on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Adds a relative step to zoomLevel and clamps it to 0..getMaxZoom(). Level 28 with max 30 and
     * step +5 gives 30. zoomLevel goes back to 0 when the camera is released, as a newly opened
     * camera starts unzoomed.
     */
    final void zoom(int zoom) {
        try {
            Camera.Parameters p = camera.getParameters();
            Logger.info("CameraActivity", "Is support Zoom " + p.isZoomSupported());
            if (p.isZoomSupported()) {
                zoomLevel += zoom;
                if (zoomLevel < 0) {
                    zoomLevel = 0;
                } else if (zoomLevel > p.getMaxZoom()) {
                    zoomLevel = p.getMaxZoom();
                }

                // Without smooth zoom, the clamped level is applied by writing it to the
                // parameters. Otherwise the camera animates to that level.
                if (!p.isSmoothZoomSupported()) {
                    p.setZoom(zoomLevel);
                    camera.setParameters(p);

                } else {
                    camera.startSmoothZoom(zoomLevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Camera.ShutterCallback shutterCallback = new SilentShutterCallback(this);

    /**
     * Takes screen coordinates. It cancels any pending autofocus, rewrites the metering area and
     * focus mode, applies them, then starts a new AutoFocusThread.
     */
    final void focusAt(int x, int y) {
        camera.cancelAutoFocus();
        cameraParams = camera.getParameters();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setMeteringArea(x, y);
        }
        camera.setParameters(cameraParams);
        startAutoFocus();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setMeteringArea(int x, int y) {
        if (cameraParams.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> areas = new ArrayList<>();
            // Maps screen coordinates into the ±1000 space with the axes swapped and x negated. On
            // a 1080x1920 screen, a tap at (540,960) gives rectY = -540*2000/1080 + 1000 = 0 and
            // rectX = 960*2000/1920 - 1000 = 0, which is the centre.
            int rectY = -x * focusRange / app.getScreenWidth() + focusRange / 2;
            int rectX = y * focusRange / app.getScreenHeight() - focusRange / 2;
            int width = 100;
            int height = 100;
            // Builds a box 200 wide around the point and clamps each edge to ±1000. A tap at (0,0)
            // gives rectX -1000 and rectY 1000, so the box is Rect(-1000, 900, -900, 1000).
            int left = rectX < -focusRange / 2 + height ? -focusRange / 2 : rectX - height;
            int top = rectY < -focusRange / 2 + width ? -focusRange / 2 : rectY - width;
            int right = rectX > focusRange / 2 - height ? focusRange / 2 : rectX + height;
            int bottom = rectY > focusRange / 2 - width ? focusRange / 2 : rectY + width;
            Rect areaRect = new Rect(left, top, right, bottom);
            // Camera.Area weights run from 1 to 1000. This single area gets 800.
            areas.add(new Camera.Area(areaRect, 800));
            cameraParams.setMeteringAreas(areas);
        }
        // Continuous focus is set even when the device supports no metering areas.
        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    private void startAutoFocus() {
        new AutoFocusThread(this).start();
    }

    /**
     * Requires an open camera. It chooses the sizes, sets the focus mode and display orientation,
     * and then applies everything at once. If setParameters fails, the failure is only printed, so
     * the preview still starts with the camera's earlier settings.
     */
    final void configureCamera() {
        cameraParams = camera.getParameters();
        cameraParams.setPictureFormat(ImageFormat.JPEG);
        ensurePictureSize(cameraParams);
        ensurePreviewSize(cameraParams);
        Logger.verbose("CameraActivity", "preview " + previewSize.width + "x" + previewSize.height);
        Logger.verbose("CameraActivity", "pic " + pictureSize.width + "x" + pictureSize.height);
        if (pictureSize != null) {
            cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
        }
        if (previewSize != null) {
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        setDisplayOrientation(cameraParams, camera);
        try {
            camera.setParameters(cameraParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.startPreview();
        camera.cancelAutoFocus();
    }

    private Camera.Size pictureSize = null;
    private Camera.Size previewSize = null;

    /**
     * The size is chosen once per opened camera. releaseCamera clears the cached value so that the
     * next camera picks its own.
     */
    private void ensurePictureSize(Camera.Parameters cameraParams) {
        if (pictureSize == null) {
            pictureSize = choosePictureSize();
        }
    }

    private void ensurePreviewSize(Camera.Parameters cameraParams) {
        if (previewSize == null) {
            previewSize = choosePreviewSize();
        }
    }

    /**
     * Sorts the supported sizes largest first. It drops sizes smaller than 480*320 and sizes whose
     * short/long ratio differs from the screen's width/height ratio by more than 0.1. The first
     * exact match for the screen size is returned at once; otherwise the largest survivor is used,
     * and failing that the camera's current preview size.
     */
    private Camera.Size choosePreviewSize() {
        Camera.Size result = null;

        Camera.Parameters p = camera.getParameters();

        Camera.Size defaultSize = p.getPreviewSize();
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();

        if (sizes == null) {
            return defaultSize;
        }

        // sort by size
        List<Camera.Size> preferredSizes = new ArrayList<>(sizes);
        Collections.sort(preferredSizes, new PreviewSizeComparator(this));

        // remove the wide screen outside the tolerance and the small screen
        StringBuilder sb = new StringBuilder();
        for (Camera.Size s : preferredSizes) {
            sb.append(s.width).append('x').append(s.height).append(' ');
        }
        Logger.debug("CameraActivity", "Supported preview resolutions: " + sb);

        double screenRatio = (double) app.getScreenWidth() / (double) app.getScreenHeight();
        Iterator<Camera.Size> it = preferredSizes.iterator();
        while (it.hasNext()) {
            Camera.Size s = it.next();
            // use 480 * 320 as criterion
            if (s.width * s.height < (480 * 320)) {
                it.remove();
                continue;
            }

            boolean isCandidatePortrait = s.width < s.height;
            int maybeFlippedWidth = isCandidatePortrait ? s.width : s.height;
            int maybeFlippedHeight = isCandidatePortrait ? s.height : s.width;
            double aspectRatio = (double) maybeFlippedWidth / (double) maybeFlippedHeight;

            // On a 1080x1920 screen the ratio is 0.5625. A 1920x1080 size flips to 1080/1920 =
            // 0.5625 and is kept, while 640x480 gives 0.75, which is 0.1875 off, so it is removed.
            double distortion = Math.abs(aspectRatio - screenRatio);
            if (distortion > 0.1) {
                it.remove();
                continue;
            }

            // The list runs largest first, so the exact match found here is the largest size
            // matching the screen exactly.
            if (maybeFlippedWidth == app.getScreenWidth() && maybeFlippedHeight == app.getScreenHeight()) {
                return s;
            }
        }

        if (!preferredSizes.isEmpty()) {
            result = preferredSizes.get(0);
        }

        if (result == null) {
            result = defaultSize;
        }

        return result;
    }

    /**
     * Uses the same largest-first sort and ratio filter as choosePreviewSize, but with no minimum
     * size and no early exit. On a 1080x1920 screen with sizes 4000x3000 and 3840x2160, the first
     * (ratio 0.75) is dropped and 3840x2160 is chosen.
     */
    private Camera.Size choosePictureSize() {
        Camera.Size result = null;

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        StringBuilder sb = new StringBuilder();
        for (Camera.Size s : sizes) {
            sb.append(s.width).append('x').append(s.height).append(" ");
        }
        Logger.debug("CameraActivity", "Supported picture resolutions: " + sb);

        List<Camera.Size> preferredSizes = new ArrayList<>(sizes);
        Collections.sort(preferredSizes, new PictureSizeComparator(this));
        // Taken before filtering, so when no size fits the screen ratio, the largest supported
        // size is used.
        Camera.Size defaultSize = preferredSizes.get(0);

        double screenRatio = (double) app.getScreenWidth() / (double) app.getScreenHeight();
        Iterator<Camera.Size> it = preferredSizes.iterator();
        while (it.hasNext()) {
            Camera.Size s = it.next();

            boolean isCandidatePortrait = s.width < s.height;
            int maybeFlippedWidth = isCandidatePortrait ? s.width : s.height;
            int maybeFlippedHeight = isCandidatePortrait ? s.height : s.width;
            double aspectRatio = (double) maybeFlippedWidth / (double) maybeFlippedHeight;

            double distortion = Math.abs(aspectRatio - screenRatio);
            if (distortion > 0.1) {
                it.remove();
                continue;
            }
        }

        if (!preferredSizes.isEmpty()) {
            result = preferredSizes.get(0);
        }

        if (result == null) {
            result = defaultSize;
        }

        return result;
    }

    private void setDisplayOrientation(Camera.Parameters params, Camera camera) {
        cameraHelper.setCameraDisplayOrientation(this, cameraId, camera);
    }

    /**
     * surfaceCreated opens a camera only when none is held. surfaceDestroyed stops and releases
     * the camera and resets the zoom level. surfaceChanged restarts autofocus on every format or
     * size change.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                if (camera != null) {
                    // Any exception here is swallowed, so surface teardown carries on even if the
                    // camera is already unusable.
                    camera.stopPreview();

                    camera.release();
                    camera = null;
                    zoomLevel = 0;
                }
            }
            catch (Exception ignore) { }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (camera == null) {
                try {
                    camera = Camera.open(cameraId);
                    camera.setPreviewDisplay(holder);

                    CameraActivity.this.configureCamera();

                    camera.startPreview();

                    // In shot-on-start mode, the picture is taken as soon as the first preview is
                    // running.
                    if (shotOnStart) {
                        takePicture();
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            startAutoFocus();
        }
    }

    private final class PhotoCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Decoding and writing happen in SaveTask's background work, not on the thread that
            // delivered the callback.
            new SaveTask(data).execute();
        }
    }

    /**
     * onPreExecute runs on the main thread before the save starts. doInBackground calls saveImage
     * and turns any exception into a null path. onPostExecute then either scans the new file into
     * the media store or shows a retry toast.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {

        private byte[] data;

        SaveTask(byte[] data) {
            this.data = data;
        }

        protected String doInBackground(Void... params) {
            String location = null;
            try {
                location = saveImage(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return location;
        }

        protected void onPostExecute(String fileUri) {
            onSaveResult(fileUri);
        }

        @Override
        protected void onPreExecute() {
            // Finishing does not cancel the task, so the file is still written and reported after
            // the screen closes.
            if (shotOnStart) {
                finish();
            } else {
                try {
                    // The camera stops its preview after a capture. Restarting it here lets the
                    // user take another shot.
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onSaveResult(String fileUri) {
            super.onPostExecute(fileUri);
            if (fileUri != null) {
                ActionUtil.scanMediaFile(CameraActivity.this, fileUri);
            } else {
                Logger.error("CameraActivity", "Save pic failed!");
                Toast.makeText(CameraActivity.this, R.string.caution_c_try_later, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String saveImage(byte[] bytes) throws FileNotFoundException {
        // The same orientation used for the preview is applied to the saved image, so the photo
        // matches what was shown.
        int degree = cameraHelper.getDisplayOrientation(CameraActivity.this, cameraId);
        Logger.info("CameraActivity", "degree: " + Integer.toString(degree));
        Bitmap bitmap = null;
        try {
            bitmap = decodeRotated(bytes, degree);
        } catch (OutOfMemoryError e) {
            Logger.error("CameraActivity", e.toString());
            bitmap = decodeSampled(bytes, degree);
        } catch (Exception e) {
            Logger.error("CameraActivity", e.toString());
            return null;
        }
        String filePath = saveBitmap(Commands.PHOTO_FOLDER, bitmap);
        bitmap.recycle();

        return filePath;
    }

    // 旋转
    private Bitmap decodeRotated(byte[] data, int degree) {
        // Rotates by the given degree. A vertical flip is added only when cameraId equals the
        // CAMERA_FACING_FRONT constant, and the true flag asks for filtered scaling.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(1f, -1f);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    // 旋转缩放
    private Bitmap decodeSampled(byte[] data, int degree) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 2 halves each side, so a 4000x3000 JPEG decodes to 2000x1500, a quarter
        // of the pixels.
        opt.inSampleSize = 2;

        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                data.length, opt);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(1f, -1f);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    public static String saveBitmap(String folderPath, Bitmap bm) throws FileNotFoundException {
        File folder = new File(folderPath);
        Date date = new Date();
        // Names have one-second resolution. A later save in the same second gets _1, _2, ... added
        // rather than overwriting the earlier.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        if (!folder.exists()) {
            // mkdir creates only the last directory, so the parent folder must already exist.
            folder.mkdir();
        }
        File file = new File(folder, fileName + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, fileName + "_" + i + ".jpg");
        }

        FileOutputStream fOut = new FileOutputStream(file);
        // Writes at JPEG quality 98 and returns the path of the file actually written, including
        // any _n suffix.
        bm.compress(Bitmap.CompressFormat.JPEG, 98, fOut);
        closeQuietly(fOut);

        return file.getPath();
    }

    /**
     * Does nothing for null and ignores any IOException thrown by close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Cycles the flash from off to on, then to auto, then back to off, skipping modes the camera
     * doesn't list. From on it goes straight to off when auto is unsupported. Any other current
     * mode, or a camera with no flash-mode list, is left unchanged. Each change also updates the
     * button icon.
     */
    void updateFlashMode(Camera mCamera) {
        if (mCamera == null || mCamera.getParameters() == null || mCamera.getParameters().getSupportedFlashModes() == null) {
            return;
        }
        Camera.Parameters param = mCamera.getParameters();
        String flashMode = mCamera.getParameters().getFlashMode();
        List<String> supportedFlashMode = mCamera.getParameters().getSupportedFlashModes();
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)
                && supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_ON)) {

            param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            mCamera.setParameters(param);
            flashButton.setImageResource(R.drawable.camera_flash_on);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            if (supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashButton.setImageResource(R.drawable.camera_flash_auto);
                mCamera.setParameters(param);
            } else if (supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageResource(R.drawable.camera_flash_off);
                mCamera.setParameters(param);
            }
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)
                && supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(param);
            flashButton.setImageResource(R.drawable.camera_flash_off);
        }
    }

    /**
     * Switch between front camera and rear camera
     */
    final void switchCamera() {

        int numberOfCameras = cameraHelper.getNumberOfCameras();

        // Steps to the next index and wraps around: with 2 cameras it goes 0, 1, 0; with 3 it goes
        // 2 back to 0.
        cameraId = (cameraId + 1) % numberOfCameras;

        releaseCamera();
        Logger.debug("CameraActivity", "mCurrentCameraId: " + cameraId);
        openCamera(cameraId);
    }

    /**
     * Clears the preview callback before release. Resetting the zoom and the cached sizes makes
     * the next configureCamera start unzoomed and choose sizes for the new camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            zoomLevel = 0;
        }
        pictureSize = null;
        previewSize = null;
    }

    /**
     * Reuses the existing surface holder, because surfaceCreated does not fire again on a switch.
     * If the open fails, the camera stays null and a retry toast is shown.
     */
    private void openCamera(int id) {
        camera = tryOpenCamera(id);
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
                configureCamera();
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.caution_c_try_later, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns any exception from opening the camera into a null result.
     */
    private Camera tryOpenCamera(int id) {
        Camera camera = null;
        try {
            camera = cameraHelper.openCamera(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * Returns null when the launching intent had no "address" extra.
     */
    public static String getAddress() {
        return address;
    }

    /**
     * Returns 2 for the double-click mode and 1 otherwise.
     */
    public static int getClickMode() {
        return clickMode;
    }
}
