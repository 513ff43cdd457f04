// Stands in for a WeMo-type switch on the LAN (wemo/SsdpSearchTask, WemoUtil, KeyRequestTask): answers SSDP M-SEARCH on 127.0.0.1, serves setup.xml and icon.jpg on port 49153 and hands out remote-access keys over SOAP.
package com.norterix.qmote.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One switch. SSDP: a unicast M-SEARCH ("ssdp:discover", ST ssdp:all, upnp:rootdevice or one of
 * this device's types) on the address of the qmote.ssdpHost setting (127.0.0.1:18083 in the tests)
 * is answered to the sender with LOCATION http://<that host>:49153/setup.xml. The app only keeps locations on port
 * 49153, so the HTTP side always listens there. POST /upnp/control/remoteaccess1 with the
 * RemoteAccess SOAP action and a DeviceId pairs that app device and returns a new smartprivateKey.
 */
public final class WemoSwitch {
    public static final int HTTP_PORT = 49153;
    /** The loopback address of the qmote.ssdpHost setting, for both sides (another 127.x address keeps runs apart). */
    static final String HOST = System.getProperty("qmote.ssdpHost", "127.0.0.1").split(":")[0];
    static final String DEVICE_TYPE = "urn:Belkin:device:controllee:1";
    static final String REMOTE_ACCESS = "urn:Belkin:service:remoteaccess:1";
    static final SecureRandom RANDOM = new SecureRandom();

    final String friendlyName = "Desk Switch", macAddress = "94103E5A0001", udn = "uuid:Socket-1_0-221517K0100001";
    final Map<String, String> keys = new LinkedHashMap<>(); // app DeviceId -> smartprivateKey
    final DatagramSocket ssdp;
    final HttpServer http;
    final ExecutorService pool;
    final byte[] icon;

    private WemoSwitch(int ssdpPort) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        icon = jpg.toByteArray();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 0);
        pool = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "wemo-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        try {
            ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), ssdpPort));
        } catch (IOException e) {
            pool.shutdownNow();
            throw e;
        }
        http.start();
        Thread t = new Thread(this::answerSearches, "wemo-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** Listens for M-SEARCH on 127.0.0.1:ssdpPort (use that port in qmote.ssdpHost) and for HTTP on 127.0.0.1:49153. */
    public static WemoSwitch start(int ssdpPort) {
        try {
            return new WemoSwitch(ssdpPort);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + HOST + ":" + ssdpPort + " (UDP) and " + HTTP_PORT + " (TCP)", e);
        }
    }

    public String location() { return "http://" + HOST + ":" + HTTP_PORT + "/setup.xml"; }

    public String macAddress() { return macAddress; }

    public String friendlyName() { return friendlyName; }

    /** The smartprivateKey handed to that app DeviceId, or null when it never asked. */
    public synchronized String smartPrivateKey(String deviceId) { return keys.get(deviceId); }

    // ---- SSDP ----

    void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String st = header(text, "ST");
                // MX is ignored, so the reply goes out at once rather than after the random delay
                // of up to MX seconds that UPnP devices wait before answering.
                if (!text.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(header(text, "MAN")) || st == null) continue;
                if (!(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE)
                        || st.equals(REMOTE_ACCESS) || st.equals(udn))) continue;
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=86400\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location() + "\r\n"
                        + "SERVER: Unspecified, UPnP/1.0, Unspecified\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: " + udn + "::" + st + "\r\n"
                        + "\r\n";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // one bad packet is skipped
            }
        }
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), type = "text/xml; charset=\"utf-8\"";
        int status = 200;
        byte[] body;
        if (path.equals("/setup.xml") && method.equals("GET")) {
            body = setupXml().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/icon.jpg") && method.equals("GET")) {
            type = "image/jpeg";
            body = icon;
        } else if (path.equals("/upnp/control/remoteaccess1") && method.equals("POST")) {
            String action = ex.getRequestHeaders().getFirst("SOAPACTION");
            String deviceId = null;
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
                Node id = doc.getElementsByTagName("DeviceId").item(0);
                deviceId = id == null ? null : id.getTextContent().trim();
            } catch (Exception e) {
                // malformed body: answered with a fault below
            }
            if (!("\"" + REMOTE_ACCESS + "#RemoteAccess\"").equals(action)) {
                status = 500;
                body = fault(401, "Invalid Action").getBytes(StandardCharsets.UTF_8);
            } else if (deviceId == null || deviceId.isEmpty()) {
                status = 500;
                body = fault(402, "Invalid Args").getBytes(StandardCharsets.UTF_8);
            } else {
                body = remoteAccess(deviceId).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            status = 404;
            type = "text/plain";
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * This description lists only the remote-access service, without the basic event service a
     * real switch offers for switching. handle answers its SCPDURL and eventSubURL with 404, where
     * a real device serves them.
     */
    String setupXml() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:Belkin:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE_TYPE + "</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName>"
                + "<modelName>Socket</modelName><modelNumber>1.0</modelNumber>"
                + "<UDN>" + udn + "</UDN>"
                + "<serialNumber>221517K0100001</serialNumber>"
                + "<macAddress>" + macAddress + "</macAddress>"
                + "<iconList><icon><mimetype>jpg</mimetype><width>48</width><height>48</height><depth>24</depth><url>icon.jpg</url></icon></iconList>"
                + "<serviceList><service><serviceType>" + REMOTE_ACCESS + "</serviceType>"
                + "<serviceId>urn:Belkin:serviceId:remoteaccess1</serviceId>"
                + "<controlURL>/upnp/control/remoteaccess1</controlURL>"
                + "<eventSubURL>/upnp/event/remoteaccess1</eventSubURL>"
                + "<SCPDURL>/remoteaccess.xml</SCPDURL></service></serviceList>"
                + "</device></root>\n";
    }

    /** Pairs the app device: a new key each time it asks. */
    synchronized String remoteAccess(String deviceId) {
        // A fresh random key is issued on every request, and homeId and pluginprivateKey are left
        // empty, where a real switch fills in its own home id and key.
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String key = Base64.getEncoder().encodeToString(raw);
        keys.put(deviceId, key);
        return envelope("<u:RemoteAccessResponse xmlns:u=\"" + REMOTE_ACCESS + "\">"
                + "<homeId></homeId><pluginprivateKey></pluginprivateKey>"
                + "<smartprivateKey>" + key + "</smartprivateKey>"
                + "<resultCode>PLGN_200</resultCode><description>Successful</description><statusCode>S</statusCode>"
                + "<smartUniqueId>" + keys.size() + "</smartUniqueId><numSmartDev>" + keys.size() + "</numSmartDev>"
                + "</u:RemoteAccessResponse>");
    }

    static String fault(int code, String description) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    static String envelope(String content) {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>\n";
    }
}
