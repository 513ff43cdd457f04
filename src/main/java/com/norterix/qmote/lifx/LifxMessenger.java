/*
 * LAN messenger for LIFX bulbs built on one shared LifxUdpSender. requestPowerState broadcasts a
 * discovery; the other two requests turn a MAC into bytes with toMac, send a request through ask
 * and read the reply. ask sends to the address stored under the bulb's serial, falls back to
 * broadcast, and stores the address of whichever bulb answers. Every request runs on a new thread
 * and hands its result to the callback through LifxUdpSender.post, with null for an invalid id or
 * no answer.
 */
package com.norterix.qmote.lifx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.norterix.qmote.util.Logger;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * LAN client for LIFX bulbs. A bulb is named by its serial, the 12 hex digits of its MAC. Bulbs
 * found on the network are kept in the LIFX_SP preferences as serial -> "host:port". Each call
 * runs on its own thread; a bulb that does not answer in time gives null.
 */
public class LifxMessenger {
    static final String TAG = LifxMessenger.class.getSimpleName();
    static final String PREFS = "LIFX_SP";

    private final SharedPreferences prefs;
    /**
     * One sender is shared by every task thread.
     */
    private final LifxUdpSender sender = new LifxUdpSender();

    public LifxMessenger(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Broadcasts GetService and stores the address of every bulb that answers. true when at least
     * one bulb answered.
     */
    public void requestPowerState(final LifxUdpSender.ResponseCallback callback) {
        new Thread(new DiscoverTask(callback)).start();
    }

    /**
     * Reads one bulb's power: true on, false off, null when it does not answer.
     */
    public void requestLightState(final String lanId, final LifxUdpSender.ResponseCallback callback) {
        new Thread(new LightStateTask(lanId, callback)).start();
    }

    /**
     * power 2 turns the bulb on, 3 off. A colour (ARGB) other than null or 0 is set before the
     * power. true once the bulb acknowledged, else null.
     */
    public void sendPowerCommand(final byte power, final String lanId, final Integer rgb, final LifxUdpSender.ResponseCallback callback) {
        new Thread(new PowerTask(power, lanId, rgb, callback)).start();
    }

    /** Where to send to a bulb: its stored address, else the broadcast address. */
    InetSocketAddress addressOf(String serial) {
        // Returns the sender's own broadcast object when nothing is stored, which lets ask spot
        // that case by identity.
        String stored = prefs.getString(serial, null);
        if (stored == null) {
            return sender.broadcast;
        }
        int colon = stored.lastIndexOf(':');
        // Splits at the last colon, so "host:port" gives the host and an integer port.
        return new InetSocketAddress(stored.substring(0, colon), Integer.parseInt(stored.substring(colon + 1)));
    }

    /**
     * The key is the serial of the MAC in the reply's target field. The port is passed in because
     * discovery uses the port the bulb advertises, while ask uses the port the reply came from.
     */
    void remember(LifxUdpSender.Reply reply, int port) {
        prefs.edit().putString(toSerial(reply.target),
                reply.from.getAddress().getHostAddress() + ":" + port).apply();
    }

    static String toSerial(byte[] mac) {
        StringBuilder serial = new StringBuilder();
        for (byte b : mac) {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, so 0xD0 gives
            // "d0" and six bytes give 12 characters.
            serial.append(String.format("%02x", b & 0xFF));
        }
        return serial.toString();
    }

    /** "d073d5001234" or "d0:73:d5:00:12:34" to 6 bytes; null when it is not a MAC. */
    static byte[] toMac(String lanId) {
        // Example: "D0:73:D5:00:12:34" loses its colons and is lowercased to "d073d5001234". Null
        // becomes "", which fails the check below.
        String hex = lanId == null ? "" : lanId.replace(":", "").toLowerCase();
        // Exactly 12 hex digits are needed; 11 digits or a non-hex character give null.
        if (!hex.matches("[0-9a-f]{12}")) {
            return null;
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Each pair of digits becomes one byte, so "d0" gives (byte) 0xD0.
            mac[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return mac;
    }

    /** The reply to a targeted request, remembering the bulb's address; null without one. */
    LifxUdpSender.Reply ask(byte[] mac, int type, boolean ack, boolean res, byte[] payload, int replyType) {
        String serial = toSerial(mac);
        InetSocketAddress to = addressOf(serial);
        // Only the first reply of the requested type is used.
        List<LifxUdpSender.Reply> replies = sender.exchange(to,
                sender.buildPacket(type, mac, ack, res, payload), replyType, true);
        if (replies.isEmpty()) {
            return null;
        }
        LifxUdpSender.Reply reply = replies.get(0);
        // A reference comparison: true only when addressOf found no stored address, so a bulb
        // already stored is not written again.
        if (to == sender.broadcast) {
            remember(reply, reply.from.getPort());
        }
        return reply;
    }

    /** SetColor payload: reserved byte, HSBK (kelvin 3500) and a duration of 0. */
    static byte[] colorPayload(int argb) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        // Thirteen bytes: one reserved byte, four little-endian shorts and a four-byte duration.
        ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0);
        // Example: opaque red gives HSV (0, 1, 1), so hue 0, saturation 65535 (bits 0xFFFF after
        // the short cast), brightness 0xFFFF and kelvin 3500.
        b.putShort((short) Math.round(hsv[0] / 360f * 65535));
        b.putShort((short) Math.round(hsv[1] * 65535));
        b.putShort((short) Math.round(hsv[2] * 65535));
        b.putShort((short) 3500);
        b.putInt(0);
        return b.array();
    }

    class DiscoverTask implements Runnable {
        final LifxUdpSender.ResponseCallback callback;

        DiscoverTask(LifxUdpSender.ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // GetService goes to broadcast with a null target, so every bulb can answer.
            List<LifxUdpSender.Reply> replies = sender.exchange(sender.broadcast,
                    sender.buildPacket(LifxUdpSender.GET_SERVICE, null, false, true, new byte[0]),
                    LifxUdpSender.STATE_SERVICE, false);
            for (LifxUdpSender.Reply reply : replies) {
                // StateService: service (1 = UDP), then the port
                if (reply.payload.remaining() >= 5 && reply.payload.get(0) == 1) {
                    remember(reply, reply.payload.getInt(1));
                }
            }
            Logger.debug(TAG, "bulbs found: " + replies.size());
            // true when any bulb answered, including replies whose service was not 1 and so were
            // not stored.
            LifxUdpSender.post(callback, !replies.isEmpty());
        }
    }

    class LightStateTask implements Runnable {
        final String lanId;
        final LifxUdpSender.ResponseCallback callback;

        LightStateTask(String lanId, LifxUdpSender.ResponseCallback callback) {
            this.lanId = lanId;
            this.callback = callback;
        }

        @Override
        public void run() {
            byte[] mac = toMac(lanId);
            LifxUdpSender.Reply reply = mac == null ? null : ask(mac, LifxUdpSender.GET_POWER,
                    false, true, new byte[0], LifxUdpSender.STATE_POWER);
            Boolean on = null;
            if (reply != null && reply.payload.remaining() >= 2) {
                // Any non-zero level counts as on: 65535 gives true and 0 gives false.
                on = reply.payload.getShort(0) != 0;
            }
            Logger.debug(TAG, lanId + " power: " + on);
            LifxUdpSender.post(callback, on);
        }
    }

    class PowerTask implements Runnable {
        final byte power;
        final String lanId;
        final Integer rgb;
        final LifxUdpSender.ResponseCallback callback;

        PowerTask(byte power, String lanId, Integer rgb, LifxUdpSender.ResponseCallback callback) {
            this.power = power;
            this.lanId = lanId;
            this.rgb = rgb;
            this.callback = callback;
        }

        @Override
        public void run() {
            byte[] mac = toMac(lanId);
            Boolean done = null;
            if (mac != null) {
                // Starts as true so the power command still goes out when no colour is asked for.
                boolean colorSet = true;
                // The colour is sent only when switching on; turning off ignores rgb.
                if (power == 2 && rgb != null && rgb != 0) {
                    colorSet = ask(mac, LifxUdpSender.SET_COLOR, true, false, colorPayload(rgb),
                            LifxUdpSender.ACKNOWLEDGEMENT) != null;
                }
                byte[] level = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) (power == 2 ? 0xFFFF : 0)).array();
                // The power command is sent only once the colour step was acknowledged or skipped;
                // a failed colour step leaves done null.
                if (colorSet && ask(mac, LifxUdpSender.SET_POWER, true, false, level,
                        LifxUdpSender.ACKNOWLEDGEMENT) != null) {
                    done = true;
                }
            }
            Logger.debug(TAG, lanId + " set power " + power + ": " + done);
            LifxUdpSender.post(callback, done);
        }
    }
}
