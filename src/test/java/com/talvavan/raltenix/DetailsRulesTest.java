package com.talvavan.raltenix;

import static com.talvavan.raltenix.DetailsTest.cell;
import static com.talvavan.raltenix.DetailsTest.colour;
import static com.talvavan.raltenix.DetailsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The rules under the details: the info table, the picture paths, the false-alarm report's failure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsRulesTest {
    private final AppHost host = new AppHost();

    /** The main screen with these settings (not connected), then the details of an alert as its list hands them over. */
    private View details(String plate, long time, String info, String... settings) throws Exception {
        AppHost.server();
        ConnectionTest.settings(settings);
        if (host.activities.isEmpty()) host.startLauncher();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDetailActivity.class)
                .putExtra("_id", 1L).putExtra("camera_name", "Tangenziale.Est").putExtra("carplate", plate).putExtra("datetime_val", time)
                .putExtra("file_path", "").putExtra("alert_type", BackgroundTask.encrypt(info))
                .putExtra("SERVER_ADDR", "127.0.0.1").putExtra("SERVER_PORT", 8080).putExtra("AUTH", "");
        Activity details = host.startActivity(intent);
        host.run(Duration.ofMillis(700));
        return details.findViewById(R.id.detailsLayout);
    }

    @Test
    public void infoTableSectionsLabelsAndUnits() throws Exception {
        View card = details("DT504DD", 1, "LIST_TYPE|LAPSEDPOLICYLIST;LIST_TYPE2|LAPSEDREVISION;ALERT_TIME_DIFF|125000;"
                + "POLICY_EXPIRE_DATE|31/01/2024;REVISION_EXPIRE_DATE|---;NOTE|Da#20verificare;DIRECTION|3;"
                + "VISURA.dtt3.patente|SECTION-TITLE;VISURA.dtt3.numeroPatente|MI7654321Y;VISURA.ania.compagnia|Assicurazioni Esempio;"
                + "EXTRA.ID_007PATENTE|RM1234567X;EXTRA.dataNascita|01/01/1980;EXTRA.veicoli|@@@", "ignore_late_alert_time", "1");
        Activity a = host.front();
        assertEquals(a.getString(R.string.lapsedpolicy_lapsedrevision), ((TextView) card.findViewById(R.id.detailsTitle)).getText().toString());
        List<String> texts = texts(card);
        // late by more than the threshold (minutes): a header in seconds; the policy date; "---" and empty values give no row
        assertEquals(a.getString(R.string.alert_siren_time) + " 125s", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(List.of(a.getString(R.string.label_policy_expire_date), "31/01/2024", "Da verificare",
                "Tangenziale/Est", a.getResources().getStringArray(R.array.alert_directions)[2])));
        assertFalse(texts.contains(a.getString(R.string.label_revision_expire_date)));
        // EXTRA labels: without their ID_ prefix, camel case split, capitals kept (and a licence highlighted); "@@@" a label alone
        assertEquals(Color.rgb(100, 100, 255), cell(card, "RM1234567X").getCurrentTextColor());
        assertEquals("RM1234567X", texts.get(texts.indexOf("PATENTE") + 1));
        assertEquals("01/01/1980", texts.get(texts.indexOf("Data Nascita") + 1));
        assertEquals("Compagnia", texts.get(texts.indexOf("Veicoli") + 1));
        // VISURA sections in the order of the lookup types (ania before dtt3), whatever their order in the alert
        assertTrue(texts.indexOf("Compagnia") < texts.indexOf("Patente"));
        assertEquals("MI7654321Y", texts.get(texts.indexOf("Numero Patente") + 1));

        // arguments without a plate: details with nothing in them
        Activity empty = host.startActivity(new Intent(a, AlertDetailActivity.class).putExtra("_id", 2L));
        assertEquals(List.of(), texts(empty.findViewById(R.id.detailsLayout)));
    }

    @Test
    public void snapshotAndContextPictures() throws Exception {
        long time = AppHost.server().reading("Tangenziale.Est", "DT504DD", 2, null);
        // nothing cached: the snapshot comes from /getfile, with the plate inset where PLATE_POS is given
        View card = details("DT504DD", time, "LIST_TYPE|BLACKLIST;NUM_CONTEXT|2;PLATE_POS_L|220;PLATE_POS_T|330;PLATE_POS_R|420;PLATE_POS_B|380");
        assertEquals("white", colour(card, 80, 8));
        assertEquals(View.VISIBLE, card.findViewById(R.id.nextSnapshotButton).getVisibility());
        // next: the first context picture (/getfile.cgi); next again: the server has no second one, so back to the snapshot
        card.findViewById(R.id.nextSnapshotButton).performClick();
        host.run(Duration.ofMillis(700));
        assertEquals("blue", colour(card, 630, 470));
        card.findViewById(R.id.nextSnapshotButton).performClick();
        host.run(Duration.ofMillis(700));
        assertEquals("grey", colour(card, 630, 470));
        assertEquals(View.VISIBLE, card.findViewById(R.id.snapshotLayout).getVisibility());

        // no plate position and no context: the plain snapshot, no paging; the context first when preferred
        card = details("DT504DD", time, "LIST_TYPE|BLACKLIST;NUM_CONTEXT|0");
        assertEquals("grey", colour(card, 80, 8));
        assertEquals(View.GONE, card.findViewById(R.id.nextSnapshotButton).getVisibility());
        card = details("DT504DD", time, "LIST_TYPE|BLACKLIST;NUM_CONTEXT|1", "show_context_priority", "true");
        assertEquals("blue", colour(card, 630, 470));
        // a picture the server doesn't have: no picture area
        card = details("DT504DD", time + 1, "LIST_TYPE|BLACKLIST;NUM_CONTEXT|0");
        assertEquals(View.GONE, card.findViewById(R.id.snapshotLayout).getVisibility());
        assertNull(((ImageView) card.findViewById(R.id.snapshot)).getDrawable());
    }

    /** The stand-in's lookups send no drive_license_pdf, so a stored lookup with a licence PDF is given here. */
    @Test
    public void licencePdfOpensThroughTheFileProvider() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "RSSMRA80A01H501U_driver_license.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes());
        View card = details("RSSMRA80A01H501U", 1, "LIST_TYPE|VISURA_OCR;VISURA_TYPE|dtt3;DRIVER_LICENSE_ATTACHMENT|" + pdf.toURI());
        assertFalse(card.getRootView().findViewById(R.id.attachmentPdfButton).isEnabled());
        card.getRootView().findViewById(R.id.driverLicensePdfButton).performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content://com.talvavan.raltenix.provider/cache/" + pdf.getName(), viewer.getData().toString());
    }

    @Test
    public void falseAlarmRefusedByTheServerShowsTheFailure() throws Exception {
        View card = details("DT504DD", 1, "LIST_TYPE|BLACKLIST", "auth_password", "wrong");
        card.getRootView().findViewById(R.id.fakeAlertButton).performClick();
        host.dialog("positive");
        for (int i = 0; i < 25 && ShadowToast.getTextOfLatestToast() == null; i++) host.run(Duration.ofMillis(200));
        assertEquals("Fallito", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.server().fakeAlerts().stream().anyMatch(r -> "DT504DD".equals(r.get("CARPLATE"))));
    }
}
