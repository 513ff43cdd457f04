// Starts every outside-host stand-in once per JVM on 127.0.0.1, at the addresses the app's
// settings (the qmote.* system properties that pom.xml sets) point to.
package com.norterix.qmote.stub;

public final class Hosts {
    public static CloudServer cloud;
    public static BridgeServer bridge;
    public static WemoSwitch wemo;
    public static LifxBulb lifx;
    public static GoProCamera gopro;

    private Hosts() {
    }

    public static synchronized void start() {
        if (cloud != null) {
            return;
        }
        cloud = CloudServer.start(port("qmote.serverUrl", 18080));
        bridge = BridgeServer.start(port("qmote.bridgeUrl", 18081));
        gopro = GoProCamera.start(port("qmote.goproHost", 18082));
        wemo = WemoSwitch.start(port("qmote.ssdpHost", 18083));
        lifx = LifxBulb.start(port("qmote.lifxHost", 18084), "d073d5000001", "d073d5000002");
    }

    /** The port of a setting such as "http://127.0.0.1:18080/v1" or "127.0.0.1:18082". */
    static int port(String property, int fallback) {
        String value = System.getProperty(property);
        if (value == null) {
            return fallback;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(":(\\d+)").matcher(value);
        return m.find() ? Integer.parseInt(m.group(1)) : fallback;
    }
}
