package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the vendor's servers at cps.vendor.example: the message server (plain HTTP, port
 * 9980: GET /msg?action=get answers data/messages.json) and the device registration server (HTTPS,
 * port 9001: /register and /unregister?DEVICEID=…&amp;SERVERID=…, with the vendor's own credentials
 * from data/vendor_users.txt; "ok" or {"error": "client id already in use"} and the like).
 */
final class VendorServer {
    private final File data;
    private final CameraServer camera;
    final Map<String, String> registrations = new ConcurrentHashMap<>();   // device id → server id

    VendorServer(File data, CameraServer camera) {
        this.data = data;
        this.camera = camera;
    }

    void handle(Conn c) throws IOException {
        if (!c.startTls(true) || !c.readRequest()) return;
        switch (c.path) {
            case "/msg" -> {
                if ("get".equals(c.query.get("action")))
                    c.respond(200, "application/json", Files.readAllBytes(new File(data, "messages.json").toPath()));
                else
                    c.json(200, Conn.obj("error", "unknown action"));
            }
            case "/register", "/unregister" -> {
                if (Auth.http(c, Auth.users(new File(data, "vendor_users.txt")), "vendor") == null) return;
                String error = register(c.path.equals("/register"), c.query.getOrDefault("DEVICEID", ""), c.query.getOrDefault("SERVERID", ""));
                if (error == null) c.respond(200, "text/plain", "ok\n".getBytes(StandardCharsets.UTF_8));
                else c.json(200, Conn.obj("error", error));
            }
            default -> c.json(404, Conn.obj("error", "not found"));
        }
    }

    /** Registers or unregisters a device for a server; null when done, else the error. */
    private synchronized String register(boolean on, String device, String server) throws IOException {
        if (device.isEmpty()) return "invalid client id";
        String current = registrations.get(device);
        if (on) {
            // the vendor knows the one server that data/server.txt names
            if (server.isEmpty() || !server.equals(camera.server().getProperty("LICENSEID"))) return "invalid server config";
            if (current != null) return "client id already in use";
            registrations.put(device, server);
            return null;
        }
        if (current == null) return "client id not found";
        if (!current.equals(server)) return "serverid mismatch";
        registrations.remove(device);
        return null;
    }
}
