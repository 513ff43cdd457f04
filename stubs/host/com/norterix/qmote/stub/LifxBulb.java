// Stands in for LIFX bulbs on the LAN (lifx/LifxMessenger): one UDP socket on 127.0.0.1 speaking the LIFX LAN protocol for one or more simulated bulbs, keeping their power and colour.
package com.norterix.qmote.stub;

import java.awt.Color;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Messages handled (36-byte header, little-endian): GetService 2 -> StateService 3 (UDP, this port),
 * GetPower 20 -> StatePower 22, SetPower 21 and Light SetColor 102 (acknowledged with 45 when
 * ack_required; SetPower also answers StatePower when res_required). A tagged message (all-zero
 * target) reaches every bulb; any other only the bulb whose MAC is the target. Bulbs start off
 * and white. Point qmote.lifxHost at 127.0.0.1:port.
 */
public final class LifxBulb {
    /**
     * A real bulb listens on UDP port 56700 and answers many more message types, while this stub
     * ignores every type other than 2, 20, 21 and 102, so a GetColor (101), for example, gets no
     * LightState reply.
     */
    static final int HEADER = 36;

    static final class Bulb {
        final byte[] mac;
        int level;                            // 0 off, 65535 on
        int[] hsbk = {0, 0, 65535, 3500};     // hue, saturation, brightness, kelvin
        Bulb(byte[] mac) { this.mac = mac; }
    }

    final DatagramSocket socket;
    final Map<String, Bulb> bulbs = new LinkedHashMap<>(); // serial (12 lower-case hex digits) -> bulb

    private LifxBulb(int port, String... serials) throws IOException {
        for (String serial : serials) {
            String hex = serial.replace(":", "").toLowerCase();
            byte[] mac = new byte[6];
            for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            bulbs.put(hex, new Bulb(mac));
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve, "lifx-stub");
        t.setDaemon(true);
        t.start();
    }

    /** Bulbs with the given serials (MACs such as "d073d5000001") answering on 127.0.0.1:port. */
    public static LifxBulb start(int port, String... serials) {
        try {
            return new LifxBulb(port, serials);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port + " (UDP)", e);
        }
    }

    public synchronized boolean isOn(String serial) { return bulb(serial).level != 0; }

    /** Sets the power as if switched at the wall or by another app. */
    public synchronized void setOn(String serial, boolean on) { bulb(serial).level = on ? 65535 : 0; }

    /** Hue, saturation, brightness (0-65535) and kelvin. */
    public synchronized int[] hsbk(String serial) { return bulb(serial).hsbk.clone(); }

    /** The colour as 0xRRGGBB (from the HSBK). */
    public synchronized int rgb(String serial) {
        int[] c = bulb(serial).hsbk;
        return Color.HSBtoRGB(c[0] / 65535f, c[1] / 65535f, c[2] / 65535f) & 0xFFFFFF;
    }

    Bulb bulb(String serial) {
        Bulb b = bulbs.get(serial.replace(":", "").toLowerCase());
        if (b == null) throw new IllegalArgumentException("no bulb " + serial);
        return b;
    }

    void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                handle(ByteBuffer.wrap(in.getData(), 0, in.getLength()).order(ByteOrder.LITTLE_ENDIAN), in.getSocketAddress());
            } catch (IOException e) {
                // a failed receive is skipped
            } catch (RuntimeException e) {
                // a malformed packet is dropped, as a bulb would
            }
        }
    }

    synchronized void handle(ByteBuffer b, SocketAddress from) throws IOException {
        int length = b.limit();
        if (length < HEADER || (b.getShort(0) & 0xFFFF) != length) return;
        int flags = b.getShort(2) & 0xFFFF;
        if ((flags & 0xFFF) != 1024 || (flags & 0x1000) == 0) return;
        boolean tagged = (flags & 0x2000) != 0;
        int source = b.getInt(4);
        byte[] target = new byte[6];
        b.position(8);
        b.get(target);
        boolean resRequired = (b.get(22) & 1) != 0, ackRequired = (b.get(22) & 2) != 0;
        int sequence = b.get(23) & 0xFF, type = b.getShort(32) & 0xFFFF;
        boolean all = tagged || Arrays.equals(target, new byte[6]);
        for (Bulb bulb : bulbs.values()) {
            if (!all && !Arrays.equals(target, bulb.mac)) continue;
            switch (type) {
                case 2: // GetService
                    // The StateService reply names this socket's own port, not the fixed port a
                    // real bulb reports, so the app keeps talking to the port that qmote.lifxHost
                    // gives.
                    send(from, bulb, source, sequence, 3, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 1).putInt(socket.getLocalPort()).array());
                    break;
                case 20: // GetPower
                    send(from, bulb, source, sequence, 22, power(bulb));
                    break;
                case 21: // SetPower
                    if (length < HEADER + 2) return;
                    bulb.level = b.getShort(HEADER) & 0xFFFF;
                    if (ackRequired) send(from, bulb, source, sequence, 45, new byte[0]);
                    if (resRequired) send(from, bulb, source, sequence, 22, power(bulb));
                    break;
                case 102: // Light SetColor: reserved, HSBK, duration
                    if (length < HEADER + 13) return;
                    // Only the HSBK is stored. The duration after it is ignored, so the colour
                    // changes at once where a real bulb fades over that many milliseconds. A
                    // res_required SetColor also gets no LightState (107) here, though a real bulb
                    // sends one.
                    for (int i = 0; i < 4; i++) bulb.hsbk[i] = b.getShort(HEADER + 1 + 2 * i) & 0xFFFF;
                    if (ackRequired) send(from, bulb, source, sequence, 45, new byte[0]);
                    break;
                default:
                    break;
            }
        }
    }

    static byte[] power(Bulb bulb) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) bulb.level).array();
    }

    void send(SocketAddress to, Bulb bulb, int source, int sequence, int type, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(HEADER + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (HEADER + payload.length));
        b.putShort((short) (1024 | 0x1000));
        b.putInt(source);
        b.put(bulb.mac).put(new byte[2]);
        b.put(new byte[6]);
        b.put((byte) 0);
        b.put((byte) sequence);
        b.put(new byte[8]);
        b.putShort((short) type);
        b.put(new byte[2]);
        b.put(payload);
        byte[] out = b.array();
        socket.send(new DatagramPacket(out, out.length, to));
    }
}
