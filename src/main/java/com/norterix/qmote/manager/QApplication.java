/*
 * Android creates this Application before other components. onCreate stores it as the singleton
 * that ActionManager and QmoteManager reach through getInstance, builds the device manager and the
 * cloud client, and starts the Facebook SDK. Process-wide state lives in unsynchronized static
 * fields and in instance flags with plain getters and setters.
 */
package com.norterix.qmote.manager;

import android.app.Application;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class QApplication extends Application {
    public static String TAG = QApplication.class.getSimpleName();

    private static QApplication instance;

    public static QApplication getInstance() {
        return instance;
    }

    public static ArrayList<String> history = new ArrayList<String>();
    public static ArrayList<String> pendingAddresses = new ArrayList<String>();
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd-HH:mm:ss");
    public static int timeoutSeconds = 30;
    public static Camera camera = null;


    public static int counter = 0;
    public static Camera.Parameters cameraParameters;

    public QmoteManager qmoteManager = null;
    public CloudClient cloudService = null;

    private boolean dashboardShown = false;
    private boolean torchOn = false;
    private DisplayMetrics displayMetrics = null;
    private boolean cameraShown = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        // Must precede QmoteManager's construction, because its constructor reads getInstance().
        instance = this;
        Logger.init(this);
        qmoteManager = new QmoteManager(this);
        cloudService = new CloudClient(this);
        initLibraries();
    }

    private void initLibraries() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

    }

    public void setDashboardShown(boolean flag)
    {
        dashboardShown = flag;
    }

    public boolean getDashboardShown() {
        return dashboardShown;
    }

    public void setTorchOn(boolean flag) {
        torchOn = flag;
    }

    public boolean getTorchOn() {
        return torchOn;
    }

    /**
     * Camera.open throws RuntimeException when the camera is unavailable. The method then logs the
     * error and returns false, and camera and cameraParameters keep their earlier values.
     */
    public boolean openCamera() {
        boolean opened = false;
        try
        {
            camera = Camera.open();
            cameraParameters = camera.getParameters();
            opened = true;
        }
        catch (RuntimeException exception)
        {
            Logger.error(TAG, exception.toString());
        }
        return opened;
    }

    public void setCameraShown(boolean flag) {
        cameraShown = flag;
    }

    public boolean getCameraShown() {
        return cameraShown;
    }

    /**
     * Metrics are read from resources on first use and cached; setDisplayMetrics replaces the
     * cached value.
     */
    public int getScreenHeight() {
        if (displayMetrics == null)
             setDisplayMetrics(getResources().getDisplayMetrics());
        return displayMetrics.heightPixels;
    }

    public int getScreenWidth() {
        if (displayMetrics == null)
            setDisplayMetrics(getResources().getDisplayMetrics());
        return displayMetrics.widthPixels;
    }

    public void setDisplayMetrics(DisplayMetrics metrics) {
        this.displayMetrics = metrics;
    }


    /**
     * Pre-increments the shared static counter, so the first call returns 1.
     */
    public int nextCounter() {
        return ++counter;
    }
}
