// Stands in for the light/thermostat integration bridge (CloudApiClient.baseUrl) for LIFX, Hue and Nest: a small in-memory HTTP server on 127.0.0.1 with simulated devices, an authorization page and per-token links.
package com.norterix.qmote.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * API: every call is a POST under /v1 with "Authorization: Bearer <token>" and a JSON body holding
 * xim_channel (lifx|hue|nest) and quantum_token. Every reply is JSON with
 * "result":{"err_no":0|code,"err_msg":...}; codes: 400 bad request, 401 no token or not linked,
 * 404 unknown device, 115 action the device cannot do (text in err_detail).
 * A link (grant) is kept per token and channel; it is made by following the allow button of the
 * page that /oauthUrl names, and removed by /unlink.
 */
public final class BridgeServer {
    static final String PREFIX = "/v1";
    static final List<String> CHANNELS = Arrays.asList("lifx", "hue", "nest");
    static final List<Integer> FAN_MINUTES = Arrays.asList(0, 15, 30, 45, 60, 120, 240, 480, 960);
    static final SecureRandom RANDOM = new SecureRandom();

    /** A simulated device: a light, a group of lights, a thermostat or a structure (home). */
    static final class Device {
        final String channel, id, name, kind; // kind: light, group, thermostat, structure
        final List<Device> members = new ArrayList<>();
        boolean on;
        String rgb = "#FFFFFF";
        final Map<String, Object> state = new LinkedHashMap<>();
        Device(String channel, String id, String name, String kind) {
            this.channel = channel; this.id = id; this.name = name; this.kind = kind;
        }
    }

    static final class Fail extends RuntimeException {
        final int code; final String detail;
        Fail(int code, String msg, String detail) { super(msg); this.code = code; this.detail = detail; }
    }

    final HttpServer http;
    final ExecutorService pool;
    final Map<String, Device> devices = new LinkedHashMap<>();  // device id -> device
    final Set<String> grants = new HashSet<>();                 // token + "\n" + channel
    final Map<String, String[]> pending = new HashMap<>();      // state -> {token, channel, redirect_url}

    private BridgeServer(int port) throws IOException {
        Device desk = add("lifx", "lx_d073d5000001", "Desk", "light");
        Device ceiling = add("lifx", "lx_d073d5000002", "Ceiling", "light");
        add("lifx", "lg_living", "Living room", "group").members.addAll(Arrays.asList(desk, ceiling));
        Device hall = add("hue", "hu_1", "Hall", "light");
        Device kitchen = add("hue", "hu_2", "Kitchen", "light");
        add("hue", "hg_downstairs", "Downstairs", "group").members.addAll(Arrays.asList(hall, kitchen));
        add("nest", "ns_home", "Home", "structure").state.put("homeaway", "home");
        Device thermostat = add("nest", "nt_hallway", "Hallway", "thermostat");
        thermostat.state.put("mode", "off");
        thermostat.state.put("fan_timer_duration", 0);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "bridge-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    Device add(String channel, String id, String name, String kind) {
        Device d = new Device(channel, id, name, kind);
        devices.put(id, d);
        return d;
    }

    public static BridgeServer start(int port) {
        try {
            return new BridgeServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** Base URL, e.g. http://127.0.0.1:18081/v1 (the value for qmote.bridgeUrl). */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX; }

    /** Whether a light (or every light of a group) is on. */
    public synchronized boolean isOn(String deviceId) {
        Device d = device(deviceId);
        if (d.kind.equals("group")) return d.members.stream().allMatch(m -> m.on);
        return d.on;
    }

    /** A light's colour as "#RRGGBB". */
    public synchronized String rgb(String deviceId) { return device(deviceId).rgb; }

    /** A thermostat's or structure's state: mode, homeaway, target temperatures, fan_timer_duration. */
    public synchronized Map<String, Object> state(String deviceId) { return new LinkedHashMap<>(device(deviceId).state); }

    /** Whether the token is linked for the channel (lifx, hue or nest). */
    public synchronized boolean isLinked(String token, String channel) { return grants.contains(token + "\n" + channel); }

    Device device(String id) {
        Device d = devices.get(id);
        if (d == null) throw new IllegalArgumentException("no device " + id);
        return d;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8", body, location = null;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                if (path.equals(PREFIX + "/oauth") && ex.getRequestMethod().equals("GET")) {
                    type = "text/html; charset=utf-8";
                    String state = param(query, "state");
                    String[] p = pending.get(state);
                    if (p == null) { status = 404; body = page("This authorization request is unknown or has expired."); }
                    else body = page("Allow the app to control your " + p[1] + " devices?"
                            + "<form action=\"oauth/allow\" method=\"get\"><input type=\"hidden\" name=\"state\" value=\""
                            + CloudServer.esc(state) + "\"><button id=\"allow\" type=\"submit\">Allow</button></form>");
                } else if (path.equals(PREFIX + "/oauth/allow") && ex.getRequestMethod().equals("GET")) {
                    String state = param(query, "state");
                    String[] p = pending.remove(state);
                    if (p == null) { status = 404; type = "text/html; charset=utf-8"; body = page("This authorization request is unknown or has expired."); }
                    else {
                        grants.add(p[0] + "\n" + p[1]);
                        status = 302;
                        type = "text/html; charset=utf-8";
                        location = p[2] + "?state=" + state;
                        body = "";
                    }
                } else if (!path.startsWith(PREFIX + "/") || !ex.getRequestMethod().equals("POST")) {
                    status = 404;
                    body = CloudServer.toJson(result(404, "Not found", null));
                } else {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    body = CloudServer.toJson(api(path.substring(PREFIX.length()), ex.getRequestHeaders().getFirst("Authorization"), text));
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            body = CloudServer.toJson(result(500, String.valueOf(e), null));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static String page(String content) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Authorize</title></head><body>"
                + content + "</body></html>";
    }

    static String param(String query, String name) {
        Map<String, String> m = new HashMap<>();
        if (query != null) CloudServer.parseForm(query, m);
        return m.get(name);
    }

    static Map<String, Object> result(int errNo, String msg, String detail) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("err_no", errNo);
        r.put("err_msg", msg);
        if (detail != null) r.put("err_detail", detail);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", r);
        return reply;
    }

    Map<String, Object> api(String call, String auth, String text) {
        try {
            Map<?, ?> q;
            try {
                q = CloudServer.jsonObject(text);
            } catch (RuntimeException e) {
                throw new Fail(400, "A JSON body is required", null);
            }
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (token.isEmpty()) throw new Fail(401, "Authorization token is missing", null);
            if (!token.equals(q.get("quantum_token"))) throw new Fail(401, "quantum_token does not match the authorization", null);
            String channel = CloudServer.str(q.get("xim_channel"));
            if (!CHANNELS.contains(channel)) throw new Fail(400, "Unknown xim_channel", null);
            String grant = token + "\n" + channel;
            Map<String, Object> reply = result(0, "", null);
            switch (call) {
                case "/activated":
                    reply.put("activated", grants.contains(grant));
                    return reply;
                case "/oauthUrl": {
                    String redirect = CloudServer.str(q.get("redirect_url"));
                    if (redirect.isEmpty()) throw new Fail(400, "redirect_url is required", null);
                    byte[] b = new byte[12];
                    RANDOM.nextBytes(b);
                    StringBuilder state = new StringBuilder();
                    for (byte x : b) state.append(String.format("%02x", x));
                    pending.put(state.toString(), new String[]{token, channel, redirect});
                    reply.put("authorization_url", url() + "/oauth?state=" + state);
                    return reply;
                }
                case "/authenticate":
                    linked(grant);
                    return reply;
                case "/unlink":
                    grants.remove(grant);
                    return reply;
                case "/discovery":
                    linked(grant);
                    discovery(channel, reply);
                    return reply;
                case "/action": {
                    linked(grant);
                    Device d = devices.get(CloudServer.str(q.get("device_id")));
                    if (d == null || !d.channel.equals(channel)) throw new Fail(404, "Device not found", null);
                    if (!(q.get("action") instanceof Map)) throw new Fail(400, "action must be an object", null);
                    Map<?, ?> action = (Map<?, ?>) q.get("action");
                    if (channel.equals("nest")) thermostatAction(d, action);
                    else lightAction(d, action);
                    return reply;
                }
                default:
                    throw new Fail(404, "Not found", null);
            }
        } catch (Fail f) {
            return result(f.code, f.getMessage(), f.detail);
        }
    }

    void linked(String grant) {
        if (!grants.contains(grant)) throw new Fail(401, "The account is not linked", null);
    }

    void discovery(String channel, Map<String, Object> reply) {
        List<Object> list = new ArrayList<>(), groups = new ArrayList<>();
        for (Device d : devices.values()) {
            if (!d.channel.equals(channel)) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            if (d.kind.equals("group")) {
                e.put("group_name", d.name);
                e.put("group_id", d.id);
                groups.add(e);
                continue;
            }
            e.put("device_name", d.name);
            e.put("device_id", d.id);
            if (channel.equals("nest")) {
                boolean structure = d.kind.equals("structure");
                e.put("is_group", structure);
                e.put("action_support", structure ? "{\"homeaway\":[\"home\",\"away\"]}"
                        : "{\"mode\":[\"heat\",\"cool\",\"heat-cool\",\"eco\",\"off\"],\"fan_timer_duration\":true}");
            }
            list.add(e);
        }
        reply.put("list", list);
        reply.put("groups", groups);
    }

    static Fail invalid(String detail) { return new Fail(115, "Invalid action", detail); }

    static void lightAction(Device d, Map<?, ?> action) {
        List<Device> lights = d.kind.equals("group") ? d.members : Arrays.asList(d);
        Boolean on;
        if (Boolean.TRUE.equals(action.get("toggle"))) on = !lights.stream().anyMatch(l -> l.on);
        else if (action.get("onoff") instanceof Boolean) on = (Boolean) action.get("onoff");
        else throw invalid("The action needs onoff or toggle");
        Object rgb = action.get("rgb");
        if (rgb != null && !String.valueOf(rgb).matches("#[0-9A-Fa-f]{6}")) throw invalid("rgb must be #RRGGBB");
        for (Device l : lights) {
            l.on = on;
            if (rgb != null) l.rgb = String.valueOf(rgb).toUpperCase();
        }
    }

    static void thermostatAction(Device d, Map<?, ?> action) {
        if (action.isEmpty()) throw invalid("The action is empty");
        Map<String, Object> next = new LinkedHashMap<>(d.state);
        for (Map.Entry<?, ?> e : action.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (d.kind.equals("structure")) {
                if (!key.equals("homeaway") || !("home".equals(value) || "away".equals(value)))
                    throw invalid("A structure only takes homeaway home or away");
                next.put(key, value);
                continue;
            }
            switch (key) {
                case "mode":
                    if (!Arrays.asList("heat", "cool", "heat-cool", "eco", "off").contains(value))
                        throw invalid("Unsupported mode " + value);
                    next.put("mode", value);
                    break;
                case "fan_timer_duration": {
                    int minutes;
                    try {
                        minutes = Integer.parseInt(CloudServer.str(value));
                    } catch (NumberFormatException ex) {
                        throw invalid("fan_timer_duration must be a number of minutes");
                    }
                    if (!FAN_MINUTES.contains(minutes)) throw invalid("Unsupported fan_timer_duration " + minutes);
                    next.put(key, minutes);
                    break;
                }
                case "heat":
                case "cool":
                case "heat-cool":
                case "eco": {
                    if (!(value instanceof Map)) throw invalid(key + " needs target temperatures");
                    boolean range = key.equals("heat-cool") || key.equals("eco");
                    Map<?, ?> t = (Map<?, ?>) value;
                    String unit = t.keySet().stream().anyMatch(k -> String.valueOf(k).endsWith("_f")) ? "f" : "c";
                    double min = unit.equals("c") ? 9 : 48, max = unit.equals("c") ? 32 : 90;
                    String[] names = range ? new String[]{"target_temperature_low_" + unit, "target_temperature_high_" + unit}
                            : new String[]{"target_temperature_" + unit};
                    double[] values = new double[names.length];
                    for (int i = 0; i < names.length; i++) {
                        if (!(t.get(names[i]) instanceof BigDecimal)) throw invalid(names[i] + " is required");
                        values[i] = ((BigDecimal) t.get(names[i])).doubleValue();
                        if (values[i] < min || values[i] > max) throw invalid(names[i] + " is out of range");
                    }
                    if (range && values[0] >= values[1]) throw invalid("The low temperature must be below the high one");
                    next.keySet().removeIf(k -> k.startsWith("target_temperature"));
                    for (int i = 0; i < names.length; i++) next.put(names[i], values[i]);
                    next.put("mode", key);
                    break;
                }
                default:
                    throw invalid("Unsupported action " + key);
            }
        }
        d.state.clear();
        d.state.putAll(next);
    }
}
