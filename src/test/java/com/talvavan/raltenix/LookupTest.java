package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The lookup dialog (menu action_visus) against the stand-in server's websocket /ws (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    private final AppHost host = new AppHost();
    private final List<Intent> started = new ArrayList<>();
    private Activity main;

    /** The app at the stand-in server with these settings (ConnectionTest.connection's and pairs). */
    private void start(String... pairs) throws Exception {
        AppHost.server();
        AlertsTest.freshStatics();
        ConnectionTest.settings(pairs);
        main = host.startLauncher();
        host.run(Duration.ofSeconds(1));   // the service flags of /uptime.cgi
    }

    /** Opens the dialog, picks the type, the other spinners' items (id name → item) and the plate, and confirms. */
    private AlertDialog lookup(String type, String plate, String... items) throws Exception {
        host.menu("action_visus");
        await(() -> false, 200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        select(dialog, "visuraTypeSpinner", type);
        await(() -> false, 200);
        for (int i = 0; i + 1 < items.length; i += 2) select(dialog, items[i], items[i + 1]);
        ((EditText) dialog.findViewById(R.id.carPlate)).setText(plate);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void select(AlertDialog dialog, String idName, String item) {
        Spinner spinner = dialog.findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName()));
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    /** Runs the main looper until done (at most millis), taking the activities that the app starts. */
    private void await(BooleanSupplier done, long millis) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) started.add(intent);
        }
    }

    /** The stored alerts' plates and their details in clear, newest first. */
    private List<String[]> alerts() {
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        List<String[]> alerts = new ArrayList<>();
        Cursor c = database.queryAlerts();
        for (boolean more = c.getCount() > 0; more; more = c.moveToNext())
            alerts.add(new String[]{c.getString(c.getColumnIndexOrThrow("carplate")), BackgroundTask.decrypt(c.getString(c.getColumnIndexOrThrow("alert_type")))});
        c.close();
        return alerts;
    }

    /** A plate by DTT2: the answer labelled from fields.js, its PDF saved and opened, the answer stored as an alert and shown selected. */
    @Test
    public void plateLookupIsLabelledStoredWithItsPdfAndSelected() throws Exception {
        start("auto_open_pdf", "true");
        lookup("DTT2", "GH234JK");
        await(() -> started.size() == 2, 10000);

        String[] alert = alerts().get(0);
        assertEquals("GH234JK", alert[0]);
        for (String row : new String[]{"LIST_TYPE|VISURA_OCR", "VISURA_TYPE|dtt2", "EXTRA.Veicolo|SECTION-TITLE", "EXTRA.Marca|FIAT",
                "EXTRA.Data immatricolazione|12/03/2018", "EXTRA.Codice Fiscale|RSSMRA80A01H501U"})
            assertTrue(alert[1], alert[1].contains(row));
        String attachment = alert[1].replaceAll(".*;ATTACHMENT\\|([^;]*).*", "$1");
        assertTrue(new String(Files.readAllBytes(new File(URI.create(attachment)).toPath())).startsWith("%PDF-1.4"));

        // the PDF viewer, then the details of the stored alert, selected
        assertEquals(2, started.size());
        Intent viewer = started.get(started.get(0).getComponent() == null ? 0 : 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith(new File(URI.create(attachment)).getName()));
        Intent details = started.get(started.indexOf(viewer) ^ 1);
        assertEquals(AlertDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("GH234JK", details.getStringExtra("carplate"));
        Activity shown = host.startActivity(details);
        assertTrue(AlertsTest.texts(shown.getWindow().getDecorView()).contains("FIAT"));
    }

    /** An empty plate gets the server's error answer, which the app stores and shows as the lookup's answer. */
    @Test
    public void errorAnswerIsStoredAsTheAnswer() throws Exception {
        start();
        lookup("ANIA", "");
        await(() -> !alerts().isEmpty(), 10000);
        assertTrue(alerts().get(0)[1], alerts().get(0)[1].contains("EXTRA.ErroreRichiesta|Targa o codice non indicato"));
    }

    /** A wrong password: /get_token and then the upgrade are refused (401), shown as an authentication error. */
    @Test
    public void refusedLoginIsShownAsAnAuthenticationError() throws Exception {
        start("auth_password", "wrong");
        lookup("ANIA", "GH234JK");
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0, 10000);
        assertEquals("Errore connessione al server:\nautenticazione fallita.\nControllare Username e password di connessione\nal servizio.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(alerts().isEmpty());
    }

    /** The alternate server gets its own credentials (Basic), not a token of the main server, which refuses the login here. */
    @Test
    public void alternateServerTakesItsOwnCredentials() throws Exception {
        start("auth_password", "wrong", "use_alternate_visura_server", "true", "alt_visura_server_address", "127.0.0.1",
                "alt_visura_http_port", "8080", "alt_visura_auth_username", "vigile", "alt_visura_auth_password", "vigile456");
        lookup("ANIA", "GH234JK");
        await(() -> !alerts().isEmpty(), 10000);
        assertEquals("GH234JK", alerts().get(0)[0]);
        assertFalse(alerts().get(0)[1].contains("ErroreRichiesta"));
    }

    /** Each type the server offers builds its request line; SCNTT, which server.txt turns off, is not offered. */
    @Test
    public void eachTypeBuildsItsRequestLine() throws Exception {
        start();
        String[][] cases = {
                {"ANIA", "GH234JK", "TASK=CHECK_ANIA&CARPLATE=GH234JK&USE_CACHE=FALSE"},
                {"MININTERNO", "KL567MN", "TASK=CHECK_MININTERNO&CARPLATE=KL567MN&USE_CACHE=FALSE"},
                {"DTT0", "AB12345", "TASK=CHECK_DTT&CARPLATE=AB|12345&REQUEST_TYPE=0&USE_CACHE=FALSE", "vehicleType", "MOTORBIKE"},
                {"DTT1", "GH234JK", "TASK=CHECK_DTT&CARPLATE=GH234JK&REQUEST_TYPE=1&USE_CACHE=FALSE"},
                {"DTT2", "RSSMRA80A01H501U", "TASK=CHECK_DTT&CARPLATE=RSSMRA80A01H501U&REQUEST_TYPE=2&USE_CACHE=FALSE&NEEDPDF=TRUE&INPUT_TYPE=FISCALCODE",
                        "plateType", "Codice fiscale"},
                {"DTT3", "RSSMRA80A01H501U", "TASK=CHECK_DTT&CARPLATE=RSSMRA80A01H501U&REQUEST_TYPE=3&USE_CACHE=FALSE&NEEDPDF=TRUE"},
                {"DTT4", "WDB2030461A123456", "TASK=CHECK_DTT&CARPLATE=WDB2030461A123456&REQUEST_TYPE=4&USE_CACHE=FALSE&NEEDPDF=TRUE&EUCARIS_INPUT_TYPE=VIN&OVERRIDE_COUNTRY=DE",
                        "plateType", "Telaio (VIN)", "visuraEucarisCountry", "DE"},
                {"DTT5", "12AB34567", "TASK=CHECK_DTT&CARPLATE=12AB34567&REQUEST_TYPE=5&USE_CACHE=FALSE&NEEDPDF=TRUE&OVERRIDE_COUNTRY=FR",
                        "visuraEucarisCountry", "FR"},
                {"LOCAL_LIST", "GH234JK", "TASK=CHECK_LOCAL_LIST&CARPLATE=GH234JK&USE_CACHE=FALSE"},
        };
        List<String> requests = AppHost.server().lookups();
        AlertDialog dialog = null;
        for (String[] c : cases) {
            int before = alerts().size();
            dialog = lookup(c[0], c[1], java.util.Arrays.copyOfRange(c, 3, c.length));
            await(() -> alerts().size() > before, 10000);
            assertEquals(c[0], before + 1, alerts().size());
            assertEquals(c[2], requests.get(requests.size() - 1));
            assertFalse(c[0], alerts().get(0)[1].contains("ErroreRichiesta"));
        }
        Spinner types = dialog.findViewById(R.id.visuraTypeSpinner);
        for (int i = 0; i < types.getCount(); i++)
            assertFalse(types.getItemAtPosition(i).equals("SCNTT"));
    }
}
