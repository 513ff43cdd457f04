/*
 * Handles the Android GATT callbacks for one remote button device and turns them into events.
 * Connecting starts service discovery; a successful discovery picks up the control, button,
 * command and read characteristics and enables notifications on the callback characteristic and
 * then on the button characteristic, each step started from the previous descriptor-write success.
 * Most results go out as maps with key_event and key_address through a PublishSubject that
 * subclasses receive in attachSubject; the read result and a verified sr1 go through EventBus
 * instead. The volatile discoveryPending flag is shared with DisconnectTask, which the main looper
 * runs 6 s after discovery starts to drop the link if setup is still unfinished.
 */
package com.norterix.qmote;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norterix.qmote.event.EmptyPayload;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import de.greenrobot.event.EventBus;
import rx.subjects.PublishSubject;

/**
 * Abstract only for attachSubject. The constructor calls it while the superclass part is still
 * being built, so a subclass's own field initializers have not yet run when it executes.
 */
public abstract class QmoteGattCallback extends BluetoothGattCallback {
    /**
     * Package-private so DisconnectTask logs under the same tag.
     */
    static final String TAG = QmoteGattCallback.class.getSimpleName();

    private QApplication app = null;
    /**
     * Created once per instance in the constructor; every map event from these callbacks goes
     * through it.
     */
    private PublishSubject<Map<String, Object>> callbackSubject = null;

    /**
     * The characteristic fields stay null until onServicesDiscovered succeeds, so the two getters
     * below return null before then.
     */
    private BluetoothGattCharacteristic callbackCharacteristic = null;
    private BluetoothGattCharacteristic buttonCharacteristic = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;

    private final byte[] emptyKeyA = new byte[]{};
    private final byte[] ackHeader = new byte[]{0x02, 0x00};
    private final byte[] commandHeaderA = new byte[]{0x03, 0x03};
    private final byte[] commandHeaderB = new byte[]{0x03, 0x00};
    private final byte[] commandHeaderC = new byte[]{0x03, 0x02};
    private final byte[] statusHeaderA = new byte[]{0x04, 0x00};
    private final byte[] statusHeaderB = new byte[]{0x05, 0x00};
    private final byte[] emptyKeyB = new byte[]{};
    private final byte[] versionBytes = new byte[]{0x07, 0x2E};
    private final byte[] sr1Header = new byte[]{0x10, 0x01};
    /**
     * The three marker bytes are compared only against the first byte of a button notification.
     */
    private final byte[] longMsgStartMarker = new byte[]{(byte) 0xFD};
    private final byte[] longMsgMiddleMarker = new byte[]{(byte) 0xFC};
    private final byte[] longMsgEndMarker = new byte[]{(byte) 0xFB};

    private final byte[] inquiryHeader = new byte[]{0x20, 0x01};

    private final byte[] inquiryPrefix = new byte[]{};
    private final byte[] keySeed = new byte[]{};

    /**
     * DisconnectTask reads this on the main looper, while the GATT callbacks write it on whichever
     * thread delivers them, hence volatile. It is true from discoverServices until the button
     * notification descriptor write succeeds.
     */
    volatile boolean discoveryPending = false;

    /**
     * nonce1 (2 bytes) and nonce2 (4 bytes) are filled once in the constructor. buildInquiry
     * embeds them and verifySr1 expects them back, so a reply only matches inquiries built by this
     * same instance.
     */
    private byte[] nonce1 = null;
    private byte[] nonce2 = null;

    /**
     * longMsgHeader holds the one byte after a start marker, and longMsgBuffer holds the payload
     * gathered so far. Both are null when no long message is in progress or after a bad middle
     * packet.
     */
    private byte[] longMsgBuffer = null;
    private byte[] longMsgHeader = null;

    /**
     * Taken from the application counter and used only in log lines to tell instances apart.
     */
    private int callbackId = 0;

    public BluetoothGattCharacteristic getCommandCharacteristic() {
        return commandCharacteristic;
    }

    public BluetoothGattCharacteristic getReadCharacteristic() {
        return readCharacteristic;
    }

    public abstract void attachSubject(PublishSubject<Map<String, Object>> subject);

    public QmoteGattCallback(QApplication app, Context context, String address) {
        super();
        this.app = app;
        callbackSubject = PublishSubject.create();
        attachSubject(callbackSubject);

        // The nonces come from SecureRandom, so each new callback instance expects different sr1
        // replies.
        callbackId = app.nextCounter();
        nonce1 = new byte[2];
        nonce2 = new byte[4];
        new SecureRandom().nextBytes(nonce1);
        new SecureRandom().nextBytes(nonce2);

        Logger.error(TAG, "new callbackID=" + callbackId + ", address = " + address );
    }


    /**
     * Ignores every state change for an address the manager does not know. Only CONNECTED and
     * DISCONNECTED change the device status and emit events.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Logger.debug(TAG, "onConnectionStateChange" + gatt.getDevice().getAddress());

        QmoteDevice qmote = app.qmoteManager.findQmote(gatt.getDevice().getAddress());
        if (qmote != null){
            // default sits before DISCONNECTED, so CONNECTING falls into the DISCONNECTING logging
            // and then stops at default's break. STATE_CONNECTING therefore logs both the
            // onConnecting and onDisconnecting lines, and DISCONNECTED is never reached by
            // fall-through.
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    Logger.debug(TAG, "onConnected");
                    Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonConnected");

                    qmote.setStatus(1);

                    Map<String, Object> data = new HashMap<>();
                    data.put("key_event", "com.norterix.qmote.conneted");
                    data.put("key_address", gatt.getDevice().getAddress());
                    callbackSubject.onNext(data);
                    // The connected event is emitted before discovery starts, so listeners see it
                    // even if notification setup later times out.
                    discoverServices(gatt);
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    Logger.debug(TAG, "onConnecting");
                    Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonConnecting");
                    // falls through
                case BluetoothGatt.STATE_DISCONNECTING:
                    Logger.debug(TAG, "onConnecting");
                    Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonDisconnecting");
                    // falls through
                default:
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    Logger.debug(TAG, "onDisconnected");
                    Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonDisconnected");

                    qmote.setStatus(0);

                    Map<String, Object> data1 = new HashMap<>();
                    data1.put("key_event", "com.norterix.qmote.disconneted");
                    data1.put("key_address", gatt.getDevice().getAddress());
                    callbackSubject.onNext(data1);
                    break;
            }
        }else{
            Logger.debug(TAG, "qmote == null");
        }
    }

    /**
     * Nothing happens on a failed discovery. In that case discoveryPending stays true and the
     * scheduled DisconnectTask will disconnect.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.debug(TAG, "onServiceDiscovered - success: " + gatt.getDevice().getAddress());
            Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonServiceDiscovered Success");

            BluetoothGattService qmoteControlService = gatt.getService(Commands.controlServiceId);
            BluetoothGattService qmoteReadService = gatt.getService(Commands.readServiceId);
            if (qmoteControlService != null) {
                callbackCharacteristic = qmoteControlService.getCharacteristic(Commands.callbackCharacteristicId);
                buttonCharacteristic = qmoteControlService.getCharacteristic(Commands.buttonCharacteristicId);
                commandCharacteristic = qmoteControlService.getCharacteristic(Commands.commandCharacteristicId);
                // The read characteristic is not part of the check below, so notification setup
                // can start without it.
                readCharacteristic = qmoteReadService.getCharacteristic(Commands.readCharacteristicId);

                if (buttonCharacteristic != null && callbackCharacteristic != null && commandCharacteristic != null) {
                    Logger.info(TAG, "set notify on:" + gatt.getDevice().getAddress());
                    // First of two chained descriptor writes. The button characteristic is enabled
                    // from onDescriptorWrite once this one succeeds, so only one descriptor write
                    // is outstanding at a time.
                    enableNotification(gatt, callbackCharacteristic);
                }
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Logger.verbose("onCharacteristicWrite", gatt.getDevice().getAddress() + "| " + ((status == BluetoothGatt.GATT_SUCCESS) ? "true" : "false"));
    }

    /**
     * Any notification from a known device sets its status to 1. Button packets may be reassembled
     * before being emitted; callback packets are inspected and then always forwarded raw, except
     * when an sr1 arrives for a device with an empty cloud id.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        Logger.debug(TAG, callbackId+",onCharacteristicChanged: "+new BigInteger(1, characteristic.getValue()).toString(16));
        Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nonCharacteristicChanged: "+ new BigInteger(1, characteristic.getValue()).toString(16));

        QmoteDevice qmote = app.qmoteManager.findQmote(gatt.getDevice().getAddress());
        if (qmote == null) return;
        qmote.setStatus(1);

        byte[] bytes = characteristic.getValue();
        if (characteristic.getUuid().equals(Commands.buttonCharacteristicId)) {
            Logger.debug(TAG, "From Button");

            // Long messages arrive as a start packet, any number of middle packets and an end packet
            if(bytes.length > 2 && Arrays.equals(Arrays.copyOf(bytes, 1), longMsgStartMarker)){
                Logger.debug(TAG, "get long msg");
                // A new start packet discards any unfinished message. For example, FD h a b c sets
                // the header to [h] and the buffer to [a, b, c].
                longMsgBuffer = null;
                longMsgHeader = null;
                longMsgHeader = Arrays.copyOfRange(bytes, 1, 2);
                longMsgBuffer = Arrays.copyOfRange(bytes, 2, bytes.length);
            }else if(bytes.length > 1 && Arrays.equals(Arrays.copyOf(bytes, 1), longMsgMiddleMarker)){
                // A middle packet is accepted only if the start packet carried at least 18 payload
                // bytes (a 20-byte start packet, for example); otherwise the whole message is
                // dropped.
                if(longMsgHeader != null && longMsgBuffer != null && longMsgBuffer.length >= 18){
                    // The new length is the old buffer plus the packet minus its marker byte: an
                    // 18-byte buffer plus FC d e gives 20.
                    byte[] newLongMsgBuffer = new byte[longMsgBuffer.length + bytes.length -1];
                    System.arraycopy(longMsgBuffer, 0,  newLongMsgBuffer, 0, longMsgBuffer.length);
                    byte[] body = Arrays.copyOfRange(bytes, 1, bytes.length);
                    System.arraycopy(body, 0, newLongMsgBuffer, longMsgBuffer.length, bytes.length -1);
                    longMsgBuffer = newLongMsgBuffer;
                }else{
                    //error
                    longMsgBuffer = null;
                    longMsgHeader = null;
                }
            }else if(bytes.length > 1 && Arrays.equals(Arrays.copyOf(bytes, 1), longMsgEndMarker)) {
                if(longMsgHeader != null && longMsgBuffer != null && longMsgBuffer.length >= 18) {
                    // The header byte is put back at the front. For example, a 1-byte header, an
                    // 18-byte buffer and a 5-byte end packet give 1 + 18 + 4 = 23 bytes.
                    byte[] newLongMsgBuffer = new byte[longMsgBuffer.length + 1 + bytes.length - 1];
                    System.arraycopy(longMsgHeader, 0, newLongMsgBuffer, 0, 1);
                    System.arraycopy(longMsgBuffer, 0, newLongMsgBuffer, 1, longMsgBuffer.length);
                    byte[] body = Arrays.copyOfRange(bytes, 1, bytes.length);
                    System.arraycopy(body, 0, newLongMsgBuffer, longMsgBuffer.length + 1, bytes.length - 1);
                    longMsgBuffer = newLongMsgBuffer;


                    // An end packet that fails the check is ignored without resetting state. Each
                    // step allocates a new array, so the array emitted here is never changed by
                    // later packets.
                    Map<String, Object> data = new HashMap<>();
                    data.put("key_event", "com.norterix.qmote.button.clicked");
                    data.put("key_address", gatt.getDevice().getAddress());
                    data.put("key_character_value", longMsgBuffer);
                    callbackSubject.onNext(data);
                }
            }else{
                Map<String, Object> data = new HashMap<>();
                data.put("key_event", "com.norterix.qmote.button.clicked");
                data.put("key_address", gatt.getDevice().getAddress());
                data.put("key_character_value", characteristic.getValue());
                callbackSubject.onNext(data);
            }

        } else if (characteristic.getUuid().equals(Commands.callbackCharacteristicId)) {
            Logger.debug(TAG, "From Callback");

            // A config retrieve must be exactly 16 bytes starting with the two-byte header. Byte
            // 14 is stored as the response time.
            if(bytes.length >= 2 &&
                    Arrays.equals(Arrays.copyOf(bytes, 2), Commands.configRetrieveHeader) &&
                    bytes.length == 16) {
                Logger.debug(TAG, "get configuration retrieve");
                qmote.setResponseTime(bytes[14]);
            }else if(bytes.length >=2 && Arrays.equals(Arrays.copyOf(bytes, 2), sr1Header) && bytes.length == 18) {
                Logger.debug(TAG, "get sr1");
                // This return also skips the raw callback event below, so this packet is not
                // forwarded at all.
                if(qmote.getCloudId().equals("")) {
                    return;
                }
                if(verifySr1(Arrays.copyOfRange(bytes, 2, 18), nonce1, nonce2)){
                    // On a successful check the device's verify flag is set and an EmptyPayload is
                    // posted on EventBus, alongside the raw callback event.
                    app.qmoteManager.setVerifyFlag(gatt.getDevice().getAddress(), "");
                    EventBus.getDefault().post(new EmptyPayload());
                }
            }

            Map<String, Object> data = new HashMap<>();
            data.put("key_event", "com.norterix.qmote.callback");
            data.put("key_address", gatt.getDevice().getAddress());
            data.put("key_character_value", characteristic.getValue());
            callbackSubject.onNext(data);

        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);

    }

    /**
     * Handles only successful reads of the read characteristic. The first byte is taken as an
     * unsigned value and stored as the battery level text.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS
                && characteristic != null
                && characteristic.equals(readCharacteristic)) {

            QmoteDevice qmote = app.qmoteManager.findQmote(gatt.getDevice().getAddress());
            if (qmote != null) {
                qmote.getDeviceInfo().batteryLevel = Integer.toString(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }

            // The info event is posted on EventBus rather than the subject, and it is posted even
            // when the device is not found.
            Map<String, String> eventData = new HashMap<>();
            eventData.put("key_event", "com.norterix.qmote.callback.info");
            eventData.put("key_address", gatt.getDevice().getAddress());
            EventBus.getDefault().post(new ParamHolder(eventData));
        }
    }

    /**
     * Second half of the notification chain. A failed write does nothing, so discoveryPending
     * stays true and the pending DisconnectTask disconnects.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.debug(TAG, "onDescriptorWrite - success: " + gatt.getDevice().getAddress());

            if(descriptor.getUuid().equals(Commands.descriptorId)) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                if(characteristic != null ){
                    if(characteristic.getUuid().equals(Commands.callbackCharacteristicId)) {
                        if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            Logger.info(TAG, "callback notify on - success: " + gatt.getDevice().getAddress());
                            Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nCallback onDescriptorWrite Success");
                            enableNotification(gatt, buttonCharacteristic);
                        }
                    } else if(characteristic.getUuid().equals(Commands.buttonCharacteristicId)){
                        if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            Logger.info(TAG, "button notify on - success: " + gatt.getDevice().getAddress());
                            Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nButton onDescriptorWrite Success");
                            // This is the only place the flag is cleared, and only after both
                            // notifications are on. From then on, a DisconnectTask that runs does
                            // nothing.
                            discoveryPending = false;
                            Map<String, Object> data = new HashMap<>();
                            data.put("key_event", "com.norterix.qmote.ask.for.platform.id");
                            data.put("key_address", gatt.getDevice().getAddress());
                            callbackSubject.onNext(data);
                        }
                    }
                }
            }

        }
    }

    /**
     * The flag is set before the 6000 ms check is scheduled, so the task always sees the state of
     * this connection attempt.
     */
    private void discoverServices(BluetoothGatt gatt) {
        discoveryPending = true;

        Logger.info(TAG, "discoverServices: " + gatt.getDevice().getAddress());
        Logger.log(app, "| "+gatt.getDevice().getName() + "| Callback\nTrue discoverServices");
        gatt.discoverServices();
        scheduleDisconnectCheck(gatt, 6000);
    }

    private void scheduleDisconnectCheck(BluetoothGatt gatt, int delayMillis) {
        // Each call posts a new task and none is ever cancelled. Whether the task disconnects
        // depends only on the flag when it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new DisconnectTask(this, gatt), delayMillis);
    }

    /**
     * Returns false when either argument is null or the stack refuses the request. The two callers
     * do not use the result.
     */
    private boolean enableNotification(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (gatt != null && characteristic != null) {
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                // Re-set to true here so the timeout still counts setup as pending between the
                // first and second descriptor writes.
                discoveryPending = true;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Commands.descriptorId);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = gatt.writeDescriptor(descriptor);
            }
        }
        return result;
    }

    /**
     * Builds the 18-byte inquiry: the two header bytes plus one AES block. The 16-byte plaintext
     * is 3 prefix bytes, nonce1, nonce2, 6 fresh random bytes and a 1-byte checksum (3+2+4+6+1).
     * If encryption throws, the error is logged and an empty array is returned.
     */
    public byte[] buildInquiry(){
        byte[] output = new byte[0];

        byte[] openNonce = new byte[6];

        byte[] key = new byte[16];
        byte[] block = new byte[16];

        // Each key byte is the matching keySeed byte minus one, wrapping in byte arithmetic. Key
        // positions past keySeed's length keep their initial zero.
        for(int i = 0; i < keySeed.length; i++) {
            key[i] = (byte) (keySeed[i] - 1);
        }

        new SecureRandom().nextBytes(openNonce);

        byte[] plainText = new byte[15];
        System.arraycopy(inquiryPrefix, 0, plainText, 0, 3);
        System.arraycopy(nonce1, 0, plainText, 3, 2);
        System.arraycopy(nonce2, 0, plainText, 5, 4);
        System.arraycopy(openNonce, 0, plainText, 9, 6);

        byte[] checksum = checksum(plainText);
        System.arraycopy(plainText, 0, block, 0, 15);
        System.arraycopy(checksum, 0, block, 15, 1);

        try {
            byte[] encrypted = aesEncrypt(key, block);

            output = new byte[18];
            System.arraycopy(inquiryHeader, 0, output, 0, 2);
            System.arraycopy(encrypted, 0, output, 2, 16);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        Logger.debug(TAG, "get S.Inquiry 1: "+Logger.toHex(output));
        return output;
    }

    /**
     * Decrypts with the key derived the same way as in buildInquiry. Any exception from the cipher
     * is logged and reported as false.
     */
    private boolean verifySr1(byte[] sr1, byte[] nonce1, byte[] nonce2){
        byte[] key = new byte[16];
        boolean output = false;

        for(int i = 0; i < keySeed.length; i++) {
            key[i] = (byte) (keySeed[i] - 1);
        }

        try {
            byte[] result = aesDecrypt(key, sr1);
            if(result == null){
                Logger.error(TAG, "check sr1 = null");
            }else if (isLegalSr1(result, nonce1, nonce2)){
                Logger.info(TAG, "check sr1 true");
                output = true;
            }else{
                Logger.error(TAG, "check sr1 false");
            }

        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return output;
    }

    /**
     * Checks that the decrypted block has the layout buildInquiry produces: bytes 3–4 equal
     * nonce1, bytes 5–8 equal nonce2, and byte 15 equals the checksum of bytes 0–14, plus a test
     * on the first two bytes.
     */
    private boolean isLegalSr1(byte[] rawData, byte[] nonce1, byte[] nonce2){
        boolean output = false;

        byte[] originalData = Arrays.copyOfRange(rawData,0, 15);

        if((Arrays.equals(Arrays.copyOfRange(originalData, 0, 2), new byte[]{}) ||
                Arrays.equals(Arrays.copyOfRange(originalData, 0, 2), new byte[]{})) &&
                Arrays.equals(Arrays.copyOfRange(originalData, 3, 5), nonce1) &&
                Arrays.equals(Arrays.copyOfRange(originalData, 5, 9), nonce2) &&
                Byte.compare(rawData[15], checksum(originalData)[0]) == 0) {
            Logger.debug(TAG, "legal sr1");
            output = true;
        }
        return output;
    }

    /**
     * ECB with NoPadding accepts only input whose length is a multiple of 16 and keys of 16, 24 or
     * 32 bytes; anything else throws. Both callers pass a 16-byte key and a 16-byte block.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        result = cipher.doFinal(clear);
        return result;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        result = cipher.doFinal(encrypted);
        return result;
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which matches an unsigned sum mod
     * 256. For example, 0xFF (−1) + 0x02 gives 1, i.e. 0x01, and 0x7F + 0x02 gives 0x81.
     */
    private static byte[] checksum(byte[] input){
        byte[] result = new byte[1];
        int sum = 0;
        for(byte b : input){
            sum += (int)b;
        }
        result[0] = (byte)(sum & 0x00FF);
        return result;
    }
}
