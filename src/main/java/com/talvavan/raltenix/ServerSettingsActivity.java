/*
 * Shows a preference screen for one server's connection settings, prefilled from a JSON config
 * passed in the launching intent. onPostCreate reads the "name" and "config" extras, and
 * loadPreferences inflates the XML, copies matching JSON values into text and switch preferences,
 * then binds their summaries through SettingsActivity.bindPreferenceSummary. While resumed, the
 * activity listens to the default shared preferences and writes back cleaned text values after
 * each edit. A user session is acquired in onStart and released in onStop, which also finishes the
 * activity.
 */
package com.talvavan.raltenix;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ServerSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Parsed "config" extra; null when the extra is missing or not valid JSON, in which case
     * loadPreferences skips the prefill and the preferences keep whatever they already hold.
     */
    JSONObject serverConfig;
    /**
     * Taken from the "name" extra; used as the title of the server_name preference and returned to
     * the caller as the "result" extra.
     */
    String serverName;

    /**
     * Set up the {@link ActionBar}, if available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // chiavi di raltenix_serverconfig.xml su cui fare il binding con
    // bindPreferenceSummary(Preference preference)
    List preferenceKeys = Arrays.asList(
            "use_connection_service",
            "server_id",
            "server_address",
            "http_port",
            "use_https",
            "connection_type",
            "always_ask_auth",
            "auth_username",
            "auth_password",
            "is_domain_user",
            "types_filter",
            "gates_filter",
            "direction_filter",
            "alt_visura_server_address",
            "alt_visura_auth_username"
    );

    /**
     * addPreferencesFromResource has to run before any findPreference call, or every lookup
     * returns null; it is called once, from onPostCreate, after both fields are set.
     */
    private void loadPreferences() {
        addPreferencesFromResource(R.xml.raltenix_serverconfig);

        Preference serverName = findPreference("server_name");
        serverName.setTitle(this.serverName);

        if (serverConfig != null) {
            for (Object preferenceKey : preferenceKeys) {
                Preference preference = findPreference((String) preferenceKey);
                // Text preferences get the JSON string, or "" when the key is absent; switches get
                // optBoolean, which gives false when the key is absent.
                if (preference instanceof EditTextPreference) {
                    ((EditTextPreference) preference).setText(serverConfig.optString((String) preferenceKey, ""));
                }
                else if (preference instanceof TwoStatePreference) {
                    ((TwoStatePreference) preference).setChecked(serverConfig.optBoolean((String) preferenceKey));
                }
                else if (preference instanceof ListPreference) {

                }
            }
        }
        // Summary binding runs even without a config, and the null check skips keys that the XML
        // does not declare.
        for (Object preferenceKey : preferenceKeys) {
            Preference preference = findPreference((String) preferenceKey);
            if (preference != null) {
                SettingsActivity.bindPreferenceSummary(preference);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is logged out as the screen is created, before the action bar is set up.
        UserSession.logout();
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        serverName = getIntent().getStringExtra("name");
        String json = getIntent().getStringExtra("config");
        try {
            serverConfig = new JSONObject(json);
        }
        catch (Throwable e) {
            serverConfig = null;
        }

        // Runs only after serverName and serverConfig are read, since loadPreferences uses both.
        loadPreferences();
        // The caller always gets RESULT_OK; set here, as finish() hands on the result set before it.
        setResult(RESULT_OK, new Intent().putExtra("result", serverName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so edits are only cleaned while this screen is in
        // front.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        List cleanTextKeys = Arrays.asList(
                "server_address",
                "server_id",
                "auth_username",
                "auth_password",
                "alt_visura_server_address",
                "alt_visura_auth_username"
        );

        // Text keys are trimmed. server_id is also lowercased and then checked with
        // AlertService.isValidServerId, and a toast is shown if that check fails.
        if (cleanTextKeys.contains(key) || key.equals("server_id")) {
            String keyValue = sharedPreferences.getString(key, "");
            String originalKeyValue = keyValue;

            boolean trimmed = false;
            if (cleanTextKeys.contains(key)) {
                String temp = keyValue.trim();
                if (!temp.equals(originalKeyValue)) {
                    keyValue = temp;
                    trimmed = true;
                }
            }

            boolean lowered = false;
            if (key.equals("server_id")) {
                // Example: " MyServer " becomes "myserver"; it differs from the original, so it is
                // written back.
                String temp = keyValue.toLowerCase().trim();
                if (!temp.equals(originalKeyValue)) {
                    keyValue = temp;
                    lowered = true;
                }

                if (!AlertService.isValidServerId(keyValue)) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.err_invalid_server_id, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // The write fires this listener again with the cleaned value; that pass finds nothing
            // to trim or lowercase, so it writes nothing and the cycle stops after one extra call.
            if (trimmed || lowered) {
                sharedPreferences.edit().putString(key, keyValue).apply();
            }
        }
    }

    @Override
    protected void onStart() {
        // The session is acquired before super.onStart and released in onStop, so it is held only
        // while the screen is visible.
        UserSession.acquire("ServerSettingsActivity/Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen always finishes the activity, so it never resumes from the back
        // stack.
        UserSession.release("ServerSettingsActivity/Stop", getApplicationContext());

        finish();

        super.onStop();
    }
}
