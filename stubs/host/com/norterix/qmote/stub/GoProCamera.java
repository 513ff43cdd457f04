// Stands in for a GoPro camera's Wi-Fi HTTP control (util/ActionUtil camera URLs, function 19): an HTTP server on 127.0.0.1 keeping mode, shutter and counts.
package com.norterix.qmote.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /gp/gpControl/command/mode?p=0 (video) | 1 (photo) and /gp/gpControl/command/shutter?p=1
 * (take a photo, or start recording in video mode) | 0 (stop recording). Answers 200 "{}", 400 for
 * another p, 404 for other paths. Point qmote.goproHost at 127.0.0.1:port.
 */
public final class GoProCamera {
    public static final int VIDEO = 0, PHOTO = 1;

    final HttpServer http;
    final ExecutorService pool;
    int mode = VIDEO;
    boolean recording;
    int photos, videos;

    private GoProCamera(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "gopro-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static GoProCamera start(int port) {
        try {
            return new GoProCamera(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** VIDEO or PHOTO. */
    public synchronized int mode() { return mode; }

    public synchronized boolean isRecording() { return recording; }

    public synchronized int photoCount() { return photos; }

    /** Videos finished (recordings stopped). */
    public synchronized int videoCount() { return videos; }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        CloudServer.parseForm(ex.getRequestURI().getRawQuery(), q);
        String path = ex.getRequestURI().getPath(), p = q.getOrDefault("p", "");
        int status = 200;
        synchronized (this) {
            if (!ex.getRequestMethod().equals("GET")) {
                status = 405;
            } else if (path.equals("/gp/gpControl/command/mode") && (p.equals("0") || p.equals("1"))) {
                mode = Integer.parseInt(p);
            } else if (path.equals("/gp/gpControl/command/shutter") && p.equals("1")) {
                if (mode == PHOTO) photos++;
                else recording = true;
            } else if (path.equals("/gp/gpControl/command/shutter") && p.equals("0")) {
                if (recording) videos++;
                recording = false;
            } else {
                status = path.startsWith("/gp/gpControl/command/") ? 400 : 404;
            }
        }
        byte[] body = (status == 200 ? "{}" : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
