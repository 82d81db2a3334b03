/*
 * Drives the whole app through AppHost, which starts the launcher screen, clicks, runs the main
 * looper for given spans of time and exposes the activity stack, while AppHost.server() sends
 * plate readings and updates. The helpers here are shared with AlertRulesTest. connect writes
 * settings, turns the service on and waits for the authenticated status; after that, tests send
 * readings and use waitFor to poll until an effect shows. stored, newestInfo and storeAlert go
 * straight to the alerts database. freshStatics clears the static state left by the previous test,
 * and the service is stopped after each test.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvavan.raltenix.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.AlertFilterFragment;

/** The alerts' jobs through the app, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * changeSettings sends this action after writing new settings, so the running service picks
     * them up as it does after the settings screen.
     */
    static final String CONFIG_CHANGED = "com.talvavan.raltenix.AlertService.SERVICE_CONFIG_CHANGED";
    final AppHost host = new AppHost();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The last status carried by a SERVICE_STATUS_NOTIFY broadcast, held as a string resource id;
     * it is -1 when a broadcast had no status extra.
     */
    int serviceStatus;

    @Before
    public void freshProcess() throws Exception {
        // The returned server is not kept; tests fetch it each time through AppHost.server().
        AppHost.server();
        freshStatics();
    }

    /** Robolectric gives each test a new app, but the app's own statics live on: resets those a new process starts without. */
    static void freshStatics() throws Exception {
        AlertService.stop();
        setStatic(UserSession.class, "instance", null);
        setStatic(AlertDetailsFragment.class, "activeCount", 0);
        // With the singleton set to null, the next getInstance builds a new manager, so receivers
        // that earlier tests registered no longer get broadcasts.
        setStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);   // no earlier test's receivers
        // Clearing this static map makes the next enqueued work get a new enqueuer in this test's
        // app.
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");   // nor its JobScheduler
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void stopService() {
        AlertService.stop();
    }

    /**
     * Static fields only, so the target object is null. A wrong name throws NoSuchFieldException
     * and fails the test.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app with these settings and its switch, and waits until the alerts stream is live. */
    AlertListActivity connect(String... keyValues) throws Exception {
        ConnectionTest.settings(keyValues);
        // Registered before the launcher starts, so the first status broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                serviceStatus = intent.getIntExtra("status", -1);
            }
        }, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_STATUS_NOTIFY"));
        AlertListActivity main = (AlertListActivity) host.startLauncher();
        // The layout that has relax_switch shows that switch, so it is clicked there; otherwise
        // alertSwitch is clicked.
        host.click(main.findViewById(R.id.relax_switch) != null ? "relax_switch" : "alertSwitch");
        waitFor(() -> serviceStatus == R.string.authenticated);
        return main;
    }

    /** The intents of this action that the app broadcasts from now on. */
    List<Intent> received(String action) {
        // The returned list fills as broadcasts arrive while the host runs, so callers keep it and
        // read it later. The receiver stays registered until freshStatics drops the manager.
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /** Changes settings while the app runs, as the settings screen does. */
    void changeSettings(String... keyValues) throws Exception {
        ConnectionTest.settings(keyValues);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CONFIG_CHANGED));
        // 300 ms of host time lets the service act on the broadcast before the caller goes on.
        host.run(Duration.ofMillis(300));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(Check check) throws Exception {
        // Runs at most 50 rounds of 200 ms, so 10 seconds of host time, then checks once more and
        // fails the test if the check is still false. A check with side effects, such as sending a
        // reading, runs once per round.
        for (int i = 0; i < 50 && !check.ok(); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(check.ok());
    }

    /** The stored alerts, newest first: "CAMERA PLATE" each. */
    List<String> stored() {
        // Each call opens its own AlertDatabase. moveToPosition(-1) puts the cursor before the
        // first row, so the loop visits every row.
        List<String> alerts = new ArrayList<>();
        AlertDatabase database = new AlertDatabase(app);
        database.open();
        Cursor c = database.queryAlerts();
        for (c.moveToPosition(-1); c.moveToNext(); )
            alerts.add(c.getString(c.getColumnIndexOrThrow("camera_name")) + " " + c.getString(c.getColumnIndexOrThrow("carplate")));
        c.close();
        return alerts;
    }

    /** The decoded info of the newest stored alert. */
    String newestInfo() {
        AlertDatabase database = new AlertDatabase(app);
        database.open();
        Cursor c = database.queryAlerts();
        // The alert_type column holds the info encoded; decrypt turns it back into its key|value;
        // form.
        String info = BackgroundTask.decrypt(c.getString(c.getColumnIndexOrThrow("alert_type")));
        c.close();
        return info;
    }

    /** Stores an alert and its picture as the service would; returns the picture. */
    File storeAlert(String camera, String plate, long timeMicros, String info) throws Exception {
        AlertDatabase database = new AlertDatabase(app);
        database.open();
        // The two other text fields are left empty.
        database.insertAlert(camera, plate, timeMicros, "", "", info);
        // The picture's name joins camera, plate and time, with the time written as upper-case hex
        // padded to at least eight digits; a time of 255 would give 000000FF.
        File picture = new FileCache(app).fileFor(String.format("%s%s%08X", camera, plate, timeMicros));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Three bytes are enough, since these tests check only whether the file exists.
            out.write(new byte[]{1, 2, 3});
        }
        return picture;
    }

    static List<String> texts(View view) {
        // Collects text depth-first: a TextView's own text, then the texts of each child of a
        // ViewGroup in child order.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static Notification alertNotification(Context app) {
        // Looks up the notification posted under id 1338; it is null when none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1338);
    }

    @Test
    public void listedPlateIsStoredListedNotifiedAndOpened() throws Exception {
        // With auto_open off the alert stays in the list, and TTS on makes it spoken.
        AlertListActivity main = connect("auto_open", "false", "notifications_new_alert_tts", "true");
        AppHost.server().reading("H4_Receive", "HA411AA", 2, null);
        waitFor(() -> stored().contains("H4_Receive HA411AA"));
        String info = newestInfo();
        // The info must start with the server's list fields and carry the list id and direction.
        // The message argument prints the whole info if the check fails.
        assertTrue(info, info.startsWith("LIST_TYPE|STOLENLIST;NOTE|Furto#20denunciato;") && info.contains(";ALERT-LIST-ID|SDI;DIRECTION|2;"));

        host.run(Duration.ofMillis(300));
        ListView list = main.findViewById(R.id.alerts_list);
        // Row 0 is the newest alert, built fresh from a null convertView.
        View row = list.getAdapter().getView(0, null, list);
        TextView code = row.findViewById(R.id.alert_list_type);
        assertEquals("HA411AA", ((TextView) row.findViewById(R.id.alert_viewed_label)).getText().toString());
        // STOLENLIST shows as code F, in the text colour AlertCategories gives it.
        assertEquals("F", code.getText().toString());
        assertEquals(AlertCategories.getTextColor(main, "STOLENLIST"), code.getCurrentTextColor());

        String label = main.getString(R.string.stolenlist);
        Notification notification = alertNotification(app);
        assertEquals(label, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("HA411AA - " + label, notification.extras.getString(Notification.EXTRA_TEXT));
        // The default vibrator must have run for 1000 ms.
        assertEquals(1000, shadowOf(((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getMilliseconds());
        // The spoken text gives the label, then spells the plate out, so HA411AA becomes "H A 4 1
        // 1 A A".
        assertEquals(label + " per il veicolo con targa H A 4 1 1 A A", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // with auto_open the alert opens in its details, from the one main screen (single top)
        changeSettings("auto_open", "true");
        AppHost.server().reading("H4_Receive", "HA412AA", 2, null);
        waitFor(() -> host.front() instanceof AlertDetailActivity);
        assertEquals("HA412AA", host.front().getTitle().toString());
        // The stack holds only the first main screen and the details, so the alert did not start a
        // second main screen.
        assertEquals(List.of(main, host.front()), host.activities);
    }

    /**
     * Landscape gives two panes, so clicking a row puts AlertDetailsFragment into the listFragment
     * container instead of opening a new screen.
     */
    @Test
    @Config(qualifiers = "land")
    public void serverUpdateIsMergedIntoTheStoredAlertAndItsOpenDetails() throws Exception {
        AlertListActivity main = connect("auto_open", "false");
        AppHost.server().reading("H4_Update", "HA421AA", 2, null);
        waitFor(() -> stored().contains("H4_Update HA421AA"));
        host.run(Duration.ofMillis(300));
        ListView list = main.findViewById(R.id.alerts_list);
        // performItemClick with a null view still reaches the list's click listener with row 0's
        // position and id.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof AlertDetailsFragment);
        host.run(Duration.ofMillis(500));

        // The server adds PROPRIETARIO to this plate's alert, and update must report success.
        assertTrue(AppHost.server().update("HA421AA", Map.of("PROPRIETARIO", "Mario Rossi")));
        // The update is merged into the stored info under an EXTRA. prefix, then into the open
        // details.
        waitFor(() -> newestInfo().contains(";EXTRA.PROPRIETARIO|Mario Rossi;"));
        waitFor(() -> texts(main.getSupportFragmentManager().findFragmentById(R.id.listFragment).getView()).contains("Mario Rossi"));
    }

    @Test
    public void settingsVisitWithoutChangeKeepsAlertsComing() throws Exception {
        connect("auto_open", "false");
        // Registered after connect, so the first connection's broadcast is not counted; any later
        // one would mean the connection was dropped or remade.
        List<Intent> connected = received("com.talvavan.raltenix.AlertService.SERVICE_CONNECTED");
        // Opens settings, waits 0.3 s, goes back without changing anything, then waits 0.5 s.
        host.perform("menu:action_settings;wait:0.3;back;wait:0.5");
        AppHost.server().reading("Varco_Nord", "HA471AA", 2, null);
        waitFor(() -> stored().contains("Varco_Nord HA471AA"));
        assertEquals(List.of(), connected.stream().map(i -> i.getBooleanExtra("connected", true)).toList());   // the connection was kept, not dropped and made again
    }

    @Test
    public void settingsVisitKeepsTheLogStreamAnswered() throws Exception {
        connect("auto_open", "false");
        // Collects the log broadcasts from now on; the line awaited below shows that the reading
        // reached the log stream after the reconnect.
        List<Intent> logs = received("com.talvavan.raltenix.AlertService.LOG_INFO_NOTIFY");
        host.perform("menu:action_settings;wait:0.3");
        // The gate filter is written while the settings screen is open, so leaving the screen
        // brings the reconnect.
        ConnectionTest.settings("auto_open", "false", "gates_filter", "Varco_Nord");   // as the screen's gate list stores it
        host.perform("back;wait:1");   // the service reconnects, and its new log stream asks at once with its credentials
        AppHost.server().reading("Varco_Nord", "HA474AA", 2, null);
        // String.valueOf turns a missing extra into "null", so contains is never called on null.
        waitFor(() -> logs.stream().anyMatch(i -> String.valueOf(i.getStringExtra("log")).contains("Targa ricevuta: HA474AA")));
    }

    @Test
    public void changedGateFilterReconnectsAndApplies() throws Exception {
        connect("auto_open", "false", "server_id", "1234n");
        // The gate filter changes while connected, which makes the service reconnect with it.
        changeSettings("gates_filter", "Varco_Sud");
        // && short-circuits, so no reading is sent until the status is authenticated again, and
        // each round then sends one reading per gate until Varco_Sud's is stored. Each send must
        // return a count above zero.
        waitFor(() -> serviceStatus == R.string.authenticated && AppHost.server().reading("Varco_Nord", "HA472AA", 2, null) > 0
                && AppHost.server().reading("Varco_Sud", "HA473AA", 2, null) > 0 && stored().contains("Varco_Sud HA473AA"));
        // Varco_Nord readings, sent in the same rounds after the change, were kept out.
        assertFalse(stored().contains("Varco_Nord HA472AA"));
    }

    @Test
    public void longPressedAlertIsDeletedAfterConfirming() throws Exception {
        // Stored before the launch and without connecting, so the list loads it from the database
        // alone.
        storeAlert("H4_Delete", "HA491AA", System.currentTimeMillis() * 1000, "LIST_TYPE|STOLENLIST;");
        ConnectionTest.settings();
        AlertListActivity main = (AlertListActivity) host.startLauncher();
        host.run(Duration.ofMillis(300));
        ListView list = main.findViewById(R.id.alerts_list);
        assertEquals(1, list.getCount());
        // Keeps the cursor shown now, to check that the reload after deleting closes it.
        Cursor shown = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();

        // Calls the long-press listener directly for row 0, which brings up a confirmation dialog;
        // "positive" then confirms it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        host.run(Duration.ofMillis(300));
        host.dialog("positive");
        host.run(Duration.ofMillis(300));
        assertEquals(0, list.getCount());
        assertTrue(shown.isClosed());   // the reload closed the cursor it replaced
        assertTrue(stored().isEmpty());
    }

    @Test
    public void cleanupTimerDeletesOldAlertsAndLeavingDeletesAll() throws Exception {
        ConnectionTest.settings("keep_days", "2", "delete_all_on_exit", "true");
        long now = System.currentTimeMillis();
        // keep_days is 2, so this alert, three days old, is past it, while the one an hour old is
        // not.
        File old = storeAlert("H4_Clean", "HA492AA", (now - 3 * 86400000L) * 1000, "LIST_TYPE|STOLENLIST;");
        File recent = storeAlert("H4_Clean", "HA493AA", (now - 3600000L) * 1000, "LIST_TYPE|STOLENLIST;");
        // Counts timer threads before the launch, so the count returning to this value shows the
        // screen's timer has stopped.
        long timers = timerThreads();
        ListView list = host.startLauncher().findViewById(R.id.alerts_list);
        assertEquals(2, list.getCount());

        // the timer's first run is 30 s after the start; the host runs the work it enqueues
        host.run(Duration.ofSeconds(32));
        assertEquals(List.of("H4_Clean HA493AA"), stored());
        assertEquals(1, list.getCount());
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // Leaving the last screen with delete_all_on_exit removes every alert and its picture.
        host.perform("back");
        assertTrue(host.activities.isEmpty());
        assertTrue(stored().isEmpty());
        assertFalse(recent.exists());
        waitFor(() -> timerThreads() == timers);   // the timer's thread ends with the screen
    }

    private static long timerThreads() {
        // Counts live threads whose names start with "Timer-", the default names java.util.Timer
        // gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void bootCompletedStartsTheAlertServiceWithAutoStartup() throws Exception {
        // Without auto_startup, a boot broadcast starts no service.
        ConnectionTest.settings();
        host.perform("boot;wait:0.5");
        assertFalse(AlertListActivity.isServiceRunning(app));

        ConnectionTest.settings("auto_startup", "true");
        host.perform("boot;wait:0.5");
        assertTrue(AlertListActivity.isServiceRunning(app));
    }

    @Test
    @Config(qualifiers = "land")
    public void liveViewShowsTheLatestReadingAndGoesBackToTheStatusPane() throws Exception {
        ConnectionTest.settings();
        AlertListActivity main = (AlertListActivity) host.startLauncher();
        // two panes: the status pane's switch alone, not the list panel's
        assertTrue(main.findViewById(R.id.relax_switch).isShown());
        assertFalse(main.findViewById(R.id.alertSwitch).isShown());
        // refresh_btn puts the live view into the listFragment container.
        host.perform("click:refresh_btn;wait:0.5");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof LiveAlertFragment);

        TextView subtitle = main.findViewById(R.id.alert_subtitle);
        // readings until the live stream, opened in the background, shows one
        waitFor(() -> AppHost.server().reading("H4_Live_Est", "HA461ZZ", 1, null) > 0 && subtitle.getText().toString().equals("HA461ZZ"));
        // The title is the camera name with its underscores as spaces, and the image is the
        // reading's picture, 640 pixels wide.
        assertEquals("H4 Live Est", ((TextView) main.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(640, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.alert_image)).getDrawable()).getBitmap().getWidth());
        // the server closes the stream: the live view connects again and shows the next reading
        AppHost.server().closeStreams();
        // The same polling as above; a new plate in the subtitle shows that the view connected
        // again.
        waitFor(() -> AppHost.server().reading("H4_Live_Est", "HA462ZZ", 1, null) > 0 && subtitle.getText().toString().equals("HA462ZZ"));

        // back_button puts AlertFilterFragment back into the pane.
        host.click("back_button");
        host.run(Duration.ofMillis(300));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.listFragment) instanceof AlertFilterFragment);
    }
}
