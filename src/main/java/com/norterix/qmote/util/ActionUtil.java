/*
 * Carries out the phone-side actions that the service asks for: ringing the phone, handling calls
 * and SMS, the flashlight, camera and dashboard screens, launching apps and navigation, media
 * keys, audio settings, alarm snooze, audio recording, HTTP requests and broadcasts. Most public
 * methods act once per call and report success as a boolean. Work that would block, such as call
 * pickup, ring silencing, secure unlock, HTTP requests and camera commands, is handed to task
 * objects run on new threads, and each task gets this instance. The constructor prepares the
 * storage folders, and that outcome later decides where recordings go. The ring player and
 * recorder persist between calls, so the toggle methods depend on what the previous call left
 * behind.
 */
package com.norterix.qmote.util;

import de.greenrobot.event.EventBus;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera.Parameters;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.norterix.qmote.QService;
import com.norterix.qmote.R;
import com.norterix.qmote.action.AnswerCallActivity;
import com.norterix.qmote.action.DashboardActivity;
import com.norterix.qmote.action.ScreenShotActivity;
import com.norterix.qmote.camera.CameraActivity;
import com.norterix.qmote.camera.CameraCommands;
import com.norterix.qmote.event.TargetActivityHolder;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.KeyguardLocker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionUtil {


    /**
     * Hosting service, used as the Context for every system service lookup, activity start and
     * broadcast in this class.
     */
    QService service = null;
    private QApplication app = null;
    /**
     * Looping alarm player created by playPhoneRing. Each new ring releases the previous one
     * first. setRingVolume only stops it.
     */
    private MediaPlayer ringPlayer = null;
    /**
     * Live only between the start and the stop of toggleRecordAudio; it is set back to null after
     * a successful stop.
     */
    private MediaRecorder recorder = null;
    /**
     * True only when the Qmote folder and its audio subfolder both exist after construction. It
     * picks the timestamped recording path over the fixed fallback file.
     */
    private boolean audioDirReady=false;
    /**
     * Static, so the recording state is shared by every ActionUtil instance rather than kept per
     * object.
     */
    private static boolean recording = false;

    private boolean pendingFlag=false;

    /**
     * The host comes from a system property with a default. The four URLs below are concatenated
     * once, when the class loads, so changing the property afterwards does not change them.
     */
    static String goproHost=System.getProperty("qmote.goproHost", "10.5.5.9");
    static String cameraModeVideoUrl="http://"+goproHost+"/gp/gpControl/command/mode?p=0";
    static String cameraModePhotoUrl="http://"+goproHost+"/gp/gpControl/command/mode?p=1";
    static String shutterStartUrl="http://"+goproHost+"/gp/gpControl/command/shutter?p=1";
    static String shutterStopUrl="http://"+goproHost+"/gp/gpControl/command/shutter?p=0";

    /**
     * Derives the application from the service, then creates the folders. mkdir creates only one
     * level, so the Qmote folder is made first, and the audio and photo subfolders are attempted
     * only when it exists.
     */
    public ActionUtil(QService service) {
        this.service = service;
        this.app = (QApplication)service.getApplication();

        File dir = new File(Commands.QMOTE_DIR);
        File dirAudio = new File(Commands.AUDIO_DIR);
        File dirPhoto = new File(Commands.PHOTO_DIR);
        boolean success;
        if(!dir.exists()) {
            success = dir.mkdir();
        } else {
            success = true;
        }

        if(success) {
            if(!dirAudio.exists()) {
                audioDirReady = dirAudio.mkdir();
            } else {
                audioDirReady=true;
            }
            if(!dirPhoto.exists()) {
                dirPhoto.mkdir();
            }
        } else {
            audioDirReady=false;
        }

    }

    /**
     * Plays the bundled alarm sound in a loop on the music stream at a percentage of that stream's
     * maximum volume. It returns the music volume from before the change, so a caller can restore
     * it later with setRingVolume.
     */
    public int playPhoneRing(int ringPercent) {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Releases any player from an earlier ring, so repeated calls never leave two players
        // sounding at once.
        if(ringPlayer!=null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer=null;
        }
        ringPlayer=new MediaPlayer();
        int volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Builds an android.resource URI from the package name and the raw resource id, which lets
        // MediaPlayer read the sound straight from the APK.
        Uri alert = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + service.getPackageName() + "/" + R.raw.alarm);
        try {
            // The percentage is turned into a stream index and truncated. With a maximum of 15, 60
            // percent gives 15*60*0.01 = 9, and 33 percent gives 4.95, which becomes 4.
            int curVolume=(int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ringPercent*0.01);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,curVolume, 0);
            ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringPlayer.setDataSource(service, alert);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
            ringPlayer.start();
            Logger.debug("ActionUtil", "find phone ring:"+ Integer.toString(curVolume)+"%");
        } catch (IOException ioe) {
            Logger.error("ActionUtil", ioe.toString());
        }

        return volumeCurrent;
    }

    /**
     * Stops the ring without releasing the player; playPhoneRing releases it next time. volume is
     * a stream index on the music stream, typically the value that playPhoneRing returned.
     */
    public void setRingVolume(int volume) {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if(ringPlayer!=null) {
            ringPlayer.stop();
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);

    }

    /**
     * Gives one button three meanings depending on the call state. When idle it dials number.
     * During a call it toggles the speaker, and hangs up when that toggle switched the speaker
     * off. When ringing it answers. The result is false only when permission is missing or the
     * hang-up fails.
     */
    public boolean callNumber(String number) {
        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error("ActionUtil", "no permission CALL_PHONE");
            return false;
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneState = telephonyManager.getCallState();
        if (phoneState == TelephonyManager.CALL_STATE_IDLE) {
            Logger.debug("ActionUtil", "call - idle");
            // Checked only in the idle state. An empty number is harmless during a call, because
            // the number is ignored there.
            if(number.isEmpty()) return true; // if number is empty and call state is idle, do nothing

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String uriStr = "tel:"+number;

            callIntent.setData(Uri.parse(uriStr));
            service.startActivity(callIntent);
        } else if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
            Logger.debug("ActionUtil", "call - off hook");
            // toggle the loudspeaker; when it was switched off, hang up
            return adjustAudio(11) ? true : endCall();
        } else if (phoneState == TelephonyManager.CALL_STATE_RINGING) {
            Logger.debug("ActionUtil", "call - ringing");
            // On Lollipop and later, answering goes through a dedicated activity; older versions
            // use the background pickup task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                startAnswerCallActivity();
            } else {
                pickUpCall();
            }
        }

        return true;
    }

    /**
     * Hangs up through reflection. It calls the hidden getITelephony method on the
     * TelephonyManager's runtime class, then calls endCall on the interface object that comes
     * back. Any failure, such as a missing method or a denied call, is logged, and the method
     * returns false.
     */
    public boolean endCall() {
        Logger.info("ActionUtil", "end call");
        TelephonyManager telephonyManager = (TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony ownTelephony = (ITelephony)m.invoke(telephonyManager);
            // The method is looked up on the runtime class of the returned object, because the
            // declared ITelephony type is only an interface.
            c = Class.forName(ownTelephony.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(ownTelephony);
            return true;
        } catch (Exception e) {
            Logger.error("ActionUtil", e.toString());
        }
        return false;
    }

    /**
     * NEW_TASK is needed to start an activity from a service. CLEAR_TASK together with it launches
     * AnswerCallActivity in a fresh task that stays out of recents.
     */
    public void startAnswerCallActivity() {
        Intent answerCallActivityIntent = new Intent(service,AnswerCallActivity.class);
        answerCallActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        service.startActivity(answerCallActivityIntent);
    }

    /**
     * Returns true as soon as the thread starts, so the caller never learns whether the pickup
     * worked.
     */
    public boolean pickUpCall() {
        Logger.info("ActionUtil", "pick up");
        Thread thread = new Thread(new PickupCallTask(this));
        thread.start();
        return true;
    }

    /**
     * Silences the ringer only while a call is ringing, then hands both managers to
     * SilenceRingTask to continue off this thread. Returns true even when nothing was ringing.
     */
    public boolean silenceRinging() {
        TelephonyManager telephonyManager =
                (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneState = telephonyManager.getCallState();
        if(phoneState == TelephonyManager.CALL_STATE_RINGING) {

            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            Thread thread = new Thread(new SilenceRingTask(this,telephonyManager,audioManager));
            thread.start();
        }
        return true;
    }

    /**
     * number may hold several recipients separated by commas, and each one gets the same parts.
     * For example, "111,222" sends the message twice.
     */
    public boolean sendSms(String number, String text) {

        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error("ActionUtil", "no permission SMS");
            return false;
        }
        final SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text into SMS-sized parts once, and those parts are reused for
        // every recipient.
        final ArrayList<String> parts = smsManager.divideMessage(text);

        try {
            String[] numbers = number.split(",");
            for (String num : numbers) {
                smsManager.sendMultipartTextMessage(num, null, parts, null, null);
                Logger.info("ActionUtil","SMS sent" + num);
            }
            return true;
        } catch (Exception ex) {
            Logger.error("ActionUtil", ex.toString());
            return false;
        }
    }

    /**
     * Toggles the torch through the camera object held statically in QApplication, opening it on
     * demand. Turning off also releases the camera and clears the static fields, so the next
     * turn-on opens it again. Returns true for both on and off; false when there is no flash, the
     * camera fails to open, or the camera or parameters are missing.
     */
    public static boolean toggleFlashlight(QApplication app) {
        boolean on;
        boolean hasFlash = app.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if ( hasFlash ) {
            if (QApplication.camera == null) {
                Logger.debug("ActionUtil", "init camera");
                if(app.openCamera() == false) {
                    return false;
                }
            }
            if (!app.getTorchOn() ) {

                if (QApplication.camera == null || QApplication.cameraParameters == null) {
                    Logger.error("ActionUtil", "wrong parameter1");
                    return false;
                }
                Logger.debug("ActionUtil", "start flashlight");

                // Fresh parameters are read from the camera instead of reusing the cached ones,
                // then changed and written back before the preview starts, which is what lights
                // the torch.
                QApplication.cameraParameters = QApplication.camera.getParameters();
                QApplication.cameraParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                QApplication.camera.setParameters(QApplication.cameraParameters);
                QApplication.camera.startPreview();
                app.setTorchOn(true);
            } else {
                // The torch flag is cleared before the check below, so even if that check fails,
                // the next call tries to turn the torch on.
                app.setTorchOn(false);
                if (QApplication.camera == null || QApplication.cameraParameters == null) {
                    Logger.error("ActionUtil", "wrong parameter2");
                    return false;
                }
                Logger.debug("ActionUtil", "stop flashlight");

                QApplication.cameraParameters = QApplication.camera.getParameters();
                QApplication.cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                QApplication.camera.setParameters(QApplication.cameraParameters);
                QApplication.camera.stopPreview();
                QApplication.camera.release();
                QApplication.camera = null;
                QApplication.cameraParameters=null;
            }
            on=true;
        } else {
            Logger.error("ActionUtil", "doesn't have flashlight");
            // A device without a flash still gets any camera that is already open released.
            if(QApplication.camera!=null) {
                QApplication.camera.release();
                QApplication.camera = null;
                QApplication.cameraParameters=null;
            }
            on=false;
        }
        return on;
    }

    /**
     * Alternative torch toggle that flips the enabled state of the Flashlight singleton instead of
     * driving the camera directly. Returns true unless the CAMERA permission is missing.
     */
    public static boolean toggleFlashlightSwitch(QApplication app) {
        Logger.debug("ActionUtil", "toggleFlashLight2");
        if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error("ActionUtil", "no permission: CAMERA");
            return false;
        }

        Flashlight fl = Flashlight.getInstance();
        if (fl.isEnabled()) {
            Logger.debug("ActionUtil", "flash light: set off");

            fl.setEnabled(false);
        } else {
            Logger.debug("ActionUtil", "flash light: set on");
            fl.setEnabled(true);
        }
        return true;
    }

    /**
     * Whether the dashboard is showing is read from the application object, not from state in this
     * class.
     */
    public boolean toggleDashboard() {
        boolean on;
        if(app.getDashboardShown()==false) {
            // Both branches post a TargetActivityHolder(2). Only the not-shown branch also starts
            // DashboardActivity. Always returns true.
            TargetActivityHolder holder = new TargetActivityHolder(2);
            EventBus.getDefault().post(holder);
            Intent activity = new Intent();
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.setClass(service, DashboardActivity.class);
            service.startActivity(activity);
            on=true;
            Logger.debug("ActionUtil", "Dashboard show");
        } else {

            TargetActivityHolder holder = new TargetActivityHolder(2);
            EventBus.getDefault().post(holder);
            on=true;
            Logger.debug("ActionUtil", "Dashboard dismiss");
        }
        return on;
    }

    /**
     * address, clickCode and singleShot describe the requesting button and how the shutter should
     * behave. Either an installed companion package or the built-in CameraActivity receives them.
     * Every path returns true.
     */
    public boolean openCamera(String address,int clickCode,boolean singleShot) {
        boolean on;


        try {
            // If the com.norterix.opencamera package is installed, commands go through
            // CameraCommands. Otherwise the lookup throws and the catch uses the built-in
            // CameraActivity.
            service.getPackageManager().getPackageInfo("com.norterix.opencamera", PackageManager.GET_ACTIVITIES);

            if(!app.getCameraShown() ) {
                CameraCommands.deviceAddress=address;
                CameraCommands.clickCode=clickCode;
                // Click code 1 makes 2 the shutter click; every other code makes it 1.
                if(clickCode==1) {
                    CameraCommands.shutterClick=2;
                } else {
                    CameraCommands.shutterClick=1;
                }
                CameraCommands.singleShot=singleShot;
                CameraCommands.sendOpenCommand(service);
                on = true;
                Logger.debug("ActionUtil", "OpenCamera show");
            } else {
                // While the camera is showing, only a request with the same click code closes it.
                // Any other code does nothing, yet still reports true.
                if (CameraCommands.clickCode == clickCode ) {
                    CameraCommands.sendFinishCommand(service);
                    on = true;
                    Logger.debug("ActionUtil", "OpenCamera dismiss");
                } else {
                    on=true;
                }
            }

        } catch(PackageManager.NameNotFoundException nfe) {
            if(!app.getCameraShown()) {
                TargetActivityHolder holder = new TargetActivityHolder(3);
                EventBus.getDefault().post(holder);
                Intent activity = new Intent();
                // The extras carry the same three values that the companion path stores in
                // CameraCommands, under the keys "address", "click" and "shot".
                activity.putExtra("address", address);
                activity.putExtra("click",clickCode);
                activity.putExtra("shot",singleShot);
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.setClass(service,CameraActivity.class);
                service.startActivity(activity);
                on=true;
                Logger.debug("ActionUtil", "Camera show");
            } else {
                TargetActivityHolder holder = new TargetActivityHolder(3);
                EventBus.getDefault().post(holder);
                on=true;
                Logger.debug("ActionUtil", "Camera dismiss");
            }
        }
        return on;
    }

    /**
     * With a url, sends a VIEW intent limited to pkg and goes through the keyguard handling.
     * Without one, uses the package's launcher intent, and returns false when the package has
     * none. Otherwise returns true before the activity has actually started.
     */
    public boolean launchPackage(String pkg,String url) {
        PackageManager manager = service.getPackageManager();
        Logger.debug("ActionUtil", "package name = "+pkg);

        // optional deep-url
        if(url!=null && !TextUtils.isEmpty(url)) {
            Logger.info("ActionUtil",url);
            Intent deepIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            deepIntent.setPackage(pkg);
            deepIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            deepIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            launchWithScreenWake(deepIntent,true);

        } else {

            Intent i = manager.getLaunchIntentForPackage(pkg);
            if (i == null) {
                return false;
            }
            launchWithScreenWake(i,false);
        }
        return true;
    }

    /**
     * Starts turn-by-turn navigation to the given coordinates in the maps app. Returns false when
     * coarse location permission is missing or the app is not installed. Otherwise returns true,
     * even when the start is deferred to the unlock thread.
     */
    public boolean navigateGoogleMaps(int mode,double dLatitude,double dLongitude) {

        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.debug("ActionUtil", "no permission: ACCESS_COARSE_LOCATION");
            return false;
        }

        boolean on;

        String sLatitude = Double.toString(dLatitude);
        String sLongitude = Double.toString(dLongitude);
        String strMode = "";

        // default sits before case 0, so any unknown mode falls through to the same break and adds
        // no mode parameter.
        switch(mode) {
            default:
            case 0:
                break;
            case 1:
                strMode = "&mode=transit";
                break;
            case 2:
                strMode = "&mode=w";
                break;
        }

        // For example, mode 1 with 48.1 and 11.5 gives
        // "google.navigation:q=48.1,11.5&mode=transit".
        String sNIntent = "google.navigation:q=" + sLatitude + "," + sLongitude +strMode;

        // make sure Google Maps is installed
        try {
            service.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(sNIntent));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        launchWithScreenWake(i,true);

        on = true;
        return on;
    }

    /**
     * Wakes the screen if it is off, then starts i. When flagNav is false, the intent starts at
     * once whatever the keyguard state. When it is true, a non-secure keyguard is disabled first;
     * a secure keyguard cannot be disabled this way, so ScreenUnlockTask gets the intent instead.
     */
    private void launchWithScreenWake(Intent i,boolean flagNav) {
        PowerManager powerManager = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
        if(!powerManager.isScreenOn()) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire below releases the lock
            // by itself after 10 seconds, and ON_AFTER_RELEASE keeps the screen lit a little
            // longer after that.
            PowerManager.WakeLock wakeLock  =powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,"MyLock");
            wakeLock.acquire(10*1000);
            Logger.debug("ActionUtil", "turn screen on");
        }

        KeyguardManager keyguardManager = (KeyguardManager)service.getSystemService(Context.KEYGUARD_SERVICE);

        KeyguardManager.KeyguardLock kl = keyguardManager.newKeyguardLock("QmoteLock");


        Logger.info("ActionUtil","isKeyguardLocked"+keyguardManager.isKeyguardLocked());

        if(!flagNav) {
            startActivity(i);
        } else {
            if(!keyguardManager.isKeyguardSecure()) {
                kl.disableKeyguard();
                Logger.debug("ActionUtil", "disableKeyguard");
                startActivity(i);
                // The disabled lock is handed to the KeyguardLocker singleton, because only this
                // KeyguardLock object can re-enable the keyguard it disabled.
                KeyguardLocker.getInstance().setLock(kl);

            } else {
                Thread thread = new Thread(new ScreenUnlockTask(this,keyguardManager,i));
                thread.start();
            }
        }
    }

    /**
     * Starts intent and only logs ActivityNotFoundException, so a target with no handler never
     * throws out of launchWithScreenWake or snoozeAlarm.
     */
    final void startActivity(Intent intent) {
        try {
            service.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.error("ActionUtil", ex.toString());
        }
    }

    /**
     * Key 51 maps to next, key 52 to previous, and any other value to play/pause. Down and up
     * events are sent as ordered broadcasts to the one named component, so the receiver sees a
     * complete press. Always returns true.
     */
    public boolean sendMediaKey(int key,String pkgName,String clsName) {

        ComponentName component = new ComponentName(pkgName,clsName);
        int mediaKey=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

        switch (key) {
            case 51:
                mediaKey=KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case 52:
                mediaKey=KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
        }

        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, mediaKey);

        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent );
        downIntent.setComponent(component);
        service.sendOrderedBroadcast(downIntent,null);

        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, mediaKey);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent );
        upIntent.setComponent(component);
        service.sendOrderedBroadcast(upIntent,null);

        return true;
    }


    /**
     * Codes: 11 toggles the speaker, 12 and 120 set vibrate, 121 sets normal ringing, 122 and 123
     * step the volume down or up with the system UI shown, and 124 sets the system stream to its
     * maximum. Any other code does nothing and returns false.
     */
    public boolean adjustAudio(int adjustCode) {
        boolean on;
        AudioManager audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
        switch(adjustCode) {
            case 11:
                // toggle loudspeaker; returns whether it is now on
                if(audioManager.isSpeakerphoneOn()==false) {
                    audioManager.setSpeakerphoneOn(true);
                    on=true;
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    on=false;
                }
                break;
            case 12:
            case 120:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                on=true;
                break;
            case 121:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                on=true;
                break;
            case 122:
                // adjustVolume lets the system choose which stream to change, unlike code 124,
                // which names the system stream.
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                on=true;
                break;
            case 123:
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                on=true;
                break;
            case 124:
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(
                        AudioManager.STREAM_SYSTEM), AudioManager.FLAG_SHOW_UI);
                on=true;
                break;
            default:
                on=false;
                break;
        }
        return on;
    }

    /**
     * ACTION_SNOOZE_ALARM exists only from Marshmallow onward. Older versions return false without
     * doing anything. Newer ones return true even if no clock app handles the intent, because
     * startActivity only logs that case.
     */
    public boolean snoozeAlarm() {
        boolean flag=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(AlarmClock.ACTION_SNOOZE_ALARM);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            flag=true;
        }
        return flag;
    }

    // Record audio
    public boolean toggleRecordAudio(boolean flagNotify) {
        // Each call flips recording on or off according to the static flag; both permissions must
        // be granted. Recordings go to a timestamped .m4a file in Qmote/Audio when that folder is
        // ready, and otherwise to one fixed file in the storage root that every recording
        // overwrites.
        Logger.debug("ActionUtil", "recordAudio");

        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error("ActionUtil", "no permission: RECORD_AUDIO");
            return false;
        }

        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error("ActionUtil", "no permission: WRITE_EXTERNAL_STORAGE");
            return false;
        }

        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/qmote_record.3gpp";

        if (!recording) {

            try {
                recorder = new MediaRecorder();
                // MediaRecorder requires source, then output format, then encoder and encoding
                // settings, all before the output file and prepare. Calling them out of order
                // throws IllegalStateException.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // 96 kbps AAC sampled at 44.1 kHz.
                recorder.setAudioEncodingBitRate(96000);
                recorder.setAudioSamplingRate(44100);
                String outputPath=fileName;
                if(audioDirReady) {
                    outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qmote/Audio/" + System.currentTimeMillis() + ".m4a";
                }
                recorder.setOutputFile(outputPath);

                recorder.prepare();
                recorder.start();
                // The flag is set only after start succeeds, so a failure anywhere above leaves
                // the toggle in its off state.
                recording=true;

                Notification notification = new Notification.Builder(service)
                        .setContentTitle(service.getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setContentText(service.getString(R.string.notification_record_audio))
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.notification_record).build();

                // Replaces the builder's defaults with lights only, so the notification makes no
                // sound or vibration.
                notification.defaults = Notification.DEFAULT_LIGHTS;
                // FLAG_NO_CLEAR, together with ongoing, keeps the recording notification from
                // being swiped or cleared while the microphone is live.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                NotificationManager notificationManager =
                        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                // Id 1001 marks recording in progress; the stop branch cancels that same id.
                notificationManager.notify(1001, notification);

            } catch(IllegalStateException ise) {
                Logger.error("ActionUtil", ise.toString());
                // A recorder that did not start is released, so it holds no microphone.
                if (!recording) recorder.release();
                return false;
            } catch(Exception ex) {
                Logger.error("ActionUtil", ex.toString());
                if (!recording) recorder.release();
                return false;
            }

        } else {
            try {
                // If stop throws, the release and the flag reset below are skipped. recording
                // stays true, so the next call tries to stop again.
                recorder.stop();
                recorder.release();
                recorder = null;
                recording=false;

                NotificationManager notificationManager =
                        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1001);

                if(flagNotify) {

                    Notification notification = new Notification.Builder(service)
                            .setContentTitle(service.getString(R.string.app_name))
                            .setContentText(service.getString(R.string.notification_record_audio_stop))
                            .setSmallIcon(R.drawable.notification_qmote).build();

                    notification.defaults = Notification.DEFAULT_LIGHTS;

                    // The optional stop notice uses its own id, 10, so it is not cancelled
                    // together with the recording notification.
                    notificationManager.notify(10, notification);
                }
            } catch(IllegalStateException ise) {
                Logger.error("ActionUtil", ise.toString());
                return false;
            } catch(Exception ex) {
                Logger.error("ActionUtil", ex.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up one address for the location and joins its first three address lines with no
     * separator. For example, "1 Main St" and "Springfield" become "1 Main StSpringfield". Returns
     * "Unknown" when there is no result; an IOException from the geocoder reaches the caller.
     */
    public static String reverseGeocode(Context context,Location location) throws IOException {
        String strAddress;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        double lat=location.getLatitude();
        double lon=location.getLongitude();

        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            strAddress = "";
            for(int i = 0; i <3; i++) {
                if(address.getAddressLine(i)!=null) strAddress +=address.getAddressLine(i);
            }
        } else {
            strAddress = "Unknown";
        }
        return strAddress;
    }

    public boolean sendHttpRequest(int method,String url,String param,String encodeType) {
        boolean on;
        List<NameValuePair> params = null;
        StringEntity jsonParams = null;
        // Method 0 or an empty URL returns false. 1 to 4 are GET, POST, DELETE and PUT, and any
        // other non-zero method also returns false. param must not be null.
        if(method!=0 && !TextUtils.isEmpty(url)) {
            Logger.debug("ActionUtil", "http request");


            if(!param.isEmpty()) {
                // param has the form "k1=v1,k2=v2". Any encodeType other than null or "0" builds a
                // JSON body; otherwise the pairs go into the URL query. Only the first two pieces
                // of each pair are used, so "a=b=c" yields key a and value b; "a=" or "a" gives a
                // an empty value.
                if(encodeType!=null && !encodeType.equals("0")) {
                    JSONObject json = new JSONObject();
                    String[] types = param.split(",");
                    try {
                        for(int i = 0; i<types.length; i++) {
                            String[] keys = types[i].split("=");
                            json.put(keys[0],keys.length>1?keys[1]:"");
                        }
                        // The JSON body is built only here, so a request that uses the query form
                        // always sends a null body.
                        jsonParams = new StringEntity(
                                json.toString(), "UTF8");
                        Logger.debug("ActionUtil", "json: "+json.toString());
                    } catch (JSONException je) {
                        Logger.error("ActionUtil", je.toString());
                    } catch(UnsupportedEncodingException ue) {
                        Logger.error("ActionUtil", ue.toString());
                    }
                } else {
                    String[] types = param.split(",");
                    params = new ArrayList<>();
                    for(String type:types) {
                        String[] everytype = type.split("=");
                        params.add(new BasicNameValuePair(everytype[0], everytype.length>1?everytype[1]:""));
                    }
                }
            }

            Thread thread;

            // Query pairs are form-encoded and appended after "?". For example, param "a=1,b=x y"
            // with encodeType "0" gives "?a=1&b=x+y".
            if(params!=null) {
                String paramString = URLEncodedUtils.format(params, "utf-8");
                Logger.debug("ActionUtil", "param: "+paramString);
                url += "?" + paramString;
            }
            switch(method) {
                case 1://get
                    // GET receives only the URL, so a JSON body built for method 1 is dropped.
                    thread = new Thread(new GetRequestTask(this,url));
                    thread.start();
                    break;
                case 2://post
                    thread = new Thread(new PostRequestTask(this,url,jsonParams));
                    thread.start();
                    break;
                case 3://delete
                    thread = new Thread(new DeleteRequestTask(this,url,jsonParams));
                    thread.start();
                    break;
                case 4://put
                    thread = new Thread(new PutRequestTask(this,url,jsonParams));
                    thread.start();
                    break;
                default:
                    on=false;
                    return on;
            }
            // True means only that the request thread started; the response is not known here.
            on=true;
        } else {
            on=false;
        }
        return on;
    }


    /**
     * If the package is installed, opens its deep link with pickup at the current location and the
     * drop-off taken from the arguments. Otherwise, opens the sign-up page in a browser.
     */
    public void requestUber(String latitude,String longitude,String address) {

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", "Qmote"));
        params.add(new BasicNameValuePair("action", "setPickup"));
        params.add(new BasicNameValuePair("pickup", "my_location"));
        params.add(new BasicNameValuePair("dropoff[latitude]",latitude ));
        params.add(new BasicNameValuePair("dropoff[longitude]", longitude));
        params.add(new BasicNameValuePair("dropoff[formatted_address]", address));
        // Brackets in the keys are percent-encoded, so dropoff[latitude] is sent as
        // dropoff%5Blatitude%5D.
        String paramString = URLEncodedUtils.format(params, "utf-8");


        try {
            service.getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
            String url = "uber://?" + paramString;
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));

            launchWithScreenWake(i, false);

        } catch(PackageManager.NameNotFoundException e) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://m.uber.com/sign-up?client_id=Qmote"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This fallback starts the activity directly, without waking the screen or handling
            // the keyguard.
            service.startActivity(intent);
        }
    }

    public boolean startWaze(String latitude,String longitude) {
        Logger.debug("ActionUtil","startWaze");
        boolean on;
        try {
            String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            on=true;
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            on=false;
        }
        return on;
    }

    /**
     * Sends an implicit broadcast carrying a single string extra; any receiver registered for
     * action can get it.
     */
    public void sendActionBroadcast(String action,String key,String value) {
        Intent i = new Intent(action);
        i.putExtra(key, value);
        service.sendBroadcast(i);
    }

    /**
     * Starts ScreenShotActivity in a fresh task that stays out of recents, like the answer-call
     * screen.
     */
    public void openScreenShot() {
        Intent intent = new Intent(service,ScreenShotActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        service.startActivity(intent);
    }


    /**
     * Code 190 takes a photo, 191 starts video and 192 stops video, each on its own thread with
     * this instance. Any other code is ignored.
     */
    public void cameraAction(int cmd) {
        switch(cmd) {
            case 190:
                Logger.debug("ActionUtil","take a photo");
                Thread takePhotoThread = new Thread(new TakePhotoTask(this));
                takePhotoThread.start();
                break;
            case 191:
                Logger.debug("ActionUtil","start video record");
                Thread startVideoThread = new Thread(new StartVideoTask(this));
                startVideoThread.start();
                break;
            case 192:
                Logger.debug("ActionUtil","stop video record");
                Thread stopVideoThread = new Thread(new StopVideoTask(this));
                stopVideoThread.start();
                break;
            default:
                break;
        }
    }

    /**
     * Starts cls in a new task and passes extra under the key "extra".
     */
    public void startActivityWithExtra(Class<?> cls,String extra) {
        Intent intent = new Intent(service,cls);
        intent.putExtra("extra",extra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    public static void scanMediaFile(Context context,String path) {
        // Asks the media scanner to index the file at path so it shows up in galleries.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        scanFileIntent.setData(uri);

        context.sendBroadcast(scanFileIntent);
    }
}
