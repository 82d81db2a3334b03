/*
 * Robolectric tests that drive the settings screen the way a user would, checking summaries,
 * stored SharedPreferences values, dialogs and toasts. Each test that calls open() first stores
 * its starting settings through AppHost, starts the launcher and opens settings from the main
 * menu. It then taps rows and types into dialogs with the helpers below. Those helpers all read
 * host.front(), so they work only after open() and while a PreferenceActivity is in front. A few
 * tests also use the server from AppHost.server() and the ConnectionTest and AlertsTest helpers.
 * summaryBinding and serverIdCheck call static methods directly, with no screen open.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Base64;
import android.widget.ListAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.raltenix.support.AlertCategories;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit 4 makes a new test-class instance for each test method, so every test gets its own
     * AppHost.
     */
    final AppHost host = new AppHost();
    /**
     * The default SharedPreferences that prefs() reads belong to this application, so they are the
     * values the settings screen persists.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Opens settings from the main screen's menu. */
    PreferenceActivity open(String... settings) throws Exception {
        // Arguments come as key, value pairs: open("use_connection_service", "true") stores one
        // property, and no arguments stores an empty set. An odd count throws
        // ArrayIndexOutOfBoundsException at settings[i + 1].
        Properties stored = new Properties();
        for (int i = 0; i < settings.length; i += 2)
            stored.setProperty(settings[i], settings[i + 1]);
        AppHost.putSettings(stored);
        host.startLauncher();
        // Runs the host before choosing the menu item, and again before reading host.front(), so
        // the launcher and then settings have time to come up.
        host.run(Duration.ofMillis(300));
        host.menu("action_settings");
        host.run(Duration.ofMillis(300));
        // Throws ClassCastException if the activity in front is not a PreferenceActivity, for
        // example when the menu did not open settings.
        return (PreferenceActivity) host.front();
    }

    Preference pref(String key) {
        // findPreference searches the whole hierarchy and gives null for an unknown key, which
        // summary() then turns into a NullPointerException.
        return ((PreferenceActivity) host.front()).findPreference(key);
    }

    CharSequence summary(String key) {
        return pref(key).getSummary();
    }

    /** Taps the preference's row in the list of the screen in front. */
    void tap(Preference preference) {
        PreferenceActivity screen = (PreferenceActivity) host.front();
        // The root adapter flattens the screen into list rows, categories included. So a
        // preference's adapter position is the list position that performItemClick needs.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == preference) {
                // PreferenceScreen's item-click listener looks the row up in the adapter and
                // performs that preference's click, as a real tap would; the view argument is not
                // needed for that.
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        // A preference hidden inside a nested PreferenceScreen has no row here, so tapping it
        // fails.
        throw new AssertionError("no row " + preference);
    }

    void tap(String key) {
        tap(pref(key));
    }

    /** Types the text into the field's dialog and confirms. */
    void type(String key, String text) throws Exception {
        tap(key);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        // EditTextPreference reads the field on the positive close and persists only if its change
        // listener accepts the value. A rejected value therefore leaves the stored setting as it
        // was.
        host.dialog("positive");
        host.run(Duration.ofMillis(200));
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void serverConnectionFieldsFollowTheirValues() throws Exception {
        // No stored settings, so the summaries show the defaults.
        open();
        assertEquals("8080", summary("http_port"));
        assertEquals("Centrale (CPS)", summary("connection_type"));
        type("server_address", "192.0.2.7");
        type("auth_password", "secret");
        assertEquals("192.0.2.7", summary("server_address"));
        // The password summary shows one bullet per character, six for "secret", while the stored
        // value stays the plain text.
        assertEquals("••••••", summary("auth_password"));
        assertEquals("secret", prefs().getString("auth_password", ""));

        // the connection service asks first, then takes server_id instead of address and port
        tap("use_connection_service");
        // Checking the box first shows a confirmation dialog, and nothing changes until it is
        // confirmed.
        assertTrue(pref("server_address").isEnabled());
        host.dialog("positive");
        host.run(Duration.ofMillis(200));
        assertFalse(pref("server_address").isEnabled());
        assertFalse(pref("http_port").isEnabled());
        assertTrue(pref("server_id").isEnabled());
        assertTrue(prefs().getBoolean("use_connection_service", false));

        type("server_id", " 1234N ");
        // The typed " 1234N " is stored trimmed and lower-cased, and it shows no error toast.
        assertEquals("1234n", prefs().getString("server_id", ""));
        assertNull(ShadowToast.getLatestToast());
        type("server_id", "cps-1");
        // A server id that fails the check is answered with an error toast.
        assertEquals("ID server non valido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typesFilterIsSavedAsTypesFilter() throws Exception {
        open();
        tap("types_filter");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item clicks toggle rows of the multi-choice dialog, here checking the first and third
        // categories.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        host.dialog("positive");
        host.run(Duration.ofMillis(200));
        String[] keys = {AlertCategories.getKeyNames()[0].toString(), AlertCategories.getKeyNames()[2].toString()};
        // Saved as the chosen keys in list order, joined by a bare comma. The summary joins their
        // labels with ", ", for example "k0,k2" against "Label0, Label2".
        assertEquals(keys[0] + "," + keys[1], prefs().getString("types_filter", ""));
        assertEquals(AlertCategories.getLabel(app, keys[0]) + ", " + AlertCategories.getLabel(app, keys[1]), summary("types_filter"));

        tap("types_filter");
        host.run(Duration.ofMillis(200));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog restores the checks from the saved value.
        assertTrue(dialog.getListView().isItemChecked(0) && !dialog.getListView().isItemChecked(1) && dialog.getListView().isItemChecked(2));
    }

    @Test
    public void serviceKeepDaysDeleteDataAndSendSettings() throws Exception {
        // A 2048-byte file in the FileCache makes the delete_data summary report "(2KB)", that is
        // 2048 / 1024.
        File picture = new FileCache(app).fileFor("snapshot.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[2048]);
        }
        open();
        type("keep_days", "7");
        assertEquals("7", summary("keep_days"));
        assertEquals("7", prefs().getString("keep_days", ""));

        assertEquals("Elimina allarmi e immagini salvati (2KB)", summary("delete_data"));
        tap("delete_data");
        assertFalse(picture.exists());
        // After deletion the size suffix disappears from the summary.
        assertEquals("Elimina allarmi e immagini salvati", summary("delete_data"));
        assertEquals("Dati eliminati", ShadowToast.getTextOfLatestToast());

        tap("save_settings_and_send");
        // The next started activity is a chooser, and Intent.createChooser puts the real
        // ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talvavan.raltenix.provider", file.getAuthority());
        String encoded = new String(Files.readAllBytes(new File(app.getFilesDir(), "cps_monitor_config.cr_a_b64").toPath())).trim();
        // The exported file holds the settings Base64-encoded; the test decodes it and looks for
        // the keep_days value typed above.
        assertTrue(new String(Base64.decode(encoded, Base64.DEFAULT)).contains("\"keep_days\": \"7\""));
    }

    @Test
    public void notificationAdvancedAndInformation() throws Exception {
        PreferenceActivity settings = open();
        type("ignore_late_alert_time", "15");
        assertEquals("15", summary("ignore_late_alert_time"));

        // the ringtone picker's answer "silent" comes back to the ringtone's summary
        tap("notifications_new_alert_ringtone");
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // An empty result Intent carries no EXTRA_RINGTONE_PICKED_URI. RingtonePreference saves
        // that null Uri as "", which the summary shows as silent.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("Silenzioso", summary("notifications_new_alert_ringtone"));
        assertEquals("", prefs().getString("notifications_new_alert_ringtone", null));

        // The NATO-spelling option stays disabled until the TTS option is turned on.
        assertFalse(pref("notifications_new_alert_tts_speak_nato").isEnabled());
        tap("notifications_new_alert_tts");
        assertTrue(pref("notifications_new_alert_tts_speak_nato").isEnabled());

        // The alternate server address is editable only after use_alternate_visura_server is
        // checked.
        assertFalse(pref("alt_visura_server_address").isEnabled());
        tap("use_alternate_visura_server");
        type("alt_visura_server_address", "192.0.2.9");
        assertEquals("192.0.2.9", summary("alt_visura_server_address"));

        assertEquals(app.getString(R.string.app_name) + " v.1.0", pref("pref_static_app_version").getTitle());
        assertTrue(pref("pref_static_app_copyright").getTitle().toString().startsWith("2009-2024 "));
    }

    @Test
    public void configuredServersOpenTheirEditorAndItsResultReloadsTheList() throws Exception {
        // Starts with one configured server in the stored JSON, so the category gets one child
        // row.
        PreferenceActivity settings = open("configured_servers", "{\"servers\":[{\"name\":\"Casa\",\"server_address\":\"192.0.2.3\"}]}");
        PreferenceCategory servers = (PreferenceCategory) pref("configured_servers");
        assertEquals(1, servers.getPreferenceCount());
        tap(servers.getPreference(0));
        // Tapping the server row shows a dialog whose neutral button opens ServerSettingsActivity.
        host.dialog("neutral");
        host.run(Duration.ofMillis(300));

        ServerSettingsActivity editor = (ServerSettingsActivity) host.front();
        // The editor fills its fields from that server's JSON entry.
        assertEquals("Casa", editor.findPreference("server_name").getTitle());
        assertEquals("192.0.2.3", ((EditTextPreference) editor.findPreference("server_address")).getText());
        assertEquals("192.0.2.3", editor.findPreference("server_address").getSummary());

        // leaving the editor hands its result to settings, which reloads the list
        prefs().edit().putString("configured_servers", "{\"servers\":[{\"name\":\"Casa\"},{\"name\":\"Ufficio\"}]}").commit();
        host.perform("back");
        assertSame(settings, host.front());
        // The same PreferenceCategory object is refilled: it now has two children built from the
        // new JSON.
        assertEquals(2, servers.getPreferenceCount());
        assertEquals("Ufficio", servers.getPreference(1).getTitle());
    }

    @Test
    public void credentialsTypedInSettingsLogInAfterGoingBack() throws Exception {
        AppHost.server();
        AlertsTest.freshStatics();
        // The stored password starts wrong, so the later authenticated state proves that the
        // password typed in settings is the one used.
        ConnectionTest.settings("auth_password", "wrong");
        open();
        type("auth_password", "agente123");
        // Going back from settings must return to the alert list, where the connection is switched
        // on.
        host.perform("back");
        Activity main = host.front();
        assertTrue(main instanceof AlertListActivity);
        ConnectionTest.switchOn(host);
        ConnectionTest.awaitCentral(host, main, R.string.authenticated);
        ConnectionTest.stop(host);
    }

    @Test
    public void summaryBinding() {
        prefs().edit().putString("kind", "camera").putString("some_password", "abc")
                .putString("tone", "").putString("port", "9000").commit();
        // No activity here: each preference is built by hand and bound against values committed
        // above, so its summary comes from what is stored.
        ListPreference list = new ListPreference(app);
        list.setKey("kind");
        list.setEntries(new String[] {"Centrale", "Telecamera"});
        list.setEntryValues(new String[] {"cps", "camera"});
        SettingsActivity.bindPreferenceSummary(list);
        assertEquals("Telecamera", list.getSummary());
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "other");
        // "other" matches no entry value, so the list summary becomes null.
        assertNull(list.getSummary());

        EditTextPreference password = new EditTextPreference(app);
        password.setKey("some_password");
        SettingsActivity.bindPreferenceSummary(password);
        assertEquals("•••", password.getSummary());

        RingtonePreference tone = new RingtonePreference(app);
        tone.setKey("tone");
        SettingsActivity.bindPreferenceSummary(tone);
        // An empty stored ringtone reads as silent, as in notificationAdvancedAndInformation.
        assertEquals("Silenzioso", tone.getSummary());

        EditTextPreference port = new EditTextPreference(app);
        port.setKey("port");
        port.setSummary("Porta {1}");
        SettingsActivity.bindPreferenceSummary(port);
        // "{1}" in the preset summary is replaced by the stored value, so "Porta {1}" with port
        // 9000 gives "Porta 9000".
        assertEquals("Porta 9000", port.getSummary());

        // Passing null must not throw; the test has no assertion beyond that.
        SettingsActivity.bindPreferenceSummary(null);
    }

    @Test
    public void serverIdCheck() {
        // The pairs differ by little: "1234n" passes but "1234x" fails, "000798abcdef" passes but
        // "000798abcde", one character shorter, fails. A trailing space fails too, so input must
        // be trimmed before the check.
        for (String id : new String[] {"1234n", "7f", "56w", "8q", "tscanner12", "798bb0a1ftargascanner", "000798abcdef", "LINUX12345678"})
            assertTrue(id, AlertService.isValidServerId(id));
        for (String id : new String[] {"", "n", "1234x", "1234n ", "tscanner", "798bb0a1gtargascanner", "000798abcde", "LINUX1234567"})
            assertFalse(id, AlertService.isValidServerId(id));
    }

    @Test
    public void registrationErrorsShowTheirStrings() throws Exception {
        // the relay with no server id: the registration stops at "unable_to_fetch_server_id"
        open("use_connection_service", "true");
        tap("register_ocr_service");
        host.dialog("positive");
        host.run(Duration.ofSeconds(1));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Impossibile ottenere l'ID del server", shadowOf(error).getMessage().toString());
        // After the error, the switch is left off and its summary says the device is not
        // registered.
        assertFalse(prefs().getBoolean("register_ocr_service", true));
        assertEquals("Dispositivo non registrato al servizio OCR", summary("register_ocr_service"));

        // every error the vendor names has its string, as the lookup by name needs
        for (String code : new String[] {"unknown_error", "client_id_already_in_use", "invalid_client_id",
                "invalid_server_config", "invalid_registered_client", "serverid_mismatch", "client_id_not_found"})
            assertNotEquals(code, 0, app.getResources().getIdentifier(code, "string", app.getPackageName()));
    }

    @Test
    public void gateFilterListsTheServersGatesAndSavesTheChoice() throws Exception {
        AppHost.server();
        ConnectionTest.settings();
        open();
        tap("gates_filter");
        // The dialog shown while the gates load must be cancelable.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());   // the wait for the gates, as its callers ask
        host.run(Duration.ofSeconds(2));
        AlertDialog gates = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = gates.getListView().getAdapter();
        // Four rows: the "all gates" row at position 0, then one row per gate.
        assertEquals(4, rows.getCount());
        assertEquals("Tutti i varchi", rows.getItem(0).toString());
        assertEquals("Varco_Sud", rows.getItem(2).toString());
        // the offline gate is struck through
        assertEquals(1, ((android.text.Spanned) rows.getItem(3)).getSpans(0, 3, android.text.style.StrikethroughSpan.class).length);
        // All rows start checked; unchecking "all" clears every gate, so only the next click's
        // gate stays chosen.
        gates.getListView().performItemClick(null, 0, 0);   // "all" off: every gate off
        gates.getListView().performItemClick(null, 2, 2);
        host.dialog("positive");
        host.run(Duration.ofMillis(200));
        // One chosen gate is saved and summarized as its bare name, with no separator.
        assertEquals("Varco_Sud", prefs().getString("gates_filter", null));
        assertEquals("Varco_Sud", summary("gates_filter"));
    }

    @Test
    public void ocrRegistrationRegistersThisDeviceWithTheVendorAndOffUnregistersIt() throws Exception {
        // The same registrations map is read after each step, so the test relies on it showing the
        // server's current state.
        java.util.Map<String, String> registered = AppHost.server().registrations();
        ConnectionTest.settings();
        open();
        tap("register_ocr_service");
        host.dialog("positive");
        host.run(Duration.ofSeconds(2));
        // The server now holds exactly one registration, with the server id 1234n.
        assertEquals(List.of("1234n"), new ArrayList<>(registered.values()));
        assertTrue(prefs().getBoolean("register_ocr_service", false));
        assertEquals("Dispositivo registrato al servizio OCR", summary("register_ocr_service"));

        tap("register_ocr_service");
        host.dialog("positive");
        host.run(Duration.ofSeconds(2));
        // Tapping the switch again and confirming removes the registration and stores the switch
        // as off.
        assertTrue(registered.isEmpty());
        assertFalse(prefs().getBoolean("register_ocr_service", true));
    }
}
