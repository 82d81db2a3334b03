package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in, on 127.0.0.1, for the machines the app talks to: the plate-reading camera server
 * ({@link CameraServer}, default port 8080), the vendor's message server (9980) and registration
 * server (HTTPS 9001) ({@link VendorServer}), the vendor's relay to the camera server (TLS 8999),
 * and the connectivity check https://clients3.google.com/generate_204 (HTTPS 443). The fixed names
 * reach it through /etc/hosts. TLS uses a key pair made by keytool once per JVM (CN=localhost, with
 * the names above), which the app's JVM is told to trust (javax.net.ssl.trustStore =
 * {@link #keystorePath()}, password {@link #KEYSTORE_PASSWORD}, type PKCS12).
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test
 * [-Dexec.args="DATA_DIR READINGS_FILE"]; camera readings are the lines added to the readings file
 * (default target/standin/readings.txt): `CAMERA;PLATE;DIRECTION[;JPEG_PATH]`, or
 * `update;PLATE;KEY|VALUE;…` to add INFO to the last alert of that plate.
 */
public final class StandInServer {
    public static final String KEYSTORE_PASSWORD = "standin";
    private static File keystore;

    private final int[] ports;
    private final CameraServer camera;
    private final VendorServer vendor;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running;
    private volatile long keepAliveMillis = 20000;
    private volatile boolean online = true;

    private interface Handler {
        void handle(Conn c) throws Exception;
    }

    /** Ports 0 take free ones; read them back after start(). */
    public StandInServer(File dataDir, int cameraPort, int vendorPort, int registrationPort, int relayPort, int connectivityPort) {
        ports = new int[]{cameraPort, vendorPort, registrationPort, relayPort, connectivityPort};
        camera = new CameraServer(dataDir);
        vendor = new VendorServer(dataDir, camera);
    }

    public synchronized void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath())) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        running = true;
        Handler[] handlers = {c -> camera.handle(c, false), vendor::handle, vendor::handle, c -> camera.handle(c, true), this::connectivity};
        for (int i = 0; i < ports.length; i++) {
            ServerSocket server = new ServerSocket(ports[i], 50, InetAddress.getLoopbackAddress());
            ports[i] = server.getLocalPort();
            listeners.add(server);
            Handler handler = handlers[i];
            pool.execute(() -> {
                while (running) {
                    try {
                        Socket s = server.accept();
                        pool.execute(() -> {
                            try (Conn c = new Conn(s, tls)) {
                                handler.handle(c);
                            } catch (Exception ignored) {
                                // the peer went away or broke off the handshake
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
        }
        pool.execute(() -> {
            // keep-alive frames on the open streams, so the app's 30 s read timeout never fires
            for (long waited = 0; running; waited += 100) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                if (waited >= keepAliveMillis) {
                    waited = 0;
                    camera.keepAlive();
                }
            }
        });
    }

    public synchronized void stop() {
        running = false;
        for (ServerSocket s : listeners) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        camera.closeStreams();
        pool.shutdownNow();
    }

    /** Closes the open alerts, log and live streams, as a server that ends its connections. */
    public void closeStreams() {
        camera.closeStreams();
    }

    public int cameraPort() { return ports[0]; }
    public int vendorPort() { return ports[1]; }
    public int registrationPort() { return ports[2]; }
    public int relayPort() { return ports[3]; }
    public int connectivityPort() { return ports[4]; }

    /** Resets the open streams' connections, as a server that drops them. */
    public void resetStreams() {
        camera.resetStreams();
    }

    /** How often the open streams get an "OK" frame (default 20 s). */
    public void setKeepAliveMillis(long millis) {
        keepAliveMillis = millis;
    }

    /** Whether the connectivity check finds the Internet (false: a captive portal's page instead of the 204). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** The Location header of the last request to the camera server that had one, or null. */
    public String lastLocation() {
        return camera.lastLocation;
    }

    /** A camera reading (jpeg null: a picture is drawn). Returns its DATETIME in µs. */
    public long reading(String camera, String plate, int direction, byte[] jpeg) throws IOException {
        return this.camera.reading(camera, plate, direction, jpeg);
    }

    /** Adds INFO to the last alert sent for the plate; false when none was. */
    public boolean update(String plate, Map<String, String> info) {
        return camera.update(plate, info);
    }

    /** The false-alarm reports received (form fields CARPLATE, TYPE, DATETIME), oldest first. */
    public List<Map<String, String>> fakeAlerts() {
        return camera.fakeAlerts;
    }

    /** The lookup requests received on the websocket /ws (their text), oldest first. */
    public List<String> lookups() {
        return LookupServer.requests;
    }

    /** The vendor's registered devices: device id → server id (tests may put entries). */
    public Map<String, String> registrations() {
        return vendor.registrations;
    }

    /** The PKCS12 key store with the TLS key pair (also the trust store for the app's JVM); made on first use in this JVM. */
    public static synchronized String keystorePath() throws IOException, InterruptedException {
        if (keystore == null && System.getProperty("standin.keystore") != null)
            keystore = new File(System.getProperty("standin.keystore"));   // made by this class in another class loader
        if (keystore == null) {
            File file = File.createTempFile("standin-", ".p12");
            file.delete();
            file.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:clients3.google.com,dns:cps.vendor.example,dns:*.relay.example,"
                            + "dns:*.alertnet.example,dns:*.acme.example,dns:cps.alerthub.example",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + output);
            keystore = file;
            System.setProperty("standin.keystore", file.getPath());
        }
        return keystore.getPath();
    }

    /** The connectivity check: 204 with no content; offline, the sign-in page of a captive portal. */
    private void connectivity(Conn c) throws IOException {
        if (!c.startTls(true) || !c.readRequest()) return;
        if (!online) c.respond(200, "text/html", "<html><body>Accesso alla rete</body></html>".getBytes(StandardCharsets.UTF_8));
        else if (c.path.equals("/generate_204")) c.respond(204, null, new byte[0]);
        else c.respond(404, null, new byte[0]);
    }

    /** The file's lines, trimmed, without blank ones and # comments. */
    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.trim().startsWith("#")) lines.add(line.trim());
        return lines;
    }

    /** Follows the file from its current end: each line added is a reading or an update (see the class comment). */
    public void watch(File readings) throws IOException {
        readings.getAbsoluteFile().getParentFile().mkdirs();
        readings.createNewFile();
        pool.execute(() -> {
            long offset = readings.length();
            StringBuilder pending = new StringBuilder();
            while (running) {
                try (RandomAccessFile f = new RandomAccessFile(readings, "r")) {
                    if (f.length() > offset) {
                        f.seek(offset);
                        byte[] b = new byte[(int) (f.length() - offset)];
                        f.readFully(b);
                        offset += b.length;
                        pending.append(new String(b, StandardCharsets.UTF_8));
                        for (int nl; (nl = pending.indexOf("\n")) >= 0; pending.delete(0, nl + 1))
                            input(pending.substring(0, nl).trim());
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    System.err.println("standin: " + e);
                }
            }
        });
    }

    private void input(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] f = line.split(";");
        if (f[0].equals("update") && f.length > 2) {
            Map<String, String> info = new LinkedHashMap<>();
            for (int i = 2; i < f.length; i++) {
                String[] kv = f[i].split("\\|", 2);
                info.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            System.out.println("standin: update " + f[1] + ": " + update(f[1], info));
        } else if (f.length >= 3) {
            byte[] jpeg = f.length > 3 ? Files.readAllBytes(new File(f[3]).toPath()) : null;
            System.out.println("standin: reading " + f[1] + " at " + f[0] + ": " + reading(f[0], f[1], Integer.parseInt(f[2].trim()), jpeg));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/server/data"), 8080, 9980, 9001, 8999, 443);
        server.start();
        File readings = new File(args.length > 1 ? args[1] : "target/standin/readings.txt");
        server.watch(readings);
        System.out.println("standin: camera server 127.0.0.1:" + server.cameraPort() + ", vendor " + server.vendorPort()
                + ", registration " + server.registrationPort() + ", relay " + server.relayPort() + ", generate_204 "
                + server.connectivityPort() + "; key store " + keystorePath() + " (" + KEYSTORE_PASSWORD + "); readings: "
                + readings.getAbsolutePath());
        Thread.currentThread().join();
    }
}
