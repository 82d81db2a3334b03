/*
 * Drives the camera screen, reached from the main screen after settings are stored, the camera and
 * location permissions are granted, a GPS fix is simulated and the service is switched on.
 * picture() writes a JPEG and puts its path in a system property that the camera shadow reads, and
 * app.camera.parameters sets the sizes that camera offers. Both properties are JVM-wide, so the
 * camera parameters are cleared before each test. The tests check the picture size chosen, the
 * saved photo and crop with their GPS tags, the ocr_count in the status table, the results screen
 * with its lookup, and the shape of the green overlay box.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import shadows.CameraStandIn;

/** The camera screen (camera stand-in: stubs/shadows), its results screen and the stand-in's /ocr. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * Each test gets its own host, which starts the screens and services the test reaches.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The loopback server is brought up and the statics of earlier tests are reset before any
     * screen connects.
     */
    @Before
    public void serverOnLoopback() throws Exception {
        AppHost.server();
        AlertsTest.freshStatics();
        System.clearProperty("app.camera.parameters");
    }

    /** A picture for the camera stand-in: white, the plate in a big plain font in the middle; or, with no plate, blue with a red box of the given size in the middle. */
    static void picture(String plate, int width, int height, int boxWidth, int boxHeight) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(plate != null ? java.awt.Color.WHITE : java.awt.Color.BLUE);
        g.fillRect(0, 0, width, height);
        g.setColor(plate != null ? java.awt.Color.BLACK : java.awt.Color.RED);
        if (plate != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
            // Centres the text horizontally. The baseline sits 28 px below the middle, which
            // lowers the 80-point text to about the centre.
            g.drawString(plate, (width - g.getFontMetrics().stringWidth(plate)) / 2, height / 2 + 28);
        } else {
            // With 1000x600 and a 375x150 box, the box spans x 312 to 687 and y 225 to 375, which
            // is 0.375 of the width and 0.25 of the height. cropIsTheGreenBox checks for those
            // shares.
            g.fillRect((width - boxWidth) / 2, (height - boxHeight) / 2, boxWidth, boxHeight);
        }
        g.dispose();
        File file = File.createTempFile("camera", ".jpg");
        file.deleteOnExit();
        // JPEG is lossy, so colours near the box edges shift. The crop check therefore uses
        // thresholds on red and blue rather than exact colours.
        ImageIO.write(img, "jpg", file);
        // The next capture returns this file.
        System.setProperty("app.camera.jpeg", file.getPath());
    }

    /** From the main screen (service on, so the app has a location) to the camera screen. */
    CameraCaptureActivity openCamera(String... settings) throws Exception {
        // Starts from the shared connection settings plus the given key, value pairs.
        // register_ocr_service only defaults to true, so a caller can still pass its own value.
        Properties stored = ConnectionTest.connection(settings);
        stored.putIfAbsent("register_ocr_service", "true");
        AppHost.putSettings(stored);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Simulated fixes come through the GPS provider, which must be enabled for them to be
        // delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        here.setTime(System.currentTimeMillis());
        // the service's tracker starts from the last known location, then keeps the updates
        shadowOf(locations).simulateLocation(here);
        host.startLauncher();
        host.click("alertSwitch");
        host.run(Duration.ofSeconds(2));
        // Sent again after the switch, so the running service gets a fix with a current time.
        shadowOf(locations).simulateLocation(here);
        // The QR menu item opens the camera screen. If after a second another screen is in front,
        // the cast below throws ClassCastException.
        host.menu("action_qr");
        host.run(Duration.ofSeconds(1));
        return (CameraCaptureActivity) host.front();
    }

    /**
     * Reads the counter straight from the app's alertsdb. longForQuery takes the first column of
     * the first row and throws if status has no row.
     */
    long ocrCount() {
        SQLiteDatabase db = app.openOrCreateDatabase("alertsdb", 0, null);
        return DatabaseUtils.longForQuery(db, "SELECT ocr_count FROM status", null);
    }

    @Test
    public void captureSavesPhotoAndCropWithGpsAndOpensResults() throws Exception {
        picture("AB123CD", 1280, 960, 0, 0);
        // picture sizes listed from the smallest, no continuous focus: the smallest of 1280x960 or more is applied
        System.setProperty("app.camera.parameters", "picture-size-values=640x480,1600x1200,2592x1944");
        CameraCaptureActivity camera = openCamera("default_visura_type", "dtt1");
        // 640x480 is smaller than 1280x960 and 2592x1944 is larger than 1600x1200, so 1600x1200
        // must be the size set on the camera.
        assertEquals("1600x1200", CameraStandIn.applied().get("picture-size"));
        Spinner types = camera.findViewById(R.id.visura_spinner);
        // The type spinner opens on the stored default_visura_type.
        assertEquals("dtt1", camera.typeCodeList.get(types.getSelectedItemPosition()));
        assertNotNull(camera.overlayView);
        types.setSelection(camera.typeCodeList.indexOf("dtt4"));
        host.run(Duration.ofMillis(300));
        // dtt4 is the type that shows the plate selector.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.plate_selector).getVisibility());
        ((Spinner) camera.findViewById(R.id.plate_spinner)).setSelection(1);   // Telaio (VIN)
        // Taken before the capture so that the check afterwards is by difference, whatever earlier
        // tests left in the database.
        long counted = ocrCount();

        host.click("button_capture");
        host.run(Duration.ofSeconds(1));
        // The type picked last becomes the new stored default.
        assertEquals("dtt4", PreferenceManager.getDefaultSharedPreferences(app).getString("default_visura_type", ""));
        assertEquals(counted + 1, ocrCount());
        Activity results = host.front();
        assertTrue(results instanceof OCRResultsActivity);
        String photo = results.getIntent().getStringExtra("photo_path"), crop = results.getIntent().getStringExtra("ocr_path");
        assertEquals(1280, BitmapFactory.decodeFile(photo).getWidth());
        // The photo keeps the full 1280 width. The crop is 1280 × 0.375 = 480 wide, the same share
        // as 375 of 1000 in cropIsTheGreenBox.
        assertEquals(480, BitmapFactory.decodeFile(crop).getWidth());
        float[] latLong = new float[2];
        // getLatLong fills latitude, then longitude. The crop's latitude and the photo's longitude
        // are checked, so both files must carry the simulated fix.
        assertTrue(new ExifInterface(crop).getLatLong(latLong));
        assertEquals(45.4642, latLong[0], 0.001);
        assertTrue(new ExifInterface(photo).getLatLong(latLong));
        assertEquals(9.19, latLong[1], 0.001);
        // the plate read is looked up with the plate type picked on the camera screen
        host.run(Duration.ofSeconds(5));
        List<String> lookups = AppHost.server().lookups();
        // The last lookup the server saw must carry VIN as its input type, from the second entry
        // of the plate spinner.
        assertTrue(lookups.get(lookups.size() - 1).contains("&EUCARIS_INPUT_TYPE=VIN&"));
    }

    @Test
    public void resultsShowThePicturesAndThePlateReadAndStartItsLookup() throws Exception {
        picture("GH234JK", 1280, 960, 0, 0);
        openCamera("default_visura_type", "ania");
        host.click("button_capture");
        // Six seconds leaves time for the lookup to answer, not just for the screen to open.
        host.run(Duration.ofSeconds(6));
        OCRResultsActivity results = (OCRResultsActivity) host.front();
        // the screen's column: crop, plate, lookup answer, photo
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The crop is child 0 and the full photo is child 3, with the widths of the first test.
        assertEquals(480, ((BitmapDrawable) ((ImageView) column.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertEquals(1280, ((BitmapDrawable) ((ImageView) column.getChildAt(3)).getDrawable()).getBitmap().getWidth());
        assertEquals("GH234JK", ((TextView) column.getChildAt(1)).getText().toString());
        // the lookup of that plate has run (its progress dialog carries the plate) and answered
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("GH234JK", ((TextView) progress.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(progress.isShowing());
        // ANIA's answer for it (stubs/server/data/lookups.txt)
        assertTrue(((TextView) column.getChildAt(2)).getText().toString().contains("Assicurazioni Esempio"));

        // a local-list answer shows the text of the list's match
        host.back();
        // Back from the results lands on the camera screen, still in the stack, for a second
        // capture with another type.
        CameraCaptureActivity camera = (CameraCaptureActivity) host.front();
        ((Spinner) camera.findViewById(R.id.visura_spinner)).setSelection(camera.typeCodeList.indexOf("local_list"));
        host.click("button_capture");
        host.run(Duration.ofSeconds(6));
        // The same path as before, down to child 2 of the column, the lookup answer.
        TextView answer = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) host.front().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        assertEquals("Contrassegno n. 1234\n\nLista: Sosta disabili", answer.getText().toString());
    }

    /** The crop is the green box of the preview: the same share of the picture, cut in the middle. */
    @Test
    public void cropIsTheGreenBox() throws Exception {
        // No plate: a blue 1000x600 picture with a red 375x150 box in the middle.
        picture(null, 1000, 600, 375, 150);
        CameraCaptureActivity camera = openCamera();
        // the user leaves and comes back: one preview and one overlay again
        new Instrumentation().callActivityOnPause(camera);
        new Instrumentation().callActivityOnResume(camera);
        host.run(Duration.ofMillis(300));
        // A resume that added a preview or overlay without removing the old ones would raise this
        // count above 2.
        assertEquals(2, camera.previewContainer.getChildCount());
        OverlayView overlay = camera.overlayView;
        // The overlay is drawn into a bitmap of its own size, then scanned for pure green pixels.
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        // The minimums start at the far edge and the maximums at 0, so the first green pixel sets
        // all four. With no green at all, right minus left is negative and the checks fail.
        int left = screen.getWidth(), right = 0, top = screen.getHeight(), bottom = 0;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == Color.GREEN) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // The box must be 0.375 of the width and 0.25 of the height, the red box's shares of the
        // picture, and centred horizontally.
        assertEquals(0.375, (right - left) / (double) screen.getWidth(), 0.02);
        assertEquals(0.25, (bottom - top) / (double) screen.getHeight(), 0.02);
        assertEquals(0.5, (left + right) / 2.0 / screen.getWidth(), 0.01);

        host.click("button_capture");
        host.run(Duration.ofSeconds(1));
        Bitmap crop = BitmapFactory.decodeFile(host.front().getIntent().getStringExtra("ocr_path"));
        // The crop is exactly the red box: 375x150 out of 1000x600.
        assertEquals(375, crop.getWidth());
        assertEquals(150, crop.getHeight());
        // The four points lie 3 px inside each corner: 375 - 1 - 3 = 371 and 150 - 1 - 3 = 146.
        // All must be red, so no blue from around the box is in the crop.
        for (int[] at : new int[][]{{3, 3}, {371, 3}, {3, 146}, {371, 146}})
            assertTrue(Color.red(crop.getPixel(at[0], at[1])) > 200 && Color.blue(crop.getPixel(at[0], at[1])) < 60);
    }
}
