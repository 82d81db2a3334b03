/*
 * Checks the rules behind the alert pipeline. These cover which readings the running service
 * stores under type, direction and gate filters, and how a repeat from the same camera is dropped.
 * They also cover when an alert counts as late, how far the history cleanup reaches, and what
 * DelimitedMap and AlertCategories return. Each test borrows an AlertsTest instance for its
 * helpers and its reset of static state, sends readings through AppHost.server(), and reads
 * results back from the alerts database or the screens. The service is stopped after every test,
 * so the next one starts with none running.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavan.raltenix.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.DelimitedMap;
import standin.StandInServer;

/** The rules the alerts' jobs rest on: filters, duplicates, late alerts, the cleanup's days, DelimitedMap, AlertCategories. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    final AlertsTest app = new AlertsTest();   // its helpers: connect, waitFor, stored, storeAlert

    @Before
    public void freshProcess() throws Exception {
        // JUnit never calls the @Before of the borrowed AlertsTest, so this call does the same
        // reset by hand.
        app.freshProcess();
    }

    @After
    public void stopService() {
        AlertService.stop();
    }

    @Test
    public void typeDirectionAndGateFiltersKeepAlertsOut() throws Exception {
        app.connect("auto_open", "false", "types_filter", "LAPSEDREVISION", "direction_filter", "2", "gates_filter", "H4_Gate_A");
        StandInServer server = AppHost.server();
        server.reading("H4_Gate_A", "HA431AA", 2, null);   // LAPSEDREVISION
        server.reading("H4_Gate_A", "HA432AA", 2, null);   // STOLENLIST: out
        server.reading("H4_Gate_A", "HA433AA", 2, null);   // LAPSEDPOLICYLIST with LIST_TYPE2 LAPSEDREVISION
        server.reading("H4_Gate_A", "HA434AA", 3, null);   // direction 3: out
        server.reading("H4_Gate_B", "HA435AA", 2, null);   // another gate: not asked for
        server.reading("H4_Gate_A", "HA436AA", 1, null);   // directions 0 and 1 are not filtered
        // Waits only for the last reading sent, then checks the whole list, newest first. HA431AA
        // matches LAPSEDREVISION by its own type, HA433AA by its second list type, and HA436AA
        // passes because direction 1 is not filtered; the rest are kept out.
        app.waitFor(() -> app.stored().contains("H4_Gate_A HA436AA"));
        assertEquals(List.of("H4_Gate_A HA436AA", "H4_Gate_A HA433AA", "H4_Gate_A HA431AA"), app.stored());
    }

    @Test
    public void samePlateOnTheSameCameraWithinFiveMinutesIsKeptOut() throws Exception {
        app.connect("auto_open", "false");
        AppHost.server().reading("H4_Dup_A", "HA441AA", 2, null);
        // This identical second reading on H4_Dup_A is dropped, while the same plate on H4_Dup_B
        // counts as new, because the repeat check is per camera.
        AppHost.server().reading("H4_Dup_A", "HA441AA", 2, null);
        AppHost.server().reading("H4_Dup_B", "HA441AA", 2, null);
        app.waitFor(() -> app.stored().contains("H4_Dup_B HA441AA"));
        assertEquals(List.of("H4_Dup_B HA441AA", "H4_Dup_A HA441AA"), app.stored());
    }

    @Test
    public void alertsLateByMoreThanTheThresholdInMinutesAreMarkedAndNotOpened() throws Exception {
        long now = System.currentTimeMillis();
        // Times are stored in microseconds, hence the * 1000; these two alerts are 20 and about 18
        // minutes old. Both are far past the 1-minute threshold by age, yet below only HA450AA,
        // whose ALERT_TIME_DIFF is 900000 rather than 30000, is shown late.
        app.storeAlert("H4_Late", "HA450AA", (now - 1200000) * 1000, "LIST_TYPE|STOLENLIST;ALERT_TIME_DIFF|900000;");
        app.storeAlert("H4_Late", "HA451AA", (now - 1100000) * 1000, "LIST_TYPE|STOLENLIST;ALERT_TIME_DIFF|30000;");
        // Connecting after storing means the list already holds both stored alerts when it first
        // loads.
        AlertListActivity main = app.connect("ignore_late_alert_time", "1");

        // a fresh alert is not late at 1 minute: it opens, without the delay header
        AppHost.server().reading("H4_Late", "HA452AA", 2, null);
        app.waitFor(() -> app.host.front() instanceof AlertDetailActivity);
        app.host.run(java.time.Duration.ofMillis(500));
        String delay = main.getString(R.string.alert_siren_time);
        List<String> details = AlertsTest.texts(app.host.front().getWindow().getDecorView());
        // "H4 Late" is the camera name H4_Late, shown with its underscore as a space.
        assertTrue(details.contains("H4 Late"));
        assertTrue(details.stream().noneMatch(t -> t.startsWith(delay)));

        // the list marks an alert late in whole minutes over the threshold
        ListView list = AlertListActivity.instance.findViewById(R.id.alerts_list);
        Map<String, Integer> lateIcons = new HashMap<>();
        // Maps each row's plate to the visibility of its late icon. getView with a null
        // convertView builds a fresh row for each position.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            lateIcons.put(((TextView) row.findViewById(R.id.alert_viewed_label)).getText().toString(), row.findViewById(R.id.alert_late_dt).getVisibility());
        }
        assertEquals(Map.of("HA450AA", View.VISIBLE, "HA451AA", View.GONE, "HA452AA", View.GONE), lateIcons);

        // at 0 minutes every alert is late: notified, not opened
        long opened = app.host.activities.stream().filter(a -> a instanceof AlertDetailActivity).count();
        // There is no alert notification yet, so the one awaited below can only come from HA453AA.
        assertNull(AlertsTest.alertNotification(app.app));
        // A threshold of 0 makes even a fresh reading late.
        app.changeSettings("ignore_late_alert_time", "0");
        AppHost.server().reading("H4_Late", "HA453AA", 2, null);
        app.waitFor(() -> AlertsTest.alertNotification(app.app) != null);
        assertTrue(AlertsTest.alertNotification(app.app).extras.getString(Notification.EXTRA_TEXT).startsWith("HA453AA"));
        app.host.run(java.time.Duration.ofMillis(500));
        assertEquals(opened, app.host.activities.stream().filter(a -> a instanceof AlertDetailActivity).count());
    }

    @Test
    public void cleanupKeepsBetweenOneAnd366Days() throws Exception {
        // day is one day in microseconds (86400000 ms times 1000), and now is in microseconds too,
        // matching the stored alerts' times.
        long day = 86400000L * 1000, now = System.currentTimeMillis() * 1000;
        File halfDay = app.storeAlert("H4_Days", "HA481AA", now - day / 2, "");
        File dayAndHalf = app.storeAlert("H4_Days", "HA482AA", now - day * 3 / 2, "");
        File overAYear = app.storeAlert("H4_Days", "HA483AA", now - 400 * day, "");
        // 500 days is above the 366-day limit, so the 400-day-old alert is removed with its
        // picture even though 500 was asked for.
        cleanup(500);
        assertEquals(List.of("H4_Days HA481AA", "H4_Days HA482AA"), app.stored());
        assertFalse(overAYear.exists());
        assertTrue(dayAndHalf.exists());
        // 0 is raised to one day, so the 1.5-day-old alert is removed and the half-day-old one
        // stays.
        cleanup(0);
        assertEquals(List.of("H4_Days HA481AA"), app.stored());
        assertFalse(dayAndHalf.exists());
        assertTrue(halfDay.exists());
    }

    /** The process's open files on the alerts database. */
    private static long openDatabases() throws Exception {
        long open = 0;
        // Counts the descriptors in Linux's /proc/self/fd whose link target ends in the file name
        // alertsdb. A descriptor that closes between listing and reading throws IOException and is
        // skipped.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                open += Files.readSymbolicLink(fd.toPath()).endsWith("alertsdb") ? 1 : 0;
            } catch (java.io.IOException closed) {
            }
        return open;
    }

    /**
     * Calls the cleanup's handler directly, on this thread, so the descriptor count taken just
     * after it shows whether it left the database open.
     */
    private void cleanup(int days) throws Exception {
        long open = openDatabases();
        HistoryCleanupIntentService.handleAction(app.app, new Intent("com.talvavan.raltenix.action.DELETE_BY_DAYS").putExtra("com.talvavan.raltenix.extra.DAYS", days));
        assertEquals(open, openDatabases());   // the cleanup closes its database
    }

    @Test
    public void delimitedMapKeepsWholePairsInOrder() {
        DelimitedMap<String, String> map = new DelimitedMap<>("|", ";");
        // After this parse the empty pair is dropped, and so are NOTE|a|b with its extra separator
        // and EMPTY with no value. The second LIST_TYPE replaces the first one's value but keeps
        // its place before DIRECTION.
        map.parse("LIST_TYPE|STOLENLIST;;NOTE|a|b;EMPTY|;DIRECTION|2;LIST_TYPE|LAPSEDREVISION;");
        // A null input leaves the map as it was.
        map.parse(null);
        assertEquals("LIST_TYPE|LAPSEDREVISION;DIRECTION|2;", map.serialize());
        assertEquals(2, map.getInt("DIRECTION"));
        // A non-numeric value reads as 0, and so does a missing key; getString of a missing key
        // gives "".
        assertEquals(0, map.getInt("LIST_TYPE"));
        assertEquals(0, map.getInt("NOTE"));
        assertEquals("", map.getString("NOTE"));
        // putInt stores the number as text, so it reads back as "220".
        map.putInt("PLATE_POS_L", 220);
        assertEquals("220", map.get("PLATE_POS_L"));
    }

    @Test
    public void alertCategoriesGiveCodesLabelsColoursAndFlags() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("F", AlertCategories.getCode("STOLENLIST"));
        // A combined key gets a combined code, A/R. An unknown key gets U, the unknown label and
        // text colour 0.
        assertEquals("A/R", AlertCategories.getCode("LAPSEDPOLICYLIST_LAPSEDREVISION"));
        assertEquals("U", AlertCategories.getCode("NOSUCHLIST"));
        assertEquals(context.getString(R.string.lapsedpolicy), AlertCategories.getLabel(context, "LAPSEDPOLICYLIST"));
        assertEquals(context.getString(R.string.unknown), AlertCategories.getLabel(context, "NOSUCHLIST"));
        assertEquals(context.getColor(R.color.white), AlertCategories.getTextColor(context, "LAPSEDPOLICYLIST"));
        assertEquals(context.getColor(R.color.red), AlertCategories.getBackgroundColor(context, "LAPSEDPOLICYLIST"));
        assertEquals(0, AlertCategories.getTextColor(context, "NOSUCHLIST"));
        // keys and labels are parallel arrays: the label at a key's index is that key's label. The
        // combined key is not among them.
        CharSequence[] keys = AlertCategories.getKeyNames(), labels = AlertCategories.getLabels(context);
        assertEquals(keys.length, labels.length);
        assertEquals(AlertCategories.getLabel(context, "STOLENLIST"), labels[Arrays.asList(keys).indexOf("STOLENLIST")]);
        assertFalse(Arrays.asList(keys).contains("LAPSEDPOLICYLIST_LAPSEDREVISION"));

        // Starts with every service enabled and the changed flag cleared, so isChanged below
        // reflects only the setFlag call.
        AlertCategories.resetServices();
        AlertCategories.clearChanged();
        assertTrue(AlertCategories.isEnabled("dtt3"));
        AlertCategories.setFlag("dtt3", false);
        assertFalse(AlertCategories.isEnabled("dtt3"));
        assertTrue(AlertCategories.isChanged());
        // resetServices turns dtt3 back on after it was switched off.
        AlertCategories.resetServices();
        assertTrue(AlertCategories.isEnabled("dtt3"));
    }
}
