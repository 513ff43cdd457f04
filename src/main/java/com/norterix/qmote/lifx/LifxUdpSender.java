/*
 * Builds LIFX LAN messages, sends them over UDP and gathers the matching replies for a fixed
 * window. A caller builds bytes with buildPacket, then passes them to exchange along with the
 * reply type it waits for. It gets back Reply objects that parse has already narrowed to messages
 * carrying this instance's source value. The sequence counter is instance state guarded by the
 * synchronized buildPacket, while exchange opens and closes a fresh socket on every call. Outcomes
 * reach a ResponseCallback on the main looper through post.
 */
package com.norterix.qmote.lifx;

import android.os.Handler;
import android.os.Looper;

import com.norterix.qmote.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sends LIFX LAN protocol messages over UDP and collects the replies. Results are handed to the
 * callbacks on the main thread.
 */
public class LifxUdpSender {
    static final String TAG = LifxUdpSender.class.getSimpleName();

    /**
     * Header layout, shared by buildPacket and parse: size at bytes 0-1, flags at 2-3, source at
     * 4-7, target at 8-13, type at 32-33, payload from 36.
     */
    static final int HEADER_SIZE = 36;
    static final int GET_SERVICE = 2;
    static final int STATE_SERVICE = 3;
    static final int GET_POWER = 20;
    static final int SET_POWER = 21;
    static final int STATE_POWER = 22;
    static final int ACKNOWLEDGEMENT = 45;
    static final int SET_COLOR = 102;

    /**
     * Milliseconds for the whole listening window of one exchange, not for each receive.
     */
    static final int TIMEOUT = 1000;

    /**
     * Created at class load, so any thread can hand results to the main looper.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    final InetSocketAddress broadcast;
    /**
     * Always between 2 and Integer.MAX_VALUE - 1. parse drops every reply whose bytes 4-7 differ
     * from it, so replies meant for other senders are ignored.
     */
    private final int source = new Random().nextInt(Integer.MAX_VALUE - 2) + 2;
    private int sequence = 0;

    public interface ResponseCallback {
        void onResult(Boolean status);
    }

    /** A reply: its type, sender, the bulb's MAC and payload. */
    static class Reply {
        int type;
        InetSocketAddress from;
        byte[] target = new byte[6];
        ByteBuffer payload;
    }

    /** The broadcast address is the setting qmote.lifxHost, "host[:port]". */
    LifxUdpSender() {
        // A value with no colon uses port 56700.
        String[] host = System.getProperty("qmote.lifxHost", "255.255.255.255").split(":");
        broadcast = new InetSocketAddress(host[0], host.length > 1 ? Integer.parseInt(host[1]) : 56700);
    }

    /**
     * Builds a message with the 36-byte header. A null target means all bulbs (tagged).
     */
    synchronized byte[] buildPacket(int type, byte[] target, boolean ackRequired, boolean resRequired, byte[] payload) {
        // After the target come 2 zero bytes and 6 more zero bytes, then the ack/res byte at 22,
        // the sequence at 23 and 8 zero bytes before the type.
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size counts header plus payload, so an empty payload gives 36.
        b.putShort((short) (HEADER_SIZE + payload.length));
        // 0x2000 is added only for a null target; a directed message keeps 1024 | 0x1000 = 0x1400.
        b.putShort((short) (1024 | 0x1000 | (target == null ? 0x2000 : 0)));
        b.putInt(source);
        b.put(target == null ? new byte[6] : target).put(new byte[2]);
        b.put(new byte[6]);
        // res is bit 0 and ack is bit 1, so asking for both gives 3.
        b.put((byte) ((resRequired ? 1 : 0) | (ackRequired ? 2 : 0)));
        // Starts at 0, so the first packet carries 1, and it wraps from 255 back to 0.
        sequence = (sequence + 1) & 0xFF;
        b.put((byte) sequence);
        b.put(new byte[8]);
        b.putShort((short) type);
        b.put(new byte[2]);
        b.put(payload);
        return b.array();
    }

    /**
     * Sends the packet and returns the replies of the given type to this sender until the timeout.
     * With single set, returns after the first reply.
     */
    List<Reply> exchange(InetSocketAddress to, byte[] packet, int replyType, boolean single) {
        List<Reply> replies = new ArrayList<Reply>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, to));
            long end = System.currentTimeMillis() + TIMEOUT;
            byte[] buffer = new byte[512];
            while (System.currentTimeMillis() < end) {
                // Each wait gets only the time left in the window. The floor of 1 ms keeps it from
                // being 0, which DatagramSocket treats as waiting forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                // When the wait runs out, receive throws SocketTimeoutException, which leaves the
                // loop; this is the normal way out.
                socket.receive(received);
                Reply reply = parse(received);
                // Replies that parse rejected (null) or that have another type are skipped without
                // ending the window.
                if (reply != null && reply.type == replyType) {
                    replies.add(reply);
                    if (single) {
                        break;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            Logger.debug(TAG, "timeout, replies: " + replies.size());
        } catch (Exception e) {
            // Other failures, such as a failed send, are logged, and the replies collected so far
            // are still returned.
            Logger.error(TAG, e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return replies;
    }

    private Reply parse(DatagramPacket packet) {
        if (packet.getLength() < HEADER_SIZE) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(4) != source) {
            return null;
        }
        Reply reply = new Reply();
        // Masked so that types above 32767 stay positive.
        reply.type = b.getShort(32) & 0xFFFF;
        reply.from = new InetSocketAddress(packet.getAddress(), packet.getPort());
        b.position(8);
        b.get(reply.target);
        b.position(HEADER_SIZE);
        // slice starts at byte 36 with big-endian order, so little-endian is set again.
        reply.payload = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        return reply;
    }

    /**
     * A null callback means no result is wanted, so nothing is posted.
     */
    static void post(final ResponseCallback callback, final Boolean status) {
        if (callback != null) {
            mainHandler.post(new ResultTask(callback, status));
        }
    }

    static class ResultTask implements Runnable {
        final ResponseCallback callback;
        final Boolean status;

        ResultTask(ResponseCallback callback, Boolean status) {
            this.callback = callback;
            this.status = status;
        }

        @Override
        public void run() {
            callback.onResult(status);
        }
    }
}
