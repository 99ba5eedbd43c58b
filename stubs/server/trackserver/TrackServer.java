// Stand-in for the app's tracking server (accounts, vehicles, positions, history, tracker
// commands), which cannot be had here. A small HTTPS server on this machine that computes every
// answer from the request and the data file (stubs/server/data.json), following the paths and
// keys listed in shared/DESIGN.md ("Stand-in: the tracking server").
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests start it with {@link #start()}. It listens on 127.0.0.1, port 18443. Report times
 * in the data are "minutes_ago", counted back from the server's clock: the moment it started, or
 * the last {@link #resetClock()}, so each test has current and stale vehicles and history within
 * the last hours.
 */
public final class TrackServer {

    /**
     * Set once a server runs in this JVM. Robolectric may load this class once per
     * sandbox class loader, so the flag lives in the JVM-wide system properties, and the lock is
     * this string literal, which is interned once for the whole JVM.
     */
    static final String RUNNING = "trackserver.running";
    /** The clock that report times count back from, in epoch milliseconds; JVM-wide like RUNNING. */
    static final String CLOCK = "trackserver.clock";
    static final int PORT = 18443;

    static final DateTimeFormatter LIVE_DATE = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");
    static final DateTimeFormatter HISTORY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm");

    /** The 13 alert settings that UserSessionManager.createUserLoginSession reads. */
    static final List<String> ALERT_KEYS = Arrays.asList("abnormal_fuel_alert", "abnormal_gps_alert",
            "speed_over_device_alert", "speed_over_cloud_alert", "engine_on_alert", "station_in_alert",
            "station_out_alert", "fixzone_out_alert", "input1_on_alert", "input2_on_alert",
            "power_on_alert", "gps_antenna_connect_alert", "gps_antenna_disconnect_alert");

    /** Keys of a vehicle record in /mobile-cs/current and /Livetracking, copied from the data. */
    static final List<String> LIVE_KEYS = Arrays.asList("imei", "model", "plate_no", "state", "speed",
            "heading", "gps_status", "power_status", "address", "fuel_left", "temp", "lat", "lng",
            "icon_path", "input1", "input2", "license", "track1", "dlt_synch", "driver_name",
            "driver_phone");

    /** History keys that a point may leave out; they then come from its vehicle. */
    static final List<String> VEHICLE_DEFAULTS = Arrays.asList("input1", "input2", "power_status",
            "license", "track1", "temp");

    private final JSONObject data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> vehicles = new LinkedHashMap<>();
    private final List<JSONObject> commands = new ArrayList<>();

    TrackServer(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) {
            users.put(u.getJSONObject(i).getString("login"), u.getJSONObject(i));
        }
        JSONArray v = data.getJSONArray("vehicles");
        for (int i = 0; i < v.length(); i++) {
            vehicles.put(v.getJSONObject(i).getString("imei"), v.getJSONObject(i));
        }
    }

    // ------------------------------------------------------------------ start

    /**
     * Starts the server once per JVM; later calls (from any class loader) just return. The data
     * file is stubs/server/data.json under the working directory, the key store localhost.p12
     * beside it (password changeit).
     */
    public static void start() {
        synchronized (RUNNING) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            try {
                Path dataFile = Paths.get("stubs/server/data.json");
                Path keyFile = dataFile.resolveSibling("localhost.p12");
                char[] pass = "changeit".toCharArray();
                TrackServer stand_in = new TrackServer(
                        new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
                resetClock();

                initJdkTls();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(keyFile)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);

                HttpsServer server = HttpsServer.create();
                try {
                    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                } catch (BindException e) {
                    throw new IllegalStateException("port " + PORT + " is already in use by another process", e);
                }
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", stand_in::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "trackserver");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread takes its daemon flag from the thread that calls start().
                Thread starter = new Thread(server::start, "trackserver-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty(RUNNING, String.valueOf(PORT));
            } catch (IOException | JSONException | InterruptedException | GeneralSecurityException e) {
                throw new IllegalStateException("tracking server stand-in did not start: " + e, e);
            }
        }
    }

    /** Sets the clock that report times count back from to now. */
    public static void resetClock() {
        System.setProperty(CLOCK, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's own TLS
     * classes (used by this server and by HttpsURLConnection) then fail in their static set-up
     * ("unhandled field class java.security.spec.ECFieldF2m"), for the rest of the JVM. So they
     * are set up once here with Conscrypt out of the way, then the provider list is restored.
     */
    private static void initJdkTls() throws GeneralSecurityException {
        Provider[] providers = Security.getProviders();
        int at = Arrays.asList(providers).indexOf(Security.getProvider("Conscrypt"));
        if (at >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, null, null);
            tls.createSSLEngine("localhost", 0).getSupportedCipherSuites();
        } finally {
            if (at >= 0) Security.insertProviderAt(providers[at], at + 1);
        }
    }

    // ------------------------------------------------------------------ dispatch

    /** An answer other than 200: its status and the text that goes in {"message": ...}. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Refusal r) {
            status = r.status;
            reply = message(r.getMessage());
            if (status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"track\"");
            }
        } catch (Exception e) {
            status = 500;
            reply = message("server error: " + e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private JSONObject route(HttpExchange ex) throws IOException, JSONException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (call) {
            case "GET /Livetracking": return livetracking(q); // MapsActivity sends no credentials
            case "POST /mobile-cs/login": return login(auth(ex), body(ex));
            case "GET /mobile-cs/current": return current(auth(ex), q);
            case "GET /mobile-cs/group-list": return groupList(auth(ex), q);
            case "GET /mobile-cs/history-devices": return historyDevices(auth(ex), q);
            case "GET /mobile-cs/history-list": return historyList(auth(ex), q);
            case "GET /mobile-cs/android/notification": return notifications(auth(ex), q);
            case "GET /mobile-cs/poi": return pois(auth(ex), q);
            case "POST /mobile-cs/pref-save": return prefSave(auth(ex), body(ex));
            case "POST /mobile-cs/engine-cut": return engineCommand(auth(ex), body(ex), "engine-cut");
            case "POST /mobile-cs/engine-cut-cancel": return engineCommand(auth(ex), body(ex), "engine-cut-cancel");
            default: throw new Refusal(404, "nothing answers " + call);
        }
    }

    /** The user named by the request's Basic credentials; anything else is a 401. */
    private JSONObject auth(HttpExchange ex) throws JSONException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new Refusal(401, "login required: send Basic credentials");
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal(401, "unreadable Basic credentials");
        }
        int colon = pair.indexOf(':');
        JSONObject user = colon < 0 ? null : users.get(pair.substring(0, colon));
        if (user == null || !user.getString("password").equals(pair.substring(colon + 1))) {
            throw new Refusal(401, "Invalid username or password");
        }
        return user;
    }

    /** A login query/body value, when present, must name the user of the credentials. */
    private static void sameLogin(JSONObject user, String login) throws JSONException {
        if (login != null && !login.equals(user.getString("login"))) {
            throw new Refusal(403, "login " + login + " does not match the credentials");
        }
    }

    // ------------------------------------------------------------------ paths

    private JSONObject login(JSONObject user, JSONObject in) throws JSONException {
        sameLogin(user, in.has("login") ? in.getString("login") : null);
        JSONObject prefs = user.getJSONObject("prefs");
        JSONObject alerts = new JSONObject();
        for (String k : ALERT_KEYS) alerts.put(k, prefs.optString(k, "0"));
        for (Iterator<String> it = prefs.keys(); it.hasNext(); ) { // also any saved later
            String k = it.next();
            alerts.put(k, prefs.getString(k));
        }
        return new JSONObject()
                .put("code", 1)
                .put("message", "login ok")
                .put("server", user.getString("server"))
                .put("user", alerts)
                .put("engine", new JSONObject().put("enable_engine_cut", user.getString("enable_engine_cut")));
    }

    private JSONObject current(JSONObject user, Map<String, String> q) throws JSONException {
        sameLogin(user, q.get("login"));
        return live(user, q.get("groupId"), q.get("orderby"), q.get("direction"));
    }

    /** MapsActivity's path: no credentials, the user comes from server and username. */
    private JSONObject livetracking(Map<String, String> q) throws JSONException {
        String name = q.get("username");
        String server = q.get("server");
        if (name == null || server == null) throw new Refusal(400, "server and username are required");
        JSONObject user = users.get(name);
        if (user == null || !user.getString("server").equals(server)) {
            throw new Refusal(404, "no user " + name + " on server " + server);
        }
        return live(user, q.get("group"), q.get("orderby"), q.get("direction"));
    }

    private JSONObject live(JSONObject user, String group, String orderby, String direction) throws JSONException {
        int groupId = integer(group == null ? "-1" : group, "group");
        Instant now = Instant.now();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : vehiclesOf(user)) {
            if (groupId != -1 && v.getInt("group_id") != groupId) continue;
            JSONObject r = new JSONObject();
            for (String k : LIVE_KEYS) r.put(k, v.has(k) ? v.get(k) : JSONObject.NULL);
            Instant at = at(v);
            r.put("data_date", LIVE_DATE.format(local(at)));
            r.put("diff_minute", (int) Duration.between(at, now).toMinutes());
            list.add(r);
        }
        String key = orderby == null ? "plate_no" : orderby;
        if (!key.equals("data_date") && !key.equals("diff_minute") && !LIVE_KEYS.contains(key)) {
            throw new Refusal(400, "cannot order by " + key);
        }
        String dir = direction == null ? "asc" : direction.toLowerCase(Locale.ROOT);
        if (!dir.equals("asc") && !dir.equals("desc")) throw new Refusal(400, "direction must be asc or desc");
        Comparator<JSONObject> by = (a, b) -> compare(sortValue(a, key), sortValue(b, key));
        if (dir.equals("desc")) by = by.reversed();
        list.sort(by.thenComparing(r -> r.optString("plate_no")));
        return new JSONObject().put("Livetracking", new JSONArray(list));
    }

    private JSONObject groupList(JSONObject user, Map<String, String> q) throws JSONException {
        sameLogin(user, q.get("login"));
        String server = q.get("server");
        if (server != null && !server.equals(user.getString("server"))) {
            throw new Refusal(403, user.getString("login") + " is not on server " + server);
        }
        JSONArray out = new JSONArray();
        JSONArray groups = user.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            out.put(new JSONObject().put("customer_group_id", g.getInt("customer_group_id"))
                    .put("customer_group_name", g.getString("customer_group_name")));
        }
        return new JSONObject().put("GroupList", out);
    }

    private JSONObject historyDevices(JSONObject user, Map<String, String> q) throws JSONException {
        sameLogin(user, q.get("login"));
        List<JSONObject> list = vehiclesOf(user);
        list.sort(Comparator.comparing(v -> v.optString("plate_no")));
        JSONArray out = new JSONArray();
        for (JSONObject v : list) {
            out.put(new JSONObject().put("imei", v.getString("imei")).put("plate_no", v.getString("plate_no")));
        }
        return new JSONObject().put("devices", out);
    }

    private JSONObject historyList(JSONObject user, Map<String, String> q) throws JSONException {
        JSONObject v = ownVehicle(user, q.get("imei"));
        if (v == null) {
            throw new Refusal(403, "imei " + q.get("imei") + " is not a vehicle of " + user.getString("login"));
        }
        LocalDateTime from = when(q.get("sdate"), q.get("stime"));
        LocalDateTime to = when(q.get("edate"), q.get("etime")).plusMinutes(1); // etime's whole minute
        JSONArray points = data.getJSONObject("history").optJSONArray(v.getString("imei"));
        List<JSONObject> inRange = new ArrayList<>();
        for (int i = 0; points != null && i < points.length(); i++) {
            LocalDateTime t = local(at(points.getJSONObject(i)));
            if (!t.isBefore(from) && t.isBefore(to)) inRange.add(points.getJSONObject(i));
        }
        if (inRange.isEmpty()) {
            return message("no locations record found for " + v.getString("plate_no") + " from "
                    + q.get("sdate") + " " + q.get("stime") + " to " + q.get("edate") + " " + q.get("etime"));
        }
        inRange.sort(Comparator.comparingLong((JSONObject p) -> -p.optLong("minutes_ago"))); // oldest first
        List<JSONObject> records = new ArrayList<>();
        List<Instant> times = new ArrayList<>();
        for (JSONObject p : inRange) {
            times.add(at(p));
            records.add(historyRecord(v, p, local(at(p))));
        }
        return summary(v, records, times).put("record_data", new JSONArray(records));
    }

    private JSONObject historyRecord(JSONObject v, JSONObject p, LocalDateTime t) throws JSONException {
        String state = p.getString("state");
        int speed = p.getInt("speed");
        JSONObject r = new JSONObject();
        r.put("data_date", HISTORY_DATE.format(t));
        r.put("car_status", !state.equals("1") ? "Parked" : speed > 0 ? "Running" : "Engine on");
        r.put("state", state);
        r.put("gps_status", p.optString("gps_status", "A"));
        r.put("heading", p.getInt("heading"));
        r.put("speed", speed);
        r.put("lat", p.getDouble("lat"));
        r.put("lng", p.getDouble("lng"));
        r.put("fuel_left", p.has("fuel_left") ? p.get("fuel_left") : JSONObject.NULL);
        for (String k : VEHICLE_DEFAULTS) {
            r.put(k, p.has(k) ? p.get(k) : v.has(k) ? v.get(k) : JSONObject.NULL);
        }
        boolean card = r.opt("license") instanceof String && !r.getString("license").isEmpty();
        r.put("driver_id_status", !state.equals("1") ? 0 : card ? 1 : 2);
        return r;
    }

    /**
     * Totals over the records in time order. Each gap between two records counts as running
     * (engine on and moving), started (engine on, speed 0) or parked, by the earlier record.
     * Fuel is the sum of the drops in fuel_left (refuels ignored); without fuel readings it is
     * the distance over the vehicle's km_per_liter (10 if not given). Cost uses fuel_price.
     */
    private JSONObject summary(JSONObject v, List<JSONObject> recs, List<Instant> times) throws JSONException {
        double km = 0, fuel = 0;
        long run = 0, started = 0, park = 0;
        boolean readings = false;
        for (int i = 0; i + 1 < recs.size(); i++) {
            JSONObject a = recs.get(i), b = recs.get(i + 1);
            long s = Duration.between(times.get(i), times.get(i + 1)).getSeconds();
            km += kilometres(a.getDouble("lat"), a.getDouble("lng"), b.getDouble("lat"), b.getDouble("lng"));
            if (!a.getString("state").equals("1")) park += s;
            else if (a.getInt("speed") > 0) run += s;
            else started += s;
            if (!a.isNull("fuel_left") && !b.isNull("fuel_left")) {
                readings = true;
                fuel += Math.max(0, a.getDouble("fuel_left") - b.getDouble("fuel_left"));
            }
        }
        if (!readings) fuel = km / v.optDouble("km_per_liter", 10);
        return new JSONObject()
                .put("distance", String.format(Locale.US, "%.2f", km))
                .put("run_time", hms(run))
                .put("start_time", hms(started))
                .put("park_time", hms(park))
                .put("fuel_used", String.format(Locale.US, "%.2f", fuel))
                .put("fuel_cost", String.format(Locale.US, "%.2f", fuel * data.optDouble("fuel_price", 0)));
    }

    private JSONObject notifications(JSONObject user, Map<String, String> q) throws JSONException {
        sameLogin(user, q.get("login"));
        JSONArray in = user.optJSONArray("notifications");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; in != null && i < in.length(); i++) list.add(in.getJSONObject(i));
        list.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("minutes_ago"))); // newest first
        JSONArray out = new JSONArray();
        for (JSONObject n : list) {
            out.put(new JSONObject()
                    .put("msg_type", n.getString("msg_type"))
                    .put("send_date", HISTORY_DATE.format(local(at(n))))
                    .put("msg", n.getString("msg"))
                    .put("lat", n.get("lat"))
                    .put("lng", n.get("lng")));
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject pois(JSONObject user, Map<String, String> q) throws JSONException {
        sameLogin(user, q.get("login"));
        JSONArray in = user.optJSONArray("pois");
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject p = in.getJSONObject(i);
            out.put(new JSONObject().put("poi_name", p.getString("poi_name")).put("icon", p.getString("icon"))
                    .put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")));
        }
        return new JSONObject().put("pois", out);
    }

    /** Stores one alert setting ("0"/"1") in memory; the next login of that user returns it. */
    private JSONObject prefSave(JSONObject user, JSONObject in) throws JSONException {
        sameLogin(user, in.has("login") ? in.getString("login") : null);
        String key = in.optString("key", "");
        String value = in.optString("value", "");
        if (!key.matches("[a-z0-9_]+_alert")) throw new Refusal(400, "unknown setting: " + key);
        if (!value.equals("0") && !value.equals("1")) throw new Refusal(400, "value must be 0 or 1");
        user.getJSONObject("prefs").put(key, value);
        return new JSONObject().put("code", 1).put("message", "saved " + key + "=" + value);
    }

    /** Records an engine-cut or engine-cut-cancel command for a vehicle of the login. */
    private JSONObject engineCommand(JSONObject user, JSONObject in, String command) throws JSONException {
        String imei = in.optString("imei", "");
        JSONObject v = ownVehicle(user, imei);
        if (v == null) {
            return new JSONObject().put("code", 0)
                    .put("message", "imei " + imei + " is not a vehicle of " + user.getString("login"));
        }
        commands.add(new JSONObject().put("login", user.getString("login")).put("imei", imei)
                .put("command", command).put("time", Instant.now().toString()));
        System.out.println("trackserver: " + commands.get(commands.size() - 1));
        String what = command.equals("engine-cut") ? "Engine cut" : "Engine cut cancel";
        return new JSONObject().put("code", 1).put("message", what + " for " + v.getString("plate_no"));
    }

    // ------------------------------------------------------------------ helpers

    private List<JSONObject> vehiclesOf(JSONObject user) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray imeis = user.getJSONArray("vehicles");
        for (int i = 0; i < imeis.length(); i++) {
            JSONObject v = vehicles.get(imeis.getString(i));
            if (v != null) out.add(v);
        }
        return out;
    }

    private JSONObject ownVehicle(JSONObject user, String imei) throws JSONException {
        for (JSONObject v : vehiclesOf(user)) {
            if (v.getString("imei").equals(imei)) return v;
        }
        return null;
    }

    /** The time of a report, notification or history point: "minutes_ago" before the clock. */
    private static Instant at(JSONObject o) throws JSONException {
        return Instant.ofEpochMilli(Long.getLong(CLOCK)).minusSeconds(60L * o.getLong("minutes_ago"));
    }

    private static LocalDateTime local(Instant at) {
        return LocalDateTime.ofInstant(at, ZoneId.systemDefault());
    }

    private static LocalDateTime when(String date, String time) {
        if (date == null || time == null) throw new Refusal(400, "sdate, edate, stime and etime are required");
        try {
            return LocalDateTime.parse(date + " " + time, QUERY_DATE);
        } catch (DateTimeParseException e) {
            throw new Refusal(400, "dates are yyyy-MM-dd and times HH:mm, not " + date + " " + time);
        }
    }

    private static int integer(String s, String name) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " must be a number, not " + s);
        }
    }

    private static Object sortValue(JSONObject r, String key) {
        if (key.equals("data_date")) return LocalDateTime.parse(r.optString(key), LIVE_DATE).toString();
        Object o = r.opt(key);
        return o == JSONObject.NULL ? null : o;
    }

    /** Missing values first, numbers by value, the rest as text ignoring case. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static String hms(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query parameters; RestClient2 starts its query with '&', so empty pieces are skipped. */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String piece : raw.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            String k = eq < 0 ? piece : piece.substring(0, eq);
            String val = eq < 0 ? "" : piece.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new Refusal(400, "the body is not a JSON object");
        }
    }
}
