package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the plate-reading camera server (the CPS) at server_address:http_port, and for the
 * same server reached through the vendor's relay (cps-&lt;id&gt;.relay.example:8999). One port serves
 * HTTP and the app's raw streams, in the clear or in TLS (a ClientHello first, or after the
 * `STARTTLS: true` preamble). Its data: users.txt, server.txt, gates.txt, lists.txt, fields.js.
 * Camera readings come in through {@link #reading}; each goes to the log and live streams, and a
 * plate on lists.txt becomes an alert on the alert streams, its pictures served again by /getfile
 * and /getfile.cgi.
 */
final class CameraServer {
    private static final Set<String> JSON_PATHS = Set.of("/uptime.cgi", "/gates_list.cgi", "/get_token", "/check_vpn");
    private static final int[] PLATE_BOX = {220, 330, 420, 380};

    private final File data;
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> fakeAlerts = new CopyOnWriteArrayList<>();
    private final Map<String, byte[][]> pictures = new ConcurrentHashMap<>();   // "PLATE@µs" → {snapshot, context}
    private final Map<String, Object[]> lastAlerts = new ConcurrentHashMap<>(); // plate → {camera, µs}
    final Map<String, String> tokens = new ConcurrentHashMap<>();               // token → user
    private long lastTime;
    volatile String lastLocation;                                                // the Location header last seen

    /** An open alerts, logs or live stream. */
    private final class Stream {
        final Conn conn;
        final String kind;
        final boolean wantCtx;
        volatile String gates;

        Stream(Conn conn, String kind) {
            this.conn = conn;
            this.kind = kind;
            wantCtx = "true".equals(conn.header("wantctx", ""));
            gates = conn.header("camerawanted", "*");
        }

        boolean wants(String camera) {
            return camera == null || gates.isEmpty() || gates.equals("*") || Arrays.asList(gates.split("\\s*,\\s*")).contains(camera);
        }

        void send(String payload) {
            try {
                conn.frame(payload);
            } catch (IOException e) {
                streams.remove(this);
                conn.close();
            }
        }
    }

    CameraServer(File data) {
        this.data = data;
    }

    Properties server() throws IOException {
        Properties p = new Properties();
        try (var r = Files.newBufferedReader(new File(data, "server.txt").toPath())) {
            p.load(r);
        }
        return p;
    }

    /** One connection, to the camera server's port (relay false) or the relay's. */
    void handle(Conn c, boolean relay) throws IOException {
        Properties server = server();
        boolean tls = !"false".equals(server.getProperty("tls"));
        if (!c.startTls(tls) || !c.readRequest()) return;
        if (isStream(c) && c.headers.containsKey("request-type")) {
            // the preamble the app sends before TLS when it can't open TLS at once (AlertService.openConnection)
            boolean startTls = "true".equals(c.header("starttls", ""));
            if (startTls && !tls) {
                c.frame("HTTP/1.1 500 KO");
                return;
            }
            c.frame("HTTP/1.1 200 OK");
            if (!c.startTls(startTls) || !c.readRequest()) return;
        }
        if (c.headers.containsKey("location")) lastLocation = c.header("location", "");
        boolean known = !relay || server.getProperty("LICENSEID", "").equals(c.header("server-request", ""));
        if (isStream(c)) {
            if (known) stream(c);
            else c.frame("HTTP/1.1 403 Forbidden");
        } else if (known) {
            http(c, server);
        } else {
            fail(c, 404, "unknown server id");
        }
    }

    private static boolean isStream(Conn c) {
        return c.method.equals("POST") && c.path.equals("/dummy.cgi") && c.header("user-agent", "").matches("TALVAVAN-(ALERTS|LOGS|LIVE)-SERVICE");
    }

    /** An alerts, logs or live stream: its credentials checked at each request, answered "OK", then kept for the frames. */
    private void stream(Conn c) throws IOException {
        Stream s = new Stream(c, c.header("user-agent", "").split("-")[1]);
        try {
            for (boolean first = true; ; first = false) {
                String[] up = Auth.talvavan(c.headers.get("authorization"));
                String[] user = up == null ? null : Auth.users(new File(data, "users.txt")).get(up[0]);
                if (user == null || !user[0].equals(up[1])) {
                    log("Login FAILED: " + (up == null ? "" : up[0]), null);
                    c.frame("HTTP/1.1 401 Unauthorized");
                    return;
                }
                if (user[1].contains("forbidden")) {
                    c.frame("HTTP/1.1 403 Forbidden");
                    return;
                }
                s.gates = c.header("camerawanted", s.gates);
                if (first) {
                    streams.add(s);
                    log("Login OK: " + up[0], null);
                }
                s.send("OK");
                if (!c.readRequest()) return;   // the app repeats its request after silence
            }
        } finally {
            streams.remove(s);
        }
    }

    void keepAlive() {
        for (Stream s : streams) s.send("OK");
    }

    void closeStreams() {
        for (Stream s : streams) s.conn.close();
    }

    void resetStreams() {
        for (Stream s : streams) s.conn.reset();
    }

    private void http(Conn c, Properties server) throws IOException {
        if (c.path.equals("/uptime.cgi")) {
            List<Object> services = new ArrayList<>();
            for (String key : new TreeSet<>(server.stringPropertyNames()))
                if (key.startsWith("services.")) {
                    services.add(key.substring(9));
                    services.add(Boolean.parseBoolean(server.getProperty(key)));
                }
            c.json(200, Conn.obj("serverstatus", Conn.raw(Conn.obj("LICENSEID", server.getProperty("LICENSEID", ""),
                    "VERSION", server.getProperty("VERSION", ""), "services", Conn.raw(Conn.obj(services.toArray()))))));
            return;
        }
        if (c.path.equals("/js/fields.js")) {
            c.respond(200, "application/javascript", Files.readAllBytes(new File(data, "fields.js").toPath()));
            return;
        }
        // the websocket /ws comes with a token of /get_token (header AuthToken) in place of credentials
        String tokenUser = c.path.equals("/ws") ? tokens.get(c.header("authtoken", "")) : null;
        String user = tokenUser != null ? tokenUser : Auth.http(c, Auth.users(new File(data, "users.txt")), "CPS");
        if (user == null) return;
        if (Auth.users(new File(data, "users.txt")).get(user)[1].contains("forbidden")) {
            fail(c, 403, "forbidden");
            return;
        }
        switch (c.path) {
            case "/gates_list.cgi" -> {
                StringBuilder gates = new StringBuilder();
                for (String line : StandInServer.lines(new File(data, "gates.txt"))) {
                    String[] f = line.split(";");
                    gates.append(gates.length() > 0 ? "," : "").append(Conn.obj("text", f[0], "status", f.length > 1 ? f[1] : "online"));
                }
                c.json(200, Conn.obj("gates", Conn.raw("[" + gates + "]")));
            }
            case "/get_token" -> {
                String token = Auth.random(16);
                tokens.put(token, user);
                c.json(200, Conn.obj("token", token));
            }
            case "/check_vpn" -> c.json(200, Conn.obj("result", server.getProperty("vpn_result", "not configured"),
                    "last_query", server.getProperty("vpn_last_query", "")));
            case "/getfile" -> picture(c, c.query.get("CARPLATE"), c.query.get("TIMESTAMP"), 0);
            case "/getfile.cgi" -> picture(c, c.query.get("CARPLATE_CONTEXT"), c.query.get("TIMESTAMP"), "0".equals(c.query.get("CONTEXT_ID")) ? 1 : 2);
            case "/fake_alert" -> {
                Map<String, String> report = Conn.form(new String(c.body, java.nio.charset.StandardCharsets.UTF_8));
                if (!c.method.equals("POST") || !report.containsKey("CARPLATE")) {
                    fail(c, 400, "missing CARPLATE");
                } else {
                    fakeAlerts.add(report);
                    c.json(200, Conn.obj("result", "ok"));
                }
            }
            case "/ws" -> LookupServer.serve(c, user, data);
            case "/ocr" -> OcrReader.serve(c, data);
            default -> fail(c, 404, "not found");
        }
    }

    /** Errors of the JSON paths come as 200 with {"error": …}, as the app reads them; others keep their status. */
    private static void fail(Conn c, int code, String message) throws IOException {
        c.json(JSON_PATHS.contains(c.path) ? 200 : code, Conn.obj("error", message));
    }

    private void picture(Conn c, String plate, String time, int which) throws IOException {
        byte[][] pics = pictures.get(plate + "@" + time);
        if (pics == null || which > 1) fail(c, 404, "no such file");
        else c.respond(200, "image/jpeg", pics[which]);
    }

    private void log(String message, String camera) {
        send("LOGS", camera, Conn.obj("MSG", message, "TYPE", 0, "TIMESTAMP", System.currentTimeMillis() * 1000));
    }

    private void send(String kind, String camera, String payload) {
        for (Stream s : streams)
            if (s.kind.equals(kind) && s.wants(camera)) s.send(payload);
    }

    /** A camera reading: logged and shown live; an alert when the plate is listed. Returns its DATETIME (µs). */
    synchronized long reading(String camera, String plate, int direction, byte[] jpeg) throws IOException {
        plate = plate.trim().toUpperCase(Locale.ROOT);
        long time = lastTime = Math.max(lastTime + 1, System.currentTimeMillis() * 1000);
        byte[] snapshot = jpeg != null ? jpeg : picture(camera, plate, true);
        byte[] context = jpeg != null ? jpeg : picture(camera, plate, false);
        String image = Base64.getEncoder().encodeToString(snapshot);
        log("Targa ricevuta: " + plate, camera);
        send("LIVE", camera, Conn.obj("CAMERANAME", camera, "CARPLATE", plate, "DATETIME", time, "DIRECTION", direction, "FILE_CONTENT", image));

        String[] listed = null;
        for (String line : StandInServer.lines(new File(data, "lists.txt"))) {
            String[] f = line.split(";", 4);
            if (f.length >= 3 && f[0].trim().equalsIgnoreCase(plate)) listed = f;
        }
        if (listed == null) return time;
        String gps = "";
        for (String line : StandInServer.lines(new File(data, "gates.txt"))) {
            String[] f = line.split(";");
            if (f[0].equals(camera) && f.length > 2) gps = f[2];
        }
        pictures.put(plate + "@" + time, new byte[][]{snapshot, context});
        lastAlerts.put(plate, new Object[]{camera, time});
        List<Object> alert = new ArrayList<>(List.of("CAMERANAME", camera, "CARPLATE", plate, "DATETIME", time,
                "EXT_INFO", "LIST_TYPE|" + listed[1] + (listed.length > 3 ? ";" + listed[3] : ""), "ALERT-LIST-ID", listed[2],
                "DIRECTION", direction, "DIRECTION_DESCRIPTION", "", "GPS", gps, "NUM_CONTEXT", "1",
                "FILENAME", camera + "_" + plate + "_" + time + ".jpg", "FILE_CONTENT", image));
        if (jpeg == null)
            alert.addAll(List.of("carplate_position", Conn.raw(Conn.obj("left", PLATE_BOX[0], "top", PLATE_BOX[1], "right", PLATE_BOX[2], "bottom", PLATE_BOX[3]))));
        String plain = Conn.obj(alert.toArray());
        alert.addAll(List.of("FILE_CTX_CONTENT", Base64.getEncoder().encodeToString(context)));
        String withContext = Conn.obj(alert.toArray());
        for (Stream s : streams)
            if (s.kind.equals("ALERTS") && s.wants(camera)) s.send(s.wantCtx ? withContext : plain);
        return time;
    }

    /** Adds INFO to the last alert sent for the plate; false when none was sent. */
    synchronized boolean update(String plate, Map<String, String> info) {
        plate = plate.trim().toUpperCase(Locale.ROOT);
        Object[] alert = lastAlerts.get(plate);
        if (alert == null) return false;
        List<Object> kv = new ArrayList<>();
        info.forEach((k, v) -> {
            kv.add(k);
            kv.add(v);
        });
        send("ALERTS", (String) alert[0], Conn.obj("type", "update", "CAMERANAME", alert[0], "CARPLATE", plate, "DATETIME", alert[1],
                "INFO", Conn.raw(Conn.obj(kv.toArray()))));
        return true;
    }

    /** A generated picture: the snapshot with the plate in PLATE_BOX, or a context view. */
    private static byte[] picture(String camera, String plate, boolean snapshot) {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(snapshot ? new Color(70, 70, 70) : new Color(40, 90, 140));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        if (snapshot) g.fillRect(PLATE_BOX[0], PLATE_BOX[1], PLATE_BOX[2] - PLATE_BOX[0], PLATE_BOX[3] - PLATE_BOX[1]);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
            g.drawString(camera, 12, 26);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, snapshot ? 34 : 56));
            g.setColor(snapshot ? Color.BLACK : Color.WHITE);
            g.drawString(plate, snapshot ? PLATE_BOX[0] + 12 : 60, snapshot ? PLATE_BOX[3] - 12 : 260);
        } catch (Throwable noFonts) {
            // a machine without fonts gets the picture without its text
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
