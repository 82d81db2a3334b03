package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavan.raltenix.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.StandInServer;

/**
 * The main screen's switch and status panel against the stand-in servers on this machine
 * (stubs/server). TLS is the JDK's (robolectric.properties: conscryptMode=OFF), which trusts the
 * stand-in's key pair as the JVM is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final AppHost host = new AppHost();
    private StandInServer own;
    private File ownData;

    @Before
    public void serverOnLoopback() throws Exception {
        AppHost.server();
        AlertService.messages.clear();   // the service's message buffer is static: none from earlier tests
        AlertsTest.freshStatics();       // nor the session of an earlier test's login
    }

    @After
    public void stopServiceAndOwnServer() {
        stop(host);
        if (own != null)
            own.stop();
    }

    /** Ends what a test started, so that none of it answers the next test's broadcasts: the service and the screens. */
    static void stop(AppHost host) {
        for (Service service : host.services)
            service.onDestroy();
        if (!host.activities.isEmpty())   // the host has stopped those below it
            new Instrumentation().callActivityOnStop(host.front());
    }

    /** Settings as key, value pairs over the stand-in camera server and user agente. */
    static Properties connection(String... pairs) {
        Properties settings = new Properties();
        settings.setProperty("server_address", "127.0.0.1");
        settings.setProperty("http_port", "8080");
        settings.setProperty("auth_username", "agente");
        settings.setProperty("auth_password", "agente123");
        for (int i = 0; i < pairs.length; i += 2)
            settings.setProperty(pairs[i], pairs[i + 1]);
        return settings;
    }

    static void settings(String... pairs) {
        AppHost.putSettings(connection(pairs));
    }

    static Activity connect(AppHost host, String... pairs) throws Exception {
        settings(pairs);
        Activity main = host.startLauncher();
        switchOn(host);
        return main;
    }

    private Activity connect(String... pairs) throws Exception {
        return connect(host, pairs);
    }

    /** Taps the switch; the host starts the service it asks for. */
    static void switchOn(AppHost host) throws Exception {
        host.click("alertSwitch");
        host.run(Duration.ofMillis(100));
    }

    private void switchOff() throws Exception {
        host.click("alertSwitch");
        host.run(Duration.ofMillis(300));
        host.dialog("positive");
        until(() -> !AlertListActivity.isServiceRunning(RuntimeEnvironment.getApplication()));
    }

    /** Runs the looper until done, for at most 10 s. */
    static void until(AppHost host, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            host.run(Duration.ofMillis(200));
    }

    private void until(BooleanSupplier done) throws Exception {
        until(host, done);
    }

    /** Runs the looper until what is read is what is expected (at most 10 s), then compares them. */
    static void await(AppHost host, String expected, Supplier<String> read) throws Exception {
        until(host, () -> expected.equals(read.get()));
        assertEquals(expected, read.get());
    }

    private void await(String expected, Supplier<String> read) throws Exception {
        await(host, expected, read);
    }

    static String text(Activity main, String idName) {
        return ((TextView) main.findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName()))).getText().toString();
    }

    static String lower(Activity main, int stringId) {
        return main.getString(stringId).toLowerCase();
    }

    /** The central node's text once it has come to what the service's first answer makes it. */
    static void awaitCentral(AppHost host, Activity main, int stringId) throws Exception {
        await(host, lower(main, stringId), () -> text(main, "firstLineText"));
    }

    private void awaitCentral(Activity main, int stringId) throws Exception {
        awaitCentral(host, main, stringId);
    }

    @Test
    public void switchStartsTheServiceThatConnectsAndStopsItAfterAsking() throws Exception {
        Activity main = connect();
        awaitCentral(main, R.string.authenticated);
        assertTrue(AlertListActivity.isServiceRunning(main));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);   // the connection's, on a channel not blocked
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(shadowOf(notifications).getNotification(1337).getChannelId()).getImportance());

        switchOff();
        assertFalse(AlertListActivity.isServiceRunning(main));
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationError() throws Exception {
        // the service tries again after 5 s and gives up at the second refusal
        awaitCentral(connect("auth_password", "wrong"), R.string.auth_error);
    }

    @Test
    public void forbiddenUserShowsTheForbiddenAccessAndTheServiceStops() throws Exception {
        Activity main = connect("auth_username", "sospeso", "auth_password", "sospeso789");
        awaitCentral(main, R.string.forbidden_access);
        assertEquals(main.getString(R.string.forbidden_access_title), ShadowToast.getTextOfLatestToast());
        until(() -> !AlertListActivity.isServiceRunning(main));
        assertFalse(AlertListActivity.isServiceRunning(main));
    }

    @Test
    public void httpsConnectsInTlsAndAServerRefusingTlsShowsTheTlsError() throws Exception {
        Activity main = connect("use_https", "true");
        awaitCentral(main, R.string.authenticated);
        switchOff();

        // TLS asked after the STARTTLS preamble, which the server answers "500 KO"
        settings("use_https", "true", "force_deprecated_connection_system", "true", "http_port", "" + ownServer("tls=false").cameraPort());
        switchOn(host);
        awaitCentral(main, R.string.tls_error);
    }

    @Test
    public void relayConnectsByServerIdAndAnInvalidIdIsRefusedAtTheSwitch() throws Exception {
        Activity main = connect("use_connection_service", "true", "server_id", "1234n", "server_address", "");
        awaitCentral(main, R.string.authenticated);
        switchOff();

        settings("use_connection_service", "true", "server_id", "1234x");
        host.click("alertSwitch");
        host.run(Duration.ofMillis(500));
        assertEquals(main.getString(R.string.constr_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(AlertListActivity.isServiceRunning(main));
    }

    @Test
    public void noInternetAtTheConnectivityCheckStopsTheServiceUnlessTheCheckIsOff() throws Exception {
        AppHost.server().setOnline(false);
        try {
            Activity main = connect();
            await(main.getString(R.string.connectivity_unavailable_text), () -> String.valueOf(ShadowToast.getTextOfLatestToast()));
            until(() -> !AlertListActivity.isServiceRunning(main));
            assertFalse(AlertListActivity.isServiceRunning(main));

            settings("check_internet_available", "false");
            switchOn(host);
            awaitCentral(main, R.string.authenticated);
        } finally {
            AppHost.server().setOnline(true);
        }
    }

    @Test
    public void logStreamShowsLoginsAndTheLastPlateOnTheStatusLine() throws Exception {
        Activity main = connect();
        awaitCentral(main, R.string.authenticated);
        host.click("alertsFragmentContainer");   // the table layout, with the status line
        // another device logs in with a wrong password: the server's log says so
        AlertService.RequestParams params = AlertService.RequestParams.forType("alerts");
        params.host = "127.0.0.1";
        params.port = 8080;
        params.username = "agente";
        params.password = "wrong";
        try (Socket other = AlertService.openConnection(main, params).socket) {
            await(lower(main, R.string.auth_error), () -> text(main, "networkText1"));
        }

        AppHost.server().reading("Varco_Sud", "ZZ111ZZ", 1, null);
        await(main.getString(R.string.last_receipt) + " ZZ111ZZ", () -> text(main, "statusLineText"));
        assertEquals(lower(main, R.string.authenticated), text(main, "networkText1"));
    }

    @Test
    public void vpnNodeFollowsTheServersVpnState() throws Exception {
        ownServer("vpn_result=ok", "vpn_last_query=ok").setKeepAliveMillis(1000);
        Activity main = connect("http_port", "" + own.cameraPort());
        await(lower(main, R.string.authenticated), () -> text(main, "networkText3"));

        // the next check comes a minute later by the wall clock (which AppHost.run doesn't move), or 5 s
        // after the main screen asks for one, as it does at each layout
        serverState("vpn_result=not connected");
        AlertService.requestVpnCheck();
        await(lower(main, R.string.connection_status_unauthenticated), () -> text(main, "networkText3"));
    }

    @Test
    public void vendorMessagesFillTheListAndDeleteHidesOneForGood() throws Exception {
        Activity main = connect();
        awaitCentral(main, R.string.authenticated);
        AppHost.server().reading("Varco_Sud", "ZZ222ZZ", 1, null);   // a log frame: the VPN check and the messages follow
        ListView list = main.findViewById(R.id.alertsList);
        until(() -> position(list, "6f1c2a9e") >= 0);

        list.performItemClick(null, position(list, "6f1c2a9e"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Manutenzione programmata", shadowOf(dialog).getTitle().toString());
        host.dialog("positive");
        host.run(Duration.ofMillis(300));
        assertEquals(-1, position(list, "6f1c2a9e"));
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        assertTrue(database.hasMessageUuid("6f1c2a9e-0d1b-4c55-9a3e-1b2c3d4e5f60"));   // the next loads skip it
    }

    private static int position(ListView list, String keyStart) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AlertService.Message) list.getAdapter().getItem(i)).key.startsWith(keyStart))
                return i;
        return -1;
    }

    @Test
    public void locationOfTheDeviceGoesInTheRequestsLocationHeader() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // no location known at the start: the tracker asks for updates all the same
        ownServer().setKeepAliveMillis(1000);
        Activity main = connect("http_port", "" + own.cameraPort());
        awaitCentral(main, R.string.authenticated);
        gpsFix(45.4701, 9.2012);
        AlertService.requestVpnCheck();   // an HTTP request within seconds
        until(() -> own.lastLocation() != null);
        assertEquals("45.4701,9.2012", own.lastLocation());
    }

    private static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void readingOfAListedPlateArrivesAsAStoredAlert() throws Exception {
        Activity main = connect();
        awaitCentral(main, R.string.authenticated);
        AppHost.server().resetStreams();   // after its first answers: the service connects again
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        for (long end = System.currentTimeMillis() + 10000; plates(database).isEmpty() && System.currentTimeMillis() < end; host.run(Duration.ofMillis(500)))
            AppHost.server().reading("Varco_Nord", "AB123CD", 2, null);   // lost until then
        assertEquals(List.of("AB123CD"), plates(database));
    }

    private static List<String> plates(AlertDatabase database) {
        List<String> plates = new java.util.ArrayList<>();
        try (android.database.Cursor alerts = database.queryAlerts()) {
            for (boolean more = alerts.moveToFirst(); more; more = alerts.moveToNext())
                plates.add(alerts.getString(alerts.getColumnIndexOrThrow("carplate")));
        }
        return plates;
    }

    /** A stand-in camera server of this test's own on a free port, with these lines added to its server.txt. */
    private StandInServer ownServer(String... lines) throws Exception {
        ownData = Files.createTempDirectory("standin").toFile();
        for (File file : new File("stubs/server/data").listFiles())
            Files.copy(file.toPath(), new File(ownData, file.getName()).toPath());
        serverState(lines);
        own = new StandInServer(ownData, 0, 0, 0, 0, 0);
        own.start();
        return own;
    }

    private void serverState(String... lines) throws Exception {
        Files.writeString(new File(ownData, "server.txt").toPath(), "\n" + String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
    }
}
