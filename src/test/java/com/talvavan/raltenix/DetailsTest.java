/*
 * Drives an alert's details end to end under Robolectric: each test starts the launcher through
 * AppHost, connects, has the server report a reading of a plate, waits for its row in the list and
 * taps it, then checks the details activity or the side pane. The static helpers cells, texts,
 * cell and colour read the details table and the shown bitmap; DetailsRulesTest imports them, so
 * changing them changes both test classes. Waiting is done by running the host's clock in steps,
 * never by failing on a timeout, so each await is followed by an assertion that reports the real
 * failure. main is set only by tapAlertOf, which must run before tap or any AlertDatabase built
 * here.
 */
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** An alert's details and the actions of their floating menu, from a tap in the list, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
    /**
     * A fresh host per test, since JUnit builds a new instance of the class for every test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Null until tapAlertOf runs; tap and the database checks read it.
     */
    private Activity main;

    @org.junit.Before
    public void freshProcess() throws Exception {
        // Runs before every test so each one starts from the state freshStatics sets, whatever
        // order the tests run in.
        AlertsTest.freshStatics();
    }

    /** Connects with the switch of the pane in front, has the camera read the plate, then taps its alert in the list. */
    private Activity tapAlertOf(String camera, String plate) throws Exception {
        AppHost.server();
        // Settings are written before the launcher starts, so the launcher sees them from its
        // first read.
        ConnectionTest.settings("auto_open", "false");
        main = host.startLauncher();
        // The landscape and portrait layouts have different switches; whichever exists in the
        // screen in front is clicked.
        host.click(main.findViewById(R.id.relax_switch) != null ? "relax_switch" : "alertSwitch");
        String connected = main.getString(R.string.authenticated).toLowerCase();
        // Connected means the first line shows the lower-cased authenticated string; after 8 s of
        // wall-clock time the wait simply stops.
        await(() -> connected.equals(((TextView) main.findViewById(R.id.firstLineText)).getText().toString()), 8000);
        // The reading is requested only once connected, so its alert reaches the list through the
        // open connection.
        AppHost.server().reading(camera, plate, 2, null);
        ListView list = main.findViewById(R.id.alerts_list);
        await(() -> list.getCount() > 0, 5000);
        return tap(0);
    }

    private Activity tap(int position) throws Exception {
        ListView list = main.findViewById(R.id.alerts_list);
        // No row view is passed: the list's click listener gets the position and the adapter's id,
        // and 800 ms of host time lets the details activity start or the side pane swap in.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        host.run(Duration.ofMillis(800));
        // In portrait this is the details activity; in landscape the details sit in a fragment and
        // main stays in front.
        return host.front();
    }

    private void await(BooleanSupplier done, long millis) throws Exception {
        // The condition is checked before each step of 200 ms of host time, and the bound is
        // wall-clock time, so a slow machine gets fewer steps and a timeout returns without
        // failing.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            host.run(Duration.ofMillis(200));
    }

    /** The texts of the details table, one a cell. */
    static List<TextView> cells(View details) {
        List<TextView> cells = new ArrayList<>();
        TableLayout table = details.findViewById(R.id.tableLayout);
        // Every table child is cast to TableRow and every row child to TextView; cells come row by
        // row, left to right, so a label is directly followed by its value, which is why tests
        // read indexOf(label) + 1.
        for (int i = 0; i < table.getChildCount(); i++)
            for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
                cells.add((TextView) ((TableRow) table.getChildAt(i)).getChildAt(j));
        return cells;
    }

    static List<String> texts(View details) {
        List<String> texts = new ArrayList<>();
        for (TextView cell : cells(details)) texts.add(cell.getText().toString());
        return texts;
    }

    static TextView cell(View details, String text) {
        // The first cell with that text wins; a missing text gives index -1 and get throws.
        return cells(details).get(texts(details).indexOf(text));
    }

    /** The alert's details as stored, in clear. */
    private static String info(Cursor alert) {
        // Stored details are encrypted, so they are decrypted to search for plain rows such as
        // EXTRA.Stato|RICERCATO.
        return BackgroundTask.decrypt(alert.getString(alert.getColumnIndexOrThrow("alert_type")));
    }

    /** The picture shown at (x, y): the snapshot is grey, the context picture blue, the plate white. */
    static String colour(View details, int x, int y) {
        // Coordinates are bitmap pixels; with no picture loaded the drawable cast fails.
        int c = ((BitmapDrawable) ((ImageView) details.findViewById(R.id.snapshot)).getDrawable()).getBitmap().getPixel(x, y);
        // White needs red and blue both above 200, blue needs blue over red by more than 50,
        // anything else is grey: (230,230,230) is white, (40,40,200) blue, (128,128,128) grey.
        return Color.red(c) > 200 && Color.blue(c) > 200 ? "white" : Color.blue(c) > Color.red(c) + 50 ? "blue" : "grey";
    }

    @Test
    public void tappedAlertShowsItsDetailsPicturesAndFullscreen() throws Exception {
        Activity details = tapAlertOf("Varco_Nord", "DT501AA");
        assertTrue(details instanceof AlertDetailActivity);
        View card = details.findViewById(R.id.detailsLayout);
        assertEquals("DT501AA", details.getTitle());
        assertEquals(details.getString(R.string.stolenlist), ((TextView) card.findViewById(R.id.detailsTitle)).getText().toString());
        assertTrue(texts(card).toString(), texts(card).containsAll(List.of("AUTOVETTURA", "Varco Nord", "In avvicinamento", "Conducente", "ROMA")));
        // Section titles are told apart by the background colour of their cell.
        assertEquals(ContextCompat.getColor(details, R.color.colorSectionTitle), ((ColorDrawable) cell(card, "Conducente").getBackground()).getColor());
        assertEquals(Color.rgb(100, 100, 255), cell(card, "RSSMRA80A01H501U").getCurrentTextColor());
        assertEquals(Color.rgb(100, 100, 255), cell(card, "RM1234567X").getCurrentTextColor());
        // The highlight colour marks the fiscal code and licence cells only, not ordinary values.
        assertFalse(cell(card, "ROMA").getCurrentTextColor() == Color.rgb(100, 100, 255));
        // an update from the server while the details are open is stored with the alert
        AppHost.server().update("DT501AA", Map.of("Stato", "RICERCATO"));
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        // Because await never fails, the assertion after it carries the check.
        await(() -> info(database.queryAlerts()).contains("EXTRA.Stato|RICERCATO"), 3000);
        assertTrue(info(database.queryAlerts()).contains("EXTRA.Stato|RICERCATO"));

        // the snapshot with the plate enlarged in its corner, the context picture after it and back
        await(() -> ((ImageView) card.findViewById(R.id.snapshot)).getDrawable() != null, 3000);
        // (80, 8) falls in the top-left corner where the enlarged plate is drawn; (630, 470) is
        // near the bottom-right of the 640×480 picture, outside the inset.
        assertEquals("white", colour(card, 80, 8));
        assertEquals("grey", colour(card, 630, 470));
        card.findViewById(R.id.nextSnapshotButton).performClick();
        await(() -> colour(card, 630, 470).equals("blue"), 3000);
        assertEquals("blue", colour(card, 630, 470));
        card.findViewById(R.id.prevSnapshotButton).performClick();
        await(() -> colour(card, 630, 470).equals("grey"), 3000);
        assertEquals("grey", colour(card, 630, 470));

        // fullscreen: the whole picture fits the screen; a double tap zooms in twice
        card.findViewById(R.id.maxSnapshotButton).performClick();
        host.run(Duration.ofMillis(500));
        assertTrue(host.front() instanceof FullscreenImageActivity);
        ZoomableImageView image = host.front().findViewById(R.id.imageView);
        int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(630, 470);
        // Not blue by colour's rule: fullscreen shows the snapshot paged back to.
        assertTrue(Color.blue(shown) < Color.red(shown) + 50);   // the snapshot paged back to, not the context picture
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        // matrix[0] is the horizontal scale; fitting takes the smaller ratio, so a 1280×720 view
        // gives min(2, 1.5) = 1.5.
        assertEquals(Math.min(image.getWidth() / 640f, image.getHeight() / 480f), matrix[0], 0.001);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each held 50 ms, at the same point, make a double tap.
        for (long at : new long[]{0, 150}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, 100, 200, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        }
        image.getImageMatrix().getValues(matrix);
        // After the double tap the scale is twice the fitted one, 3.0 in the 1280×720 example.
        assertEquals(2 * Math.min(image.getWidth() / 640f, image.getHeight() / 480f), matrix[0], 0.001);

        details.findViewById(R.id.closeDetailsButton).performClick();
        // finish() runs within the click, so no host time is needed before checking.
        assertTrue(details.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void sidePaneShowsTheTappedAlertUntilItIsTappedAgain() throws Exception {
        // The land qualifier gives the layout whose list shares the screen with the details
        // fragment.
        tapAlertOf("Varco_Nord", "DT503CC");
        FragmentActivity screen = (FragmentActivity) main;
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof AlertDetailsFragment);
        assertTrue(texts(main.findViewById(R.id.listFragment)).containsAll(List.of("Telecamera", "Varco Nord")));
        // Tapping the same row again closes the side pane.
        tap(0);
        assertFalse(screen.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof AlertDetailsFragment);
    }

    @Test
    public void floatingMenuReportsAFalseAlarmShowsTheMapAndRecords() throws Exception {
        Activity details = tapAlertOf("Varco_Sud", "DT502BB");
        details.findViewById(R.id.fakeAlertButton).performClick();
        host.dialog("positive");
        await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Segnalazione inviata", ShadowToast.getTextOfLatestToast());
        // The report carries the plate and the list type the alert came from.
        assertTrue(AppHost.server().fakeAlerts().stream().anyMatch(r -> r.get("CARPLATE").equals("DT502BB") && r.get("TYPE").equals("STOLENLIST")));

        details.findViewById(R.id.openMapButton).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query labels the camera's point with the camera name and plate on two lines.
        assertEquals("geo:45.4510,9.1880?q=45.4510,9.1880(Varco_Sud\nDT502BB)", map.getData().toString());

        // close and record: the details close and the main screen asks before deleting the alert
        details.findViewById(R.id.recordAlertButton).performClick();
        assertTrue(details.isFinishing());
        // The deletion question is asked by the main screen after the details close.
        host.dialog("positive");
        host.run(Duration.ofMillis(300));
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        assertEquals(0, database.queryAlerts().getCount());
    }

    @Test
    public void extraInfoAddsItsLookupAndACodeRowLooksUpItsLicenceWithPdf() throws Exception {
        Activity details = tapAlertOf("Varco_Sud", "KL567MN");
        View card = details.findViewById(R.id.detailsLayout);
        details.findViewById(R.id.infoExtraButton).performClick();
        // From the extra-info button the dialog opens with the plate and DTT2 not preselected.
        confirmLookup("KL567MN", "DTT2", false);
        await(() -> texts(card).contains("VOLKSWAGEN"), 5000);
        assertTrue(texts(card).toString(), texts(card).containsAll(List.of("VRDNNA85C45H501D", "KL567MN", "VOLKSWAGEN", "GOLF")));

        // a long press on the fiscal code: its DTT3 lookup, stored as an alert with the licence's PDF
        ((View) cell(card, "VRDNNA85C45H501D").getParent()).performLongClick();
        confirmLookup("VRDNNA85C45H501D", "DTT3", true);
        AlertDatabase database = new AlertDatabase(main);
        database.open();
        // Two alerts: the tapped one and the stored DTT3 lookup.
        await(() -> database.queryAlerts().getCount() == 2, 5000);
        // back to the list, its result delivered by the host: the list reloads with the lookup on top
        host.perform("back");
        ListView list = main.findViewById(R.id.alerts_list);
        await(() -> list.getCount() == 2, 3000);
        Activity licence = tap(0);
        assertTrue(texts(licence.findViewById(R.id.detailsLayout)).containsAll(List.of("MI7654321Y", "SCADUTA")));
        assertTrue(licence.findViewById(R.id.attachmentPdfButton).isEnabled());
        licence.findViewById(R.id.attachmentPdfButton).performClick();
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF file names begin with the looked-up code and the type, then vary.
        assertTrue(pdf.getData().toString(), pdf.getData().toString().matches("content://com.talvavan.raltenix.provider/.*/VRDNNA85C45H501D_dtt3_.*\\.pdf"));
        licence.findViewById(R.id.driverLicensePdfButton).performClick();
        pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(pdf.getData().toString(), pdf.getData().toString().matches("content://com.talvavan.raltenix.provider/.*/VRDNNA85C45H501D_driver_license_.*\\.pdf"));

        // the stored alert holds the extra info merged in
        Cursor alerts = database.queryAlerts();
        // queryAlerts lists newest first, so the last row is the tapped alert holding the DTT2
        // answer.
        alerts.moveToLast();
        assertTrue(info(alerts).contains("VISURA.dtt2.Marca|VOLKSWAGEN"));
    }

    /** The lookup dialog in front: checks its plate (and its type, if preselected), picks the type and confirms. */
    private void confirmLookup(String plate, String type, boolean preselected) throws Exception {
        // Host time for the dialog to be shown before it is read.
        host.run(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(plate, ((TextView) dialog.findViewById(R.id.carPlate)).getText().toString());
        Spinner types = dialog.findViewById(R.id.visuraTypeSpinner);
        // Preselection is checked before the loop below changes the choice.
        assertEquals(preselected, type.equals(types.getSelectedItem()));
        // If the type is not offered, the selection is left as it was and the lookup goes ahead
        // with it.
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i).toString().equals(type)) types.setSelection(i);
        // Lets the spinner's selection callback run before confirming.
        host.run(Duration.ofMillis(200));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
