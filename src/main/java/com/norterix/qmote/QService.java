/*
 * Keeps the application's Bluetooth LE remotes connected as a foreground service and turns their
 * reports into app events and phone actions. Events reach TokenSession.handleEvent as maps; reply
 * frames update device state, post ParamHolder events on EventBus and write follow-up commands.
 * Click frames go to handleButtonClick, which gives local feedback, may fire a camera shutter,
 * broadcasts the click, sends a cloud trigger and runs each stored Action through executeAction.
 * Action outcomes pass through the shared actionSucceeded and actionMessage fields into
 * showActionResult, sometimes from later callbacks. onStartCommand must run first, since it builds
 * the single binder and all registrations.
 */
package com.norterix.qmote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.norterix.qmote.action.FakeCallActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.billing.CalendarReceiver;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.event.EmptyPayload;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.event.EnabledFlag;
import com.norterix.qmote.event.TargetActivityHolder;
import com.norterix.qmote.event.TimedCommand;
import com.norterix.qmote.camera.CameraActivity;
import com.norterix.qmote.camera.CameraCommands;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.lifx.LifxMessenger;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.util.ActionUtil;
import com.norterix.qmote.util.Flashlight;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.util.QCommand;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class QService extends Service {

    /**
     * handleEvent compares each reply constant with a whole frame using Arrays.equals. The
     * exceptions are setFcodeAckCode, responseTimeAckCode, sr1Code and sr2Code. Those four are
     * compared only with the first two bytes of a frame, and each also needs an exact frame
     * length: 4, 3, 18 and 18 bytes.
     */
    private final byte[] connectedBondedCode = {(byte) 0x06, (byte) 0x01, (byte) 0x02};// connect authorized
    private final byte[] notConfiguredCode = {(byte) 0x02, (byte) 0x00};//connected but not authorized (unconfigured)
    private final byte[] paramUpdateFailedCode = {(byte) 0x03, (byte) 0x03};//param update failed
    private final byte[] firstBondedCode = {(byte) 0x03, (byte) 0x00};//connected but not authorized (bonded successfully)
    private final byte[] keysFullCode = {(byte) 0x03, (byte) 0x02};//connected but not authorized (bonding keys full)
    private final byte[] pairingFailedCode = {(byte) 0x04, (byte) 0x00};//Pairing Procedure Failed !
    private final byte[] reconnectedBondedCode = {(byte) 0x05, (byte) 0x00};//already bonded one. Just re-connect it
    private final byte[] setFcodeAckCode = {(byte) 0x07, (byte) 0x10};//set fcode success
    private final byte[] resetAckCode = {(byte) 0x07, (byte) 0x2F, (byte) 0x01, (byte) 0x00};//reset success
    private final byte[] responseTimeAckCode = {(byte) 0x07, (byte) 0x2E};//set response time success
    private final byte[] sr1Code = {(byte) 0x10, (byte) 0x01};//get Sensor Result 1 (si1 response)
    private final byte[] sr2Code = {(byte) 0x10, (byte) 0x02};//get Sensor Result 2 (si2 response)
    /**
     * qmoteApp, binder and phoneActions stay null until the first onStartCommand. A client that
     * binds before then receives null from onBind, and EventBus handlers that test binder drop
     * their events.
     */
    QApplication qmoteApp = null;
    TokenSession binder = null;
    ActionUtil phoneActions = null;
    LocationManager locationManager = null;
    /**
     * Holds the client built by the latest requestLocation call. Each location callback object
     * keeps its own reference, so replacing this field does not cut off a callback that is already
     * waiting.
     */
    GoogleApiClient googleApiClient = null;
    private Flashlight helper = null;
    /**
     * Non-null while a find-phone ring started through playPhoneRing is playing. The value is
     * handed back to setRingVolume to stop that ring. It is cleared on a disconnect event and on a
     * click code of 0.
     */
    Integer findPhoneNotificationId = null;
    /**
     * Counts EnabledFlag ticks since the last keep-alive round. Sending a round resets it to 0.
     */
    private int keepAliveCounter = 0;
    /* receive broadcast */
    private final BroadcastReceiver stateReceiver = new QServiceReceiver(this);

    /**
     * The single binder built by onStartCommand, returned to bound clients and also used by the
     * service itself. actionSucceeded and actionMessage form one result slot. executeAction resets
     * the slot for each action; callbacks and showActionResult read it later. So the slot holds
     * whatever the last writer stored. actionMessage is shown only when actionSucceeded is false.
     */
    public class TokenSession extends Binder {

        boolean actionSucceeded = true;
        String actionMessage = "";
        List<Action> actionList = new ArrayList<>();
        final QService service = QService.this;

        /**
         * Dispatches one event map. The string under key_event picks the branch. In the callback
         * branch, the frame under key_character_value is matched first against the whole-frame
         * reply codes and then by its two-byte prefix. Most prefix matches finish by posting a
         * ParamHolder holding key_address plus whatever key_event or key_character_value the
         * branch added.
         */
        final void handleEvent(Map<String, Object> map) {
            String address = (String) map.get("key_address");
            String event = (String) map.get("key_event");
            byte[] data = (byte[]) map.get("key_character_value");
            QmoteDevice device = qmoteApp.qmoteManager.findQmote(address);

            // Events for an address the manager does not know are dropped before any branch runs.
            // This is why the branches below use device without a null check.
            if (TextUtils.isEmpty(address) || device == null) {
                return;
            }

            // Stops a running find-phone ring, tells listeners about the disconnect, and then asks
            // the binder to reconnect straight away. As a result, a connect attempt follows every
            // disconnect event. The attempt is refused only for mode 2 devices, inside
            // connectDevice.
            if (event.equals("com.norterix.qmote.disconneted")) {// disconnected
                Logger.d("QService", "case: " + event);
                if (phoneActions != null && findPhoneNotificationId != null) {//if the phone ring is on
                    phoneActions.setRingVolume(findPhoneNotificationId);//turn off the phone ring
                    findPhoneNotificationId = null;//set to null
                }
                //notify main activity to refresh
                Map<String, String> callback = new HashMap<>();
                callback.put("key_event", event);
                callback.put("key_address", address);
                ParamHolder paramHolder = new ParamHolder(callback);
                EventBus.getDefault().post(paramHolder);
                //reconnect
                Logger.w("QService", "callback disconnect, reconnect:" + address);
                Logger.addHistory(qmoteApp, "| " + address + "| Service\nRetry connect2");
                binder.connectDevice(address);
            } else if (event.equals("com.norterix.qmote.conneted")) {// callback: connected
                Logger.d("QService", "case: " + event);
                qmoteApp.qmoteManager.findQmote(address).resetDeviceInfo();
                //notify main activity to refresh
                Map<String, String> callback = new HashMap<>();
                callback.put("key_event", event);
                callback.put("key_address", address);
                ParamHolder paramHolder = new ParamHolder(callback);
                EventBus.getDefault().post(paramHolder);
            } else if (event.equals("com.norterix.qmote.ask.for.platform.id")) {// callback: connected, get platform ID
                Logger.d("QService", "case: ask for platform ID, while notify on");
                /* if this is not reset yet, reset is needed */
                if (device.getMode() == 1 && device.getGattCallback() != null) {
                    Logger.d("QService", "not reset yet, reset flag = "+device.getMode());
                    if(Logger.isManufacturer("lg")){
                        Logger.w("QService","is LG, ask config");
                        writeCharacteristic(device, QCommand.CMD_GET_CONFIG_STATUS);
                    }else {
                        Logger.i("QService","send reset command");
                        writeCharacteristic(device, QCommand.CMD_RESET);
                    }
                }
                // An empty cloud id starts the inquiry frame from buildInquiry. If the GATT
                // callback is null, the call throws inside the try, and the exception is only
                // logged.
                if (device.getCloudId().isEmpty()) {/* if ConsumerId is empty , send ask for platform ID command */
                    try {
                        Logger.d("QService", "send si1 request/askPlatformID: " + address);
                        writeCharacteristic(device, device.getGattCallback().buildInquiry());
                    } catch (Exception e) {
                        Logger.e("QService", e.toString());
                    }
                }
                // A token is requested only when none is stored, the cloud user is logged in and a
                // network is connected. Otherwise the request waits for a later connect event.
                if (TextUtils.isEmpty(device.getToken()) && qmoteApp.cloudService.isLoggedIn() && HttpHelper.isNetworkConnected(QService.this)) {
                    Logger.i("QService", "token request");
                    device.cloudIdentify(qmoteApp);
                }
            } else if (event.equals("com.norterix.qmote.button.clicked")) { // button clicked
                Logger.d("QService", "case: connected and click");
                /* handle locally */
                try {
                    // A failure in local click handling is logged and swallowed, so the screen
                    // still receives the click event posted below.
                    handleButtonClick(address, data, null);
                } catch (Exception e) {
                    Logger.e("QService", e.toString());
                }
                /* handle on screen */
                Map<String, String> buttonClick = new HashMap<>();
                buttonClick.put("key_event", event);
                buttonClick.put("key_address", address);
                ParamHolder clicked = new ParamHolder(buttonClick);
                EventBus.getDefault().post(clicked);
                // Retries the same cloud id inquiry as on connect. It runs on every click until
                // the device has a cloud id stored.
                if (device.getCloudId().isEmpty()) {/* if ConsumerId is empty , send ask for platform ID command */
                    try {
                        Logger.d("QService", "send si1 request/on click: " + address);
                        writeCharacteristic(device, device.getGattCallback().buildInquiry());
                    } catch (Exception e) {
                        Logger.e("QService", e.toString());
                    }
                }
            } else if (event.equals("com.norterix.qmote.callback")) {/* all the command response back like bonded */
                // The first-bonded, connected-and-bonded and re-bonded replies are each reported
                // to listeners as an ordinary connected event. Only the re-bonded reply also calls
                // resetDeviceInfo, as the connected event above does.
                if (Arrays.equals(data, firstBondedCode)) {
                    Logger.d("QService", "onFirstBonded - " + address);
                    //notify main activity to refresh first bonded
                    Map<String, String> bondResult = new HashMap<>();
                    bondResult.put("key_event", "com.norterix.qmote.conneted");
                    bondResult.put("key_address", address);
                    ParamHolder paramHolder = new ParamHolder(bondResult);
                    EventBus.getDefault().post(paramHolder);
                } else if (Arrays.equals(data, keysFullCode)) {
                    // A full bonding key store raises notification 1000 with a sound and posts a
                    // dedicated event, so the screen can show that state.
                    Logger.e("QService", "bonding keys storage full - " + address);
                    showNotification(address, R.string.caution_c_bonding_key_full, 1000);
                    //notify main activity to refresh bonding keys full flashing
                    Map<String, String> bondingKeysFull = new HashMap<>();
                    bondingKeysFull.put("key_event", "com.norterix.qmote.callback.bonding.keys.full");
                    bondingKeysFull.put("key_address", address);
                    ParamHolder paramHolder = new ParamHolder(bondingKeysFull);
                    EventBus.getDefault().post(paramHolder);
                } else if (Arrays.equals(data, connectedBondedCode)) { //case connected and boned and not reconnect
                    Logger.d("QService", "connected + bonded - " + address);
                    /* treat this as a connected callback */
                    Map<String, String> bondResult = new HashMap<>();
                    bondResult.put("key_event", "com.norterix.qmote.conneted");
                    bondResult.put("key_address", address);
                    ParamHolder paramHolder = new ParamHolder(bondResult);
                    EventBus.getDefault().post(paramHolder);
                } else if (Arrays.equals(data, reconnectedBondedCode)) {
                    Logger.d("QService", "Re - connected + bonded - " + address);
                    qmoteApp.qmoteManager.findQmote(address).resetDeviceInfo();
                    //notify connected callback to main activity to refresh re-bonded
                    Map<String, String> reBondResult = new HashMap<>();
                    reBondResult.put("key_event", "com.norterix.qmote.conneted");
                    reBondResult.put("key_address", address);
                    ParamHolder paramHolder = new ParamHolder(reBondResult);
                    EventBus.getDefault().post(paramHolder);
                } else if (Arrays.equals(data, notConfiguredCode)) {// device not configured yet
                    Logger.d("QService", "device not configure yet -  " + address);
                } else if (Arrays.equals(data, paramUpdateFailedCode)) {// connection parameter update failed
                    Logger.d("QService", "connection parameter update failed -  " + address);
                } else if (Arrays.equals(data, pairingFailedCode)) {// failed - please re-connect
                    // After a failed pairing, every known device receives a command. The failing
                    // device is asked for its feature state; each other device gets the
                    // discoverability toggle. Devices with no GATT callback, or in the
                    // disconnected state, are skipped silently by writeCharacteristic.
                    Logger.w("QService", "paring failed -  " + address);
                    for (int i = 0; i < qmoteApp.qmoteManager.count(); i++) {
                        QmoteDevice qmoteStatusChecking = qmoteApp.qmoteManager.getQmote(i);
                        if (qmoteStatusChecking == device) {
                            writeCharacteristic(qmoteStatusChecking, QCommand.CMD_REQ_FEATURE_STATE);
                        } else {
                            writeCharacteristic(qmoteStatusChecking, QCommand.CMD_TOGGLE_DISCOVERABILITY);
                        }
                    }
                } else if (Arrays.equals(data, resetAckCode)) {// response of reset function
                    Logger.d("QService", "configuration reset ack -  " + address);
                    if (device.getMode() == 1){
                        try{
                            Logger.i("QService", "send enable long click");
                            writeCharacteristic(device, new byte[]{0x10,0x05,0x01});//enable long click
                        }catch (Exception e){
                            Logger.d("QService", e.toString());
                        }
                    }
                } else if (data.length >= 2) {
                    Map<String, String> response = new HashMap<>();
                    response.put("key_address", address);
                    // An fcode ack must be exactly 4 bytes. It clears the reset flag, requests the
                    // firmware version, and schedules DelayedConnectTask one second later on a new
                    // Timer. It also reports the whole frame as unsigned lowercase hex. Example:
                    // bytes 07 10 00 01 form the number 0x07100001, which prints as 7100001
                    // because the leading zero is dropped.
                    if (Arrays.equals(Arrays.copyOf(data, 2), setFcodeAckCode) && data.length == 4) {//set fcode ack
                        Logger.d("QService", "set fcode ack");
                        Logger.i("QService", "update reset flag");
                        qmoteApp.qmoteManager.setResetFlag(address, 0);
                        writeCharacteristic(device, QCommand.CMD_READ_FIRMWARE_VERSION); //read firmware version
                        //load next action after delay
                        Timer timer = new Timer();
                        timer.schedule(new DelayedConnectTask(this,device), 1000);
                        response.put("key_event", "com.norterix.qmote.callback.set.fcode.ack");
                        BigInteger bi = new BigInteger(1, data);
                        String hax = bi.toString(16);
                        response.put("key_character_value", hax);
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_GET_CONFIG_STATUS) && data.length >= 16) {
                        Logger.d("QService", "get configuration retrieve");
                        if(Logger.isManufacturer("lg") && device.getMode() == 1) {
                            Logger.w("QService", "HID = " + Byte.toString(data[11]));
                            if (data[11] == 0) {
                                Logger.w("QService", "send disable HID");
                                writeCharacteristic(device, QCommand.CMD_DISABLE_HID);
                                showNotification(address, R.string.caution_c_disable_hid, 1005);
                                Timer timer = new Timer();
                                timer.schedule(new DisableHidTask(this,address), 1000);
                                return;
                            } else {
                                Logger.i("QService", "send reset command");
                                writeCharacteristic(device, QCommand.CMD_RESET);
                                return;
                            }
                        }else {
                            device.setResponseTime(data[14]);
                            response.put("key_event", "com.norterix.qmote.callback.response");
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), responseTimeAckCode) && data.length == 3) {
                        Logger.d("QService", "response time ack");
                        response.put("key_event", "com.norterix.qmote.callback.response.ack");
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), sr1Code) && data.length == 18) {//response of si1
                        Logger.d("QService", "get sr1");
                        return;
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), sr2Code) && data.length == 18) {//response of si2
                        Logger.d("QService", "get sr2");
                        String tokenSeed = Logger.toHexString(data).substring(4);
                        QmoteDevice qd = qmoteApp.qmoteManager.findQmote(address);
                        qmoteApp.cloudService.tokenRequestCompletion(address, qd.getSessionToken(), tokenSeed, new TokenCallback(this, address));
                        return;
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_MANUFACTURER_ID)) {//get manufacturer ID
                        Logger.d("QService", "get manufacture ID, length=" + data.length);
                        try {
                            device.getDeviceInfo().manufacturer = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().manufacturer);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().manufacturer = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_DEVICE_SERIAL_NUMBER)) {//get serial number
                        Logger.d("QService", "get serial number, length=" + data.length);
                        try {
                            BigInteger sn = new BigInteger(1, Arrays.copyOfRange(data, 2, data.length));
                            device.getDeviceInfo().serialNumber = sn.toString(16);
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().serialNumber);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().serialNumber = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_MODEL_NAME)) {//get model name
                        Logger.d("QService", "get model name, length=" + data.length);
                        try {
                            device.getDeviceInfo().modelName = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().modelName);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().modelName = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_HARDWARE_VERSION)) {//get hardware version
                        Logger.d("QService", "get hardware version, length=" + data.length);
                        try {
                            device.getDeviceInfo().hardwareVersion = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().hardwareVersion);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().hardwareVersion = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_FIRMWARE_VERSION)) {//get firmware version
                        Logger.d("QService", "get firmware version, length=" + data.length);
                        try {
                            device.getDeviceInfo().firmwareVersion = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().firmwareVersion);
                            // Only the firmware version is also stored through the manager; the
                            // other identity fields stay in the device info.
                            qmoteApp.qmoteManager.setFirmware(address, device.getDeviceInfo().firmwareVersion);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().firmwareVersion = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_FCC_ID)) {//get FCC
                        Logger.d("QService", "get FCC ID, length=" + data.length);
                        try {
                            device.getDeviceInfo().fccId = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().fccId);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().fccId = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_IC_ID)) {//get IC
                        Logger.d("QService", "get IC ID, length=" + data.length);
                        try {
                            device.getDeviceInfo().icId = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().icId);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().icId = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_NCC_ID)) {//get NCC
                        Logger.d("QService", "get NCC ID, length=" + data.length);
                        try {
                            device.getDeviceInfo().nccId = new String(data, "UTF-8").trim();
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().nccId);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().nccId = "";
                        }
                    } else if (Arrays.equals(Arrays.copyOf(data, 2), QCommand.CMD_READ_BONDED_RATE)) {//get bonded rate
                        Logger.d("QService", "get bonded rate, length=" + data.length);
                        try {
                            byte currentBonded = data[2];
                            byte maxBonded = data[3];
                            device.getDeviceInfo().bondedRate = Integer.valueOf(currentBonded) + " / " + Integer.valueOf(maxBonded);
                            response.put("key_event", "com.norterix.qmote.callback.info");
                            Logger.d("QService", device.getDeviceInfo().bondedRate);
                        } catch (Exception e) {
                            Logger.d("QService", "Byte to String Failed");
                            device.getDeviceInfo().bondedRate = "";
                        }
                    }
                    // This post runs for every prefix branch that did not return. When no prefix
                    // matched, the map carries only key_address.
                    ParamHolder paramHolder = new ParamHolder(response);
                    EventBus.getDefault().post(paramHolder);
                }
            }
        }

        /**
         * Handles one click frame, so data must hold at least one byte. clickNum is data[0] read
         * unsigned. 0xFF starts the find-phone ring at the find-phone volume, 0 stops it, values
         * above 10 are ignored, and in mode 3 only a single click gets through. type is null for
         * clicks from the device and holds the remote source text otherwise.
         */
        private void handleButtonClick(String address, byte[] data, String type) {
            // Masking with 0xFF reads the byte as unsigned, so a frame byte of 0xFF becomes 255
            // rather than -1 and matches the find-phone check.
            final int clickNum = (int) data[0] & 0xFF;
            QmoteDevice qd = qmoteApp.qmoteManager.findQmote(address);

            if (qd == null){
                return;
            } else if(clickNum == 0xFF) {
                int findPhoneVolume = qmoteApp.qmoteManager.findQmote(address).getFindPhoneVolume();
                findPhoneNotificationId = phoneActions.playPhoneRing(findPhoneVolume);
                return;
            } else if(clickNum == 0) {
                if (findPhoneNotificationId != null) {
                    phoneActions.setRingVolume(findPhoneNotificationId);
                    findPhoneNotificationId = null;
                }
                return;
            } else if(clickNum > 10 || (clickNum > 1 && qd.getMode() == 3)){//unexpected click or locked
                return;
            }

            // Local clicks only. The low three bits of the feedback setting choose the feedback. For
            // feedback 5, binary "101" padded to "000101" keeps "101": sound on, vibration off,
            // result notification on. Feedback 9 keeps only "001". Subtracting 48 turns the
            // characters '0' and '1' into 0 and 1.
            if (type == null){
                String feedback = "000" + Integer.toBinaryString(qmoteApp.qmoteManager.findQmote(address).getFeedback());
                feedback = feedback.substring(feedback.length() - 3);
                int sound = feedback.charAt(0) - 48;
                int vibrate = feedback.charAt(1) - 48;
                Logger.d("QService","feedback = "+feedback);

                if(sound == 1) {
                    try {
                        // Any failure to load or play the click sound is only printed, so the
                        // camera check and the actions below still run.
                        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.click);
                        final Ringtone r = RingtoneManager.getRingtone(QService.this, alarmSound);
                        r.play();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new RingtoneStopTask(this,r), 800);//after 0.8 secs stop the ring
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if(vibrate == 1) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                }
            }
            /* camera shutter by click */
            if(qmoteApp.getCameraShown()) {
                // If the package com.norterix.opencamera is installed, a click equal to its shutter
                // click takes a picture there. If it is not, getPackageInfo throws, and the
                // in-app camera screen takes the picture when both address and click mode match.
                // Either way, a shutter click returns before broadcasting or running actions.
                try{
                    getPackageManager().getPackageInfo("com.norterix.opencamera", PackageManager.GET_ACTIVITIES);
                    if (CameraCommands.deviceAddress.equals(address) && CameraCommands.shutterClick == clickNum) {
                        // take a picture when shutterClick = clicked number
                        CameraCommands.sendTakePictureCommand(QService.this);
                        return;
                    }
                }catch (PackageManager.NameNotFoundException e){
                    if (CameraActivity.getAddress().equals(address) && CameraActivity.getClickMode() == clickNum) {
                        // take a picture only if Camera screen is on and clicked device is the same as used device
                        Map<String, String> buttonClick = new HashMap<>();
                        buttonClick.put("key_event", "com.norterix.camera.activity.takepicture");
                        buttonClick.put("key_address", address);
                        ParamHolder shutterEvent = new ParamHolder(buttonClick);
                        EventBus.getDefault().post(shutterEvent);
                        return;
                    }
                }
            }
            // A click that was not taken as a shutter click is broadcast first. Then each action
            // stored for this click count runs in list order. Every run resets the shared result
            // slot, so each action reports only its own outcome.
            broadcastCommand(address, data, type);
            List<Action> mActionList = QService.this.qmoteApp.qmoteManager.findQmote(address).getManager().getActionsForId(clickNum);
            for(Action action : mActionList) {
                executeAction(action, address, data, type);
            }
        }

        /**
         * Remote clicks, where type is non-null, send nothing here, so a click that came from the
         * cloud is not sent back to it. A local click goes out as a QmoteCommand broadcast. When a
         * network is connected, it also goes out as a cloud trigger. That trigger carries a
         * location link if the uart_location preference is on, and the frame's text payload
         * otherwise.
         */
        private void broadcastCommand(String address, byte[] data, String type) {
            if(type == null){// only send broadcast when it's local
                Intent intent = new Intent("QmoteCommand");
                intent.putExtra("QmoteAddress", address);
                intent.putExtra("QmoteClick", Logger.clickCode(data[0]));
                sendBroadcast(intent);
                if(HttpHelper.isNetworkConnected(QService.this)) {
                    SharedPreferences sp = getSharedPreferences("QCLOUD_SP", MODE_PRIVATE);
                    if(sp.getBoolean("uart_location", false)){
                        sendCloudTrigger(address, data, getLocationUrl());
                    }else{
                        sendCloudTrigger(address, data, null);
                    }
                }
            }
        }

        /**
         * Without a token, this only starts a session, and the click itself is not sent. With a
         * token, the message is uartMsg if given. Otherwise it is bytes 1 onward decoded with the
         * platform charset, or null for a one-byte frame. Example: the frame 02 68 69 sends click
         * 2 with the message hi. CommandResultCallback receives the reply.
         */
        final void sendCloudTrigger(final String address, final byte[] data, final String uartMsg){
            QmoteDevice qd = qmoteApp.qmoteManager.findQmote(address);
            if(qd != null) {
                if (qd.getToken().isEmpty()) {
                    qd.startSession(qmoteApp);
                } else {
                    String message = null;
                    if (uartMsg != null){
                        Logger.d("QService", "has location");
                        message = uartMsg;
                    }else if (data.length > 1) {
                        message = new String(Arrays.copyOfRange(data, 1, data.length));
                        Logger.d("QService", "has uart msg");
                    }
                    qmoteApp.cloudService.sendTrigger(qd.getToken(), data[0], message, "", null, null, new CommandResultCallback(this, address, data));
                }
            }
        }

        /**
         * Runs one action and then reports it through showActionResult. The switch on the function
         * id sets the result slot. The location, light and thermostat cases finish later, so they
         * preset a failure with a locating or waiting message; the immediate notification then
         * reads as pending, and their callbacks report the real outcome. Null or disabled actions
         * only log.
         */
        void executeAction(Action action, String address, byte[] data, String type) {
            final byte clickNum = data[0];
            // actionMessage is shown only when actionSucceeded ends false. That is why many cases
            // set a message even when the call they make succeeds.
            actionSucceeded = true;
            actionMessage = "";

            if (action != null && action.isEnabled()) {
                QmoteDevice device = qmoteApp.qmoteManager.findQmote(address);
                // Same three-bit feedback decoding as in handleButtonClick. The lowest bit makes
                // showActionResult notify on success too.
                String feedback = "000" + Integer.toBinaryString(device.getFeedback());
                feedback = feedback.substring(feedback.length() - 3);
                boolean notify = (feedback.charAt(2) - 48) == 1;
                int func_id = action.getFunction(); //function id, see ACTION_LABELS
                switch (func_id) {
                    case 0:
                        Logger.v("QService", "action: snooze alarm");
                        actionSucceeded = phoneActions.snoozeAlarm();
                        actionMessage = getResources().getString(R.string.caution_c_os6);
                        break;
                    case 1:
                        Logger.v("QService", "action: camera shutter");
                        // A remote click or level 2 sets the single-shot flag.
                        boolean singleShot = ((type != null) || (action.getLevel() == 2));
                        // Unlike the masked int in handleButtonClick, the click code passed here
                        // is the raw signed byte.
                        phoneActions.openCamera(address, clickNum, singleShot);
                        break;
                    case 2:
                        Logger.v("QService", "action: mute ringtone");
                        phoneActions.silenceRinging();
                        break;
                    case 3:
                        Logger.v("QService", "action: launch dashboard");
                        phoneActions.toggleDashboard();
                        break;
                    case 4:
                        Logger.v("QService", "action: launch app");
                        StringPair mPair = (StringPair) action.getExtra();
                        String componentName = mPair.getSecond();
                        actionSucceeded = phoneActions.launchPackage(mPair.getFirst(), componentName);
                        actionMessage = getResources().getString(R.string.something_wrong);
                        break;
                    case 5:
                        Logger.v("QService", "action: music");
                        Receiver receiver = (Receiver) action.getExtra();
                        if (receiver != null) {
                            phoneActions.sendMediaKey(action.getLevel(), receiver.getPackageName(), receiver.getReceiverName());
                        }
                        break;
                    case 6:
                        Logger.v("QService", "action: send current location");
                        // The extra is an ApiError. A contact type of 1 requires a network and a
                        // logged-in cloud user before locating starts. When the checks pass, the
                        // result is preset to false with the locating message. A null extra
                        // removes the action from the device's list, so it will not run again.
                        ApiError req = (ApiError) action.getExtra();
                        if (req != null) {
                            int requiredNet = req.getContactType();
                            if (requiredNet == 1) {
                                if (!HttpHelper.isNetworkConnected(QService.this)) {
                                    actionSucceeded = false;
                                    actionMessage = getResources().getString(R.string.caution_c_internet_error);
                                } else if (!qmoteApp.cloudService.isLoggedIn()) {
                                    actionSucceeded = false;
                                    actionMessage = getResources().getString(R.string.caution_c_login_your_account);
                                }
                            }
                            if (actionSucceeded) {// network OK or not required
                                googleApiClient = null;
                                actionSucceeded = false;
                                actionMessage = getResources().getString(R.string.notification_c_locating);
                                requestLocation(req, address, func_id, notify);
                            }
                        }else{
                            Logger.e("QService", "null info");
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.something_wrong);
                            qmoteApp.qmoteManager.findQmote(address).getManager().remove(action);
                        }
                        break;
                    case 7:
                        Logger.v("QService", "action: send sms/email");
                        ApiError replyInfo = (ApiError) action.getExtra();//get replied address and message
                        if (replyInfo != null) {
                            int requiredNet = replyInfo.getContactType();
                            // getContactType selects the route. 1 sends email through the cloud and needs
                            // both network and login, 0 sends an SMS from the phone, and any other
                            // value fails.
                            if (requiredNet == 1) {
                                if (!HttpHelper.isNetworkConnected(QService.this)) {
                                    actionSucceeded = false;
                                    actionMessage = getResources().getString(R.string.caution_c_internet_error);
                                    // Each break leaves the switch, not the method, so
                                    // showActionResult after the switch still reports the failure.
                                    break;
                                } else if (!qmoteApp.cloudService.isLoggedIn()) {
                                    actionSucceeded = false;
                                    actionMessage = getResources().getString(R.string.caution_c_login_your_account);
                                    break;
                                } else {
                                    Logger.d("QService", "send email");
                                    qmoteApp.cloudService.sendMail(replyInfo.getContact(), replyInfo.getMessage(), new SendEmailCallback(this, address, func_id, notify));
                                }
                            } else if (requiredNet == 0) {// send by GSM
                                Logger.d("QService", "send sms");
                                // showActionResult also runs after the switch, with the same id.
                                // It cancels before it notifies, so only one notification for this
                                // function remains.
                                actionSucceeded = phoneActions.sendSms(replyInfo.getContact(), replyInfo.getMessage());
                                if (!actionSucceeded){
                                    actionMessage = getResources().getString(R.string.caution_c_fail_send_sms);
                                    showActionResult(address, func_id, notify);
                                }
                            } else {// unexpected network
                                Logger.d("QService", "either email or sms");
                                actionSucceeded = false;
                                actionMessage = getResources().getString(R.string.caution_c_try_later);
                                showActionResult(address, func_id, notify);
                                break;
                            }
                        } else {// null object
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.caution_c_try_later);
                        }
                        break;
                    case 8:
                        Logger.v("QService", "action: start navigation");
                        GeoFence target = (GeoFence) action.getExtra();
                        if (target != null) {
                            // navigationApp picks the app: 0 opens Google Maps at the action level,
                            // and any other value goes to startWaze.
                            if (target.getNavigationApp() == 0) {
                                try {
                                    actionSucceeded = phoneActions.navigateGoogleMaps(action.getLevel(), target.getLatitude(), target.getLongitude());
                                }catch (Exception e){
                                    Logger.e("QService",e.getMessage());
                                    actionSucceeded = false;
                                }
                            } else {
                                actionSucceeded = phoneActions.startWaze(String.valueOf(target.getLatitude()), String.valueOf(target.getLongitude()));
                            }
                            // This message is set after the call returns, so it is the text shown
                            // for any failure on either route, including one caused by an
                            // exception.
                            actionMessage = getResources().getString(R.string.caution_c_try_later);
                        } else {// null object
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.something_wrong);
                        }
                        break;
                    case 9:
                        Logger.v("QService", "action: toggle flashlight");
                        // On API 23 and above, an exception from toggleFlashlightSwitch gives a
                        // failed result. In every case, the message set after the if is the one a
                        // failure notification shows.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Logger.d("QService","sdk >= 23");
                            try {
                                actionSucceeded = ActionUtil.toggleFlashlightSwitch(qmoteApp);
                            }catch (Exception e){
                                actionSucceeded = false;
                                actionMessage = getResources().getString(R.string.toggle_flashlight_failed);
                            }
                        }else {
                            actionSucceeded = ActionUtil.toggleFlashlight(qmoteApp);
                        }
                        actionMessage = getResources().getString(R.string.caution_c_try_later);
                        break;
                    case 10:
                        Logger.v("QService", "action: record audio");
                        // toggleRecordAudio receives the notify flag itself. On success, the
                        // method returns before showActionResult, so this case shows no result
                        // notification of its own.
                        actionSucceeded = phoneActions.toggleRecordAudio(notify);
                        actionMessage = getResources().getString(R.string.caution_c_try_later);
                        if (actionSucceeded) {
                            return;
                        }
                        break;
                    case 11:
                    case 21:
                        Logger.v("QService", "action: make call/answer");
                        // An ApiError extra dials its contact. Any other extra, including null,
                        // calls callNumber with an empty string, which the log treats as
                        // answering. An exception from dialing marks failure, but the message is
                        // then replaced by the one set after the if.
                        if(action.getExtra() instanceof ApiError){// call phone
                            ApiError number = (ApiError) action.getExtra();
                            if (number != null) {
                                try {
                                    actionSucceeded = phoneActions.callNumber(number.getContact());
                                }catch (Exception e){
                                    Logger.e("QService",e.toString());
                                    actionSucceeded = false;
                                    actionMessage = getResources().getString(R.string.something_wrong);
                                }
                            }
                        }else{// answer phone
                            actionSucceeded = phoneActions.callNumber("");
                        }
                        actionMessage = getResources().getString(R.string.caution_c_try_later);
                        break;
                    case 12:
                        Logger.v("QService", "action: volume");
                        phoneActions.adjustAudio(action.getLevel());
                        break;
                    case 13:
                        Logger.v("QService", "action: http request");
                        // Without a network, the action fails at once. A null RequestInfo leaves
                        // the result true, so nothing is reported unless result notifications are
                        // on.
                        if (!HttpHelper.isNetworkConnected(QService.this)) {
                            Logger.d("QService", "internet error");
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.caution_c_internet_error);
                            break;
                        }
                        RequestInfo extra = (RequestInfo) action.getExtra();
                        if (extra != null) {
                            actionSucceeded = phoneActions.sendHttpRequest(extra.getMethodCode(), extra.getUrl(), extra.getParams(), extra.getJsonFlag());
                        }
                        break;
                    case 14:
                        // Case 14 has no break and falls through into case 18. For a remote click,
                        // it marks failure first. This also skips the cloud trigger in case 18,
                        // which runs only while actionSucceeded is still true.
                        if (type != null) {//don't trigger others if from server
                            actionSucceeded = false;
                            actionMessage = device.getDeviceName() + getResources().getString(R.string.caution_c_gcm_same_resource);
                        }
                    case 18:
                        // channelType is the lowercased label text for the function id. If it
                        // equals the string tested below, the extra is a WemoInfo sent as
                        // normalized JSON. Otherwise the extra is a DeviceInfo whose id and click
                        // pattern are sent as JSON, and the channel is set to qmote.
                        String channelType = getString(Action.ACTION_LABELS.get(func_id)).toLowerCase();
                        Logger.v("QService", "trigger: " + channelType);
                        if (!HttpHelper.isNetworkConnected(QService.this)) {
                            Logger.d("QService", "internet error");
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.caution_c_internet_error);
                        }
                        if (actionSucceeded){
                            String triggerData = null;
                            if(channelType.equals("wemo")){
                                WemoInfo info = (WemoInfo) action.getExtra();
                                triggerData = info.toNormalizedJson();
                            }else {
                                JSONObject json = new JSONObject();
                                try {
                                    // A failed cast or a null extra marks the action failed, and
                                    // triggerData stays null for the send below.
                                    DeviceInfo conventional = (DeviceInfo) action.getExtra();
                                    json.put("bd_address", conventional.id);
                                    json.put("click_pattern", Integer.toString(conventional.clickPattern));
                                    Logger.d("QService", json.toString());
                                    triggerData = json.toString();
                                    channelType = "qmote";
                                }catch (Exception e){
                                    actionSucceeded = false;
                                    channelType = "qmote";
                                }
                            }
                            int result = qmoteApp.cloudService.sendTrigger(device.getToken(), clickNum, null, channelType, triggerData, type,
                                    new WemoUpdateCallback(this, func_id, action, address, notify));
                            // A nonzero return from sendTrigger is reported as a failure right
                            // away, with the try-later message.
                            if(result != 0){
                                Logger.w("QService", "trigger failed without result");
                                actionSucceeded = false;
                                actionMessage = getResources().getString(R.string.caution_c_try_later);
                            }
                        }
                        break;
                    case 15:
                        Logger.v("QService", "action: screenshot");
                        phoneActions.openScreenShot();
                        break;
                    case 17:
                        Logger.v("QService", "action: start uber app");
                        // target is the variable declared in case 8. All cases of a switch share
                        // one scope, so it is only assigned again here.
                        target = (GeoFence) action.getExtra();
                        if (target != null) {
                            try {
                                phoneActions.requestUber(String.valueOf(target.getLatitude()), String.valueOf(target.getLongitude()), target.getName());
                            }catch (Exception e){
                                Logger.e("QService",e.getMessage());
                                actionSucceeded = false;
                                actionMessage = getResources().getString(R.string.caution_c_try_later);
                            }
                        } else {// null object
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.something_wrong);
                            qmoteApp.qmoteManager.findQmote(address).getManager().remove(action);
                        }
                        break;
                    case 19:
                        Logger.v("QService", "action: go pro");
                        phoneActions.cameraAction(action.getLevel());
                        break;
                    case 20:
                        Logger.v("QService", "action: broadcast");
                        ValuePair content= (ValuePair) action.getExtra();
                        if (content != null) {
                            String value = content.getSecond();
                            // Splitting with a limit of 2 cuts only at the first comma. Example:
                            // a,b,c gives a as the first key and b,c as the second.
                            String[] keys = value.split(",", 2);
                            phoneActions.sendActionBroadcast(content.getFirst(), keys[0], keys[1]);
                        }else {
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.something_wrong);
                            qmoteApp.qmoteManager.findQmote(address).getManager().remove(action);
                        }
                        break;
                    case 22:
                        Logger.v("QService", "action: fake call");
                        phoneActions.startActivityWithExtra(FakeCallActivity.class, (String) action.getExtra());//extra contains the caller id
                        break;
                    case 16:
                    case 23:
                        Logger.v("QService", "action: lifx");
                        // The extra is a TypedEvent. Function 16 goes through sendLightCommand,
                        // which branches on the event type. Function 23 goes straight to the group
                        // command. A null colour stays null.
                        TypedEvent light = (TypedEvent) action.getExtra();
                        int lifxCode = light.getCode();
                        String lifxType = light.getType();
                        String lifxId = light.getId();
                        Integer bulbColor = light.getBulbColor();
                        // A colour of 0 is replaced by the default; null passes through
                        // unchanged.
                        if (bulbColor != null && bulbColor == 0) {
                            bulbColor = Logger.randomColor();
                        }
                        if (!HttpHelper.isNetworkConnected(QService.this)) {
                            Logger.d("QService", "internet error");
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.caution_c_internet_error);
                            break;
                        }
                        if (func_id == 16) {
                            sendLightCommand(func_id, lifxCode, lifxType, lifxId, bulbColor, address, notify);
                        } else {
                            sendGroupCommand(func_id, lifxCode, lifxId, bulbColor, address, notify);
                        }
                        // Set after the command is sent: the immediate notification shows the
                        // waiting message, and the light callbacks report the outcome later.
                        actionSucceeded = false;
                        actionMessage = getResources().getString(R.string.notification_c_waiting);
                        break;
                    case 25:
                        Logger.v("QService", "action: nest");
                        ThermostatMode mode = (ThermostatMode) action.getExtra();
                        if (!HttpHelper.isNetworkConnected(QService.this)) {
                            Logger.d("QService", "internet error");
                            actionSucceeded = false;
                            actionMessage = getResources().getString(R.string.caution_c_internet_error);
                            break;
                        }
                        // The thermostat id and its JSON go through a CloudApiClient built for
                        // this function id. LightResultCallback reports the outcome, and the
                        // waiting preset below shows in the meantime.
                        CloudApiClient client = new CloudApiClient(getApplicationContext(), null, func_id);
                        client.sendAction(mode.getId(), mode.toJson(), new LightResultCallback(this, address, func_id, notify));
                        actionSucceeded = false;
                        actionMessage = getResources().getString(R.string.notification_c_waiting);
                        break;
                    default:
                        break;
                }
                // Runs for every case except a successful recording. Each function id that reaches
                // it needs an entry in ACTION_LABELS, because the label is looked up there.
                showActionResult(address, func_id, notify);
            } else {
                Logger.i("QService", "null action or disable");
            }
        }

        /**
         * The notification id is the function id, so each function has at most one notification.
         * The previous one is always cancelled, even when nothing new is shown. Titles start with
         * [O] or [X]. Only failures add actionMessage after the device name. Example: a failed
         * action on a device named Desk reads Desk: followed by the message.
         */
        public void showActionResult(String address, int id, boolean notify) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(id);//cancel last
            if (!actionSucceeded || notify){//notify if action failed or feedback notification is on
                String title;
                String msg = qmoteApp.qmoteManager.findQmote(address).getDeviceName();
                String result = getString(Action.ACTION_LABELS.get(id));
                Logger.e("QService","execResult="+actionSucceeded);
                if(actionSucceeded){
                    title = "[O]"+result;
                }else {
                    title = "[X]"+result;
                    msg = msg + ": " + actionMessage;
                }
                Notification notification = new NotificationCompat.Builder(QService.this)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.notification_qmote)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .build();
                // Only the default lights are enabled, so the result notification plays no default
                // sound and uses no default vibration.
                notification.defaults = Notification.DEFAULT_LIGHTS;
                notificationManager.notify(id, notification);
            }
        }

        /**
         * Interprets a cloud trigger status. Returns true only for status 0, which lets the caller
         * use the reply content. Status 402 means an expired token. If a mode 2 device without the
         * cloud id OK is removed, it is also dropped from the cloud, the preference flag is
         * cleared and an expiry notice is shown. Otherwise 402 refreshes the token and hands the
         * frame to TokenRefreshListener. Status 403 deletes the device's cloud actions.
         */
        boolean handleTriggerResult(int statusCode, String content, String address, byte[] data) {
            boolean useExtra = false;
            if (statusCode == 0) {
                Logger.d("QService", "trigger IFTTT OK");
                useExtra = true;
            } else if (statusCode == 402) { //token is expired. replace it with new one.
                if (qmoteApp.qmoteManager.findQmote(address).getMode() == 2){//if expired in trial period
                    if(!qmoteApp.qmoteManager.findQmote(address).getCloudId().equals("OK")) {// not in subscription period
                        if (QApplication.getInstance().qmoteManager.removeQmote(address)) {
                            QApplication.getInstance().cloudService.removeDevice(address, null);
                            //change prefs
                            getSharedPreferences("QCLOUD_SP", MODE_PRIVATE)
                                    .edit().putBoolean("has_virtual_qmote", false).apply();
                            // show expired reminder
                            CalendarReceiver.showTrialExpiredNotification(QService.this);
                            return useExtra;
                        }
                    }
                }
                qmoteApp.cloudService.tokenRefresh(address, qmoteApp.qmoteManager.findQmote(address).getRefreshToken(), new TokenRefreshListener(this, address, data));
                actionSucceeded = false;
                actionMessage = getString(R.string.notification_waiting_token);
            } else if (statusCode == 403) { //token is not found. Delete cloud actions.
                Logger.d("QService", "trigger cloud failed: " + content);
                actionSucceeded = false;
                actionMessage = content;
                qmoteApp.qmoteManager.deleteCloudActions(address);
                Map<String, String> callback = new HashMap<>();
                callback.put("key_event", "com.norterix.cloud.token.not.exist");
                callback.put("key_address", address);
                ParamHolder paramHolder = new ParamHolder(callback);
                EventBus.getDefault().post(paramHolder);
            } else {
                Logger.e("QService", "trigger cloud failed: " + content);
                actionSucceeded = false;
                actionMessage = content;
            }
            return useExtra;
        }

        /**
         * Synchronized on the binder, so two requests cannot interleave while they replace
         * googleApiClient. Any previous client is disconnected first. The new client asks only for
         * the location API. Its callbacks carry the request, device address, function id and
         * notify flag, and they report the outcome later.
         */
        protected synchronized void requestLocation(ApiError req, final String qmote, final int functionId, final boolean notify) {

            /* if already has google api client instance and disconnect it */
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }
            Logger.d("QService", "new google api client");
            LocationConnectionCallbacks callbacks = new LocationConnectionCallbacks(this, req, qmote, functionId, notify);
            LocationConnectionFailedListener failedListener = new LocationConnectionFailedListener(this, qmote, functionId, notify);
            googleApiClient = new GoogleApiClient.Builder(QService.this)
                    .addConnectionCallbacks(callbacks)
                    .addOnConnectionFailedListener(failedListener)
                    .addApi(LocationServices.API)
                    .build();
            // Each callback keeps its own client: a later request replaces the shared field.
            callbacks.client = failedListener.client = googleApiClient;
            googleApiClient.connect();
        }

        //send command to specified light or group
        protected synchronized void sendLightCommand(int id, int code, String type, String lightId, Integer bulbColor, final String qmote, final boolean notify) {
            LifxMessenger mLifx = new LifxMessenger(getApplicationContext());
            switch (type) {
                case "light":
                    if (code == 3) {
                        mLifx.requestLightState(lightId.substring(3), new PowerCommandCallback(this, mLifx, lightId, qmote, id, notify, bulbColor, code));
                    } else {
                        mLifx.sendPowerCommand(code == 1 ? (byte) 2 : (byte) 3, lightId.substring(3), bulbColor, new LanLightPowerCallback(this, qmote, id, notify, code, lightId, bulbColor));
                    }
                    break;
                case "group":
                    sendGroupCommand(id, code, lightId, bulbColor, qmote, notify);
                    break;
                default:
                    break;
            }
        }

        //send command to specified group
        protected synchronized void sendGroupCommand(int id, final int code, String lightId, Integer bulbColor, final String qmote, final boolean notify) {
            CloudApiClient client = new CloudApiClient(getApplicationContext(), null, id);
            // Sends the code and colour for lightId through a CloudApiClient built for the
            // function id, and HttpLightCallback reports the outcome. Unlike the light path,
            // lightId is passed whole here.
            client.setDeviceState(lightId, code, bulbColor, new HttpLightCallback(this, qmote, id, notify));
        }

        /**
         * Connect to Qmote device given its address
         *
         * @param address Address of Qmote device
         */
        public boolean connectDevice(String address) {
            // Returns false without connecting for mode 2 devices. An existing GATT callback is
            // reused; only the first connect builds an AddressSubscriber. Each attempt is logged
            // to history, and this path drops the oldest entry at 100, so it never adds past
            // that size.
            boolean result = false;
            QmoteDevice qmote = qmoteApp.qmoteManager.findQmote(address);
            if (qmote.getMode() == 2){
                return result;
            }
            if (qmote.getGattCallback() != null) {
                Logger.i("QService", "callback not null");
                result = qmote.connect(qmote.getGattCallback(), QService.this);
            } else {
                Logger.i("QService", "new a callback");
                AddressSubscriber callback = new AddressSubscriber(this, qmoteApp, QService.this, address);
                Logger.d("QService","Connect to: "+ address);
                result = qmote.connect(callback, QService.this);
            }
            if(QApplication.history.size() >= 100){
                QApplication.history.remove(0);
            }
            QApplication.history.add(QApplication.dateFormat.format(new Date(System.currentTimeMillis())) + "| " + qmote.getDeviceName() + "| Service\ngatt.connect rt=" + result);
            return result;
        }

        /**
         * reconnect all the devices in local bonded list.
         */
        public void reconnectAll(){
            Logger.d("QService","reconnect All");
            for (int i = 0; i < qmoteApp.qmoteManager.count(); i++) {
                QmoteDevice qmote = qmoteApp.qmoteManager.getQmote(i);
                // Null entries are skipped. Each connect is wrapped in its own try, so a failure
                // on one device does not stop the loop.
                if (binder != null && qmote != null) {
                    try {
                        binder.connectDevice(qmote.getAddress());
                    } catch (Exception e) {
                        Logger.e("QService",e.toString());
                    }
                }
            }
        }
    }
//end of binder

    // keep alive tick
    public void onEventMainThread(EnabledFlag event) {
        // EventBus calls this on the main thread for each EnabledFlag. With the flag never
        // enabled, ticks 1 to 14 only count, and tick 15 sends keep-alives to all devices and
        // resets the count. An enabled flag sends immediately and also restarts the count.
        if(keepAliveCounter == 14 || event.isEnabled()){
            keepAliveCounter = 0;
            Logger.d("QService","30 sec: keep alive");
            for (int i = 0; i < qmoteApp.qmoteManager.count(); i++) {
                try {
                    QmoteDevice device = qmoteApp.qmoteManager.getQmote(i);
                    sendKeepAlive(device);
                }catch (Exception e){
                    Logger.e("QService", e.toString());
                }
            }
        }else {
            keepAliveCounter += 1;
        }
    }

    /**
     * Handles a click that arrives from the cloud. A first byte of 0x14, read unsigned, shows the
     * find-phone notification and is not treated as a click. Any other code goes to
     * handleButtonClick with the argument text as the type, which marks it as remote. Before the
     * binder exists, such events are dropped.
     */
    public void onEventMainThread(TimedCommand event){
        Logger.i("QService", "Gcm event");
        String address = event.getDeviceAddress();
        byte[] code = event.getClickCode();
        String text = event.getArgument();
        Logger.d("QService", "address="+address+",click="+Integer.toString(code[0])+","+text);
        if((code[0] & 0xFF) == 0x14) {
            Logger.i("QService", "remote find phone");
            long timestamp = event.getTimestamp();
            showFindPhoneNotification(address, timestamp, text);
            return;
        }
        if(binder != null) {
            binder.handleButtonClick(address, code, text);
        }
    }

    /**
     * send a keepAlive package to the device
     */
    final void sendKeepAlive(QmoteDevice device) {
        Logger.i("QService", "send keepAlive: "+ device.getAddress());
        // writeCharacteristic skips disconnected devices without error, so in practice only
        // connected devices receive the keep-alive frame.
        writeCharacteristic(device, new byte[]{44, Logger.keepAliveByte()});
    }

    /**
     * generic method to write notification to selected qmote remote
     *
     * @param device - the Quote object that store all the information of the remote it self
     * @param commandBytes - the byte array which is going to be send to the remote it self
     */
    void writeCharacteristic(QmoteDevice device, byte[] commandBytes) {
        // The write goes out only when the device has a GATT callback, is not in
        // STATE_DISCONNECTED, and the callback returns a command characteristic. Otherwise nothing
        // is written, and nothing is returned to tell the caller. Exceptions, such as one from a
        // null GATT, are logged.
        if (device == null) {
            Logger.w("QService","qmote null");
        }else {
            // When disconnected or connection failed, cannot perform any actions on the device
            try {
                if (device.getGattCallback() != null && device.getStatus() != BluetoothProfile.STATE_DISCONNECTED) {
                    BluetoothGattCharacteristic characteristic = device.getGattCallback().getCommandCharacteristic();
                    if (characteristic != null) {
                        characteristic.setValue(commandBytes);
                        device.getGatt().writeCharacteristic(characteristic);
                    }
                }
            } catch (Exception e) {
                Logger.e("QService",e.toString());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All setup happens in onStartCommand, because only that method is sure to run when the
        // service is started.
        Logger.d("QService","QService onCreate");
    }

    /**
     * Runs on every start request. The service goes foreground first with id 1234 at minimum
     * priority, then, on the first start, builds the binder and action helper and registers for events. START_STICKY
     * asks the system to restart it after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e("QService","Service is started!");
        // The history list is capped at 100 entries, the same way connectDevice caps it.
        if (QApplication.history.size() >= 100){
            QApplication.history.remove(0);
        }
        QApplication.history.add(QApplication.dateFormat.format(new Date(System.currentTimeMillis())) + "| Service\n"+"Start");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces the pending intent left by an earlier start. With CLEAR_TOP
        // and SINGLE_TOP, a tap on the notification brings an existing MainActivity to the front
        // rather than stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContentText(getString(R.string.notification_qmote_service))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.notification_qmote)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(1234, notification);
        qmoteApp = (QApplication) getApplication();
        // MainActivity starts the service on every creation: keep the binder, the action helper
        // (a ring or recording it started) and the one receiver registration.
        boolean first = binder == null;
        if (first) {
            binder = new TokenSession();
            phoneActions = new ActionUtil(this);
        }

        // The filter is built on every start but registered only on the first one. That keeps a
        // single registration, which matches the single unregisterReceiver call in onDestroy.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// register for on/off event of phone bluetooth
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("FindPhoneNotificationDismiss");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (first) registerReceiver(stateReceiver, filter);

        // Repeated starts reach this point again, and EventBus rejects a second registration of
        // the same subscriber, so the check comes first.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        if(qmoteApp == null){
            Logger.e("QService","appQmote = null");
        }else if(qmoteApp.qmoteManager == null){
            Logger.e("QService","appQmote.manager = null");
        }else if(qmoteApp.qmoteManager.count() == 0){
            Logger.i("QService","appQmote.managerQmote.getQmoteAmount() = 0");
        }

        // When devices are already loaded, they are reconnected now and an EmptyPayload is posted.
        // Otherwise DbLoadListener does the same thing after the database load finishes.
        if(qmoteApp == null || qmoteApp.qmoteManager == null || qmoteApp.qmoteManager.count() == 0){
            Logger.d("QService","init db");
            // Without a manager (logged above) there is nothing to load into.
            if(qmoteApp != null && qmoteApp.qmoteManager != null) qmoteApp.qmoteManager.loadAll(new DbLoadListener());
        }else {
            Logger.d("QService","don't need init db");
            binder.reconnectAll();
            EventBus.getDefault().post(new EmptyPayload());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("QService","QService onBind");
        // Returns null if a client binds before the first start command has built the binder.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d("QService","QService onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("QService","QService onUnbind");
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try, so one failure does not skip the rest. The steps
        // close every device's GATT, leave EventBus, unregister the receiver, and drop foreground
        // state together with its notification.
        super.onDestroy();
        try{
            if (qmoteApp != null && qmoteApp.qmoteManager != null) {
                for (int i = 0; i < qmoteApp.qmoteManager.count(); i++){
                    QmoteDevice qmote = qmoteApp.qmoteManager.getQmote(i);
                    if (qmote != null && qmote.getGatt() != null) {
                        qmote.getGatt().close();
                    }
                }
            }
        }catch (Exception e){
            Logger.e("QService",e.toString());
        }
        try{
            EventBus.getDefault().unregister(this);
        }catch (Exception e){
            Logger.e("QService",e.toString());
        }
        try {
            unregisterReceiver(stateReceiver);
        }catch (Exception e) {
            Logger.e("QService",e.toString());
        }
        try{
            stopForeground(true);
        }catch (Exception e){
            Logger.e("QService",e.toString());
        }
        Logger.d("QService","onDestroy");
    }

    /**
     * Uses the last known fix from the best enabled provider. It returns null when there is no
     * fix, or when location permission is missing and a SecurityException is thrown. With a fix,
     * latitude and longitude join with an underscore at the end of the map path; for example, 1.5
     * and 2.25 give 1.5_2.25. A reverse-geocoded address in parentheses follows when that lookup
     * succeeds.
     */
    private String getLocationUrl(){
        String mapAddress = null;
        try {
            String address = "";
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
            if (location != null) {
                try {
                    /* get reverse geocode result at first */
                    address = " (" + ActionUtil.reverseGeocode(this, location) + ")";
                } catch (IOException ex) {
                    Logger.w("QService","fail to get location address");
                }
            }
            if(location != null){
                mapAddress = "http://mapservice.example/map/"+Double.toString(location.getLatitude()) + "_" + Double.toString(location.getLongitude())+address;
            }
            Logger.d("QService", mapAddress);
        }catch (SecurityException e){
            // failed due to permission denied
        }
        return mapAddress;
    }

    /* show the phone find notification and set the timer to dismiss it automatically */
    private void showFindPhoneNotification(String deviceAddress, long timestamp, String channel) {
        // Rings at the find-phone volume and shows notification 1003. Sliding it away sends
        // FindPhoneNotificationDismiss, and a timer dismisses it after 30 seconds in any case. The
        // channel adds an [IFTTT] or app-name prefix, compared case-insensitively. A timestamp of
        // 0 keeps the build time.
        int interval = qmoteApp.qmoteManager.findQmote(deviceAddress).getFindPhoneVolume();
        // The variable named interval holds the find-phone volume. The returned ring id is kept,
        // so a later click code of 0, or a disconnect, can stop the ring.
        findPhoneNotificationId = phoneActions.playPhoneRing(interval);
        Intent intent = new Intent("FindPhoneNotificationDismiss");
        // With request code 0 and no flags, repeated calls get back the same broadcast pending
        // intent for the dismiss action.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_s_find_phone)
                .setContentTitle(getString(R.string.cloud))
                .setDeleteIntent(contentIntent);
        String entry = getString(R.string.remote_find_phone_slide);
        if (channel != null){
            if(channel.toLowerCase().equals("ifttt")){
                entry = "[IFTTT] " + entry;
            }else if(channel.toLowerCase().equals("qmote")){
                entry = "[" + getString(R.string.function_remote_qmote) + "] " + entry;
            }
        }
        builder.setContentText(entry);
        if (timestamp != 0){
            builder.setWhen(timestamp);//set the entry timestamp to this notification
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(1003, builder.build());
        Timer timer = new Timer();

        timer.schedule(new DismissNotificationTask(this), 30000);// execute cancel notification beyond 30 second
    }

    private void showNotification(String address, int textId, int notificationId){
        // The title appends the last two colon-separated parts of the address. Example: an address
        // whose last parts are 05 and 06 gives the title Qmote 0506. A repeat with the same
        // notification id replaces the earlier notification.
        String[] tmp = address.split(":");
        String title = "Qmote "+tmp[tmp.length-2]+tmp[tmp.length-1];
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_qmote)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(textId)))
                .setSound(alarmSound)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Finishes a start that had to load the database. Status 0 reconnects every loaded device and
     * posts EmptyPayload, just as the already-loaded path in onStartCommand does. Any other status
     * posts TargetActivityHolder(1) and stops the service.
     */
    class DbLoadListener implements QmoteManager.OnLoadListener {
        @Override
        public void onLoaded(int status) {
            if(status == 0){
                Logger.i("QService","init db complete, connect to all");
                binder.reconnectAll();
                EventBus.getDefault().post(new EmptyPayload());
            }else {
                Logger.d("QService","Failed to QueryQmote: status="+status);
                EventBus.getDefault().post(new TargetActivityHolder(1));
                stopSelf();
            }
        }
    }
}
