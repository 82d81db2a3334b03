package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Properties;

/** The main screen's switch against the stand-in server on this machine (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final AppHost host = new AppHost();

    @Before
    public void serverOnLoopback() throws Exception {
        AppHost.server();
    }

    private Activity connect(String user, String password) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("server_address", "127.0.0.1");
        settings.setProperty("http_port", "8080");
        settings.setProperty("auth_username", user);
        settings.setProperty("auth_password", password);
        AppHost.putSettings(settings);
        Activity main = host.startLauncher();
        host.click("alertSwitch");
        host.run(Duration.ofSeconds(5));
        return main;
    }

    private String centralStatus(Activity main) {
        return ((TextView) main.findViewById(R.id.firstLineText)).getText().toString();
    }

    @Test
    public void switchStartsTheServiceThatConnectsAndStopsItAfterAsking() throws Exception {
        Activity main = connect("agente", "agente123");
        assertTrue(AlertListActivity.isServiceRunning(main));
        assertEquals(main.getString(R.string.authenticated).toLowerCase(), centralStatus(main));

        host.click("alertSwitch");
        host.run(Duration.ofMillis(500));
        host.dialog("positive");
        host.run(Duration.ofSeconds(2));
        assertFalse(AlertListActivity.isServiceRunning(main));
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationError() throws Exception {
        Activity main = connect("agente", "wrong");
        // the service tries again after 5 s and gives up at the second refusal
        host.run(Duration.ofSeconds(7));
        assertEquals(main.getString(R.string.auth_error).toLowerCase(), centralStatus(main));
    }

    @Test
    public void readingOfAListedPlateArrivesAsAStoredAlert() throws Exception {
        Activity main = connect("agente", "agente123");
        AppHost.server().reading("Varco_Nord", "AB123CD", 2, null);
        host.run(Duration.ofSeconds(3));
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        Cursor alerts = database.queryAlerts();
        assertEquals(1, alerts.getCount());
        assertEquals("AB123CD", alerts.getString(alerts.getColumnIndexOrThrow("carplate")));
        alerts.close();
    }
}
