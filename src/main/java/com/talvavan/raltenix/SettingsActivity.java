/*
 * Settings screen built on PreferenceActivity. On screens below extra-large, buildPreferenceScreen
 * stacks five preference XML resources under category headers in one list. On extra-large screens,
 * onBuildHeaders loads headers, and the nested fragments each inflate one resource and reuse the
 * activity's helpers through getActivity(). The static helpers preferenceOf,
 * bindPreferenceSummary, setupConnectionType and setupOcrPreference take a target that may be the
 * activity or a fragment. Clicks either open dialogs or start background tasks (gate-list fetch,
 * OCR registration) whose outcomes are written back to the default SharedPreferences. onStop
 * broadcasts a config-changed intent after every visit.
 */
package com.talvavan.raltenix;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.BackgroundTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate, which runs before onPostCreate builds the screen. The clear and wipe
     * actions empty it, and updateDataSummary shows its size. The fragments reach it directly
     * through the activity instance.
     */
    private FileCache cacheManager;
    static private final String TAG = "SettingsActivity";
    /**
     * Comma-joined gate names last saved by saveGates in this instance; an empty string means
     * every gate. It is null until a gate dialog is saved, so the summary set in
     * buildPreferenceScreen starts out null.
     */
    private String gatesFilter;
    /**
     * Labels of the alert types last saved by saveTypesFilter, joined with comma and space. It is
     * null until that method runs, so buildPreferenceScreen starts with a null summary.
     */
    private String typesFilter;
    /**
     * One listener is shared by every preference passed to bindPreferenceSummary. It derives the
     * summary from the new value and always returns true, so the change is always stored.
     */
    static private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A summary containing the {1} placeholder works as a template: summary "Port {1}"
            // with value 8080 becomes "Port 8080". After that replacement the summary has no
            // placeholder left, so later changes show the plain value.
            String stringValue = value.toString();
            CharSequence titleValue = preference.getSummary();
            if (titleValue != null) {
                String titleText = titleValue.toString();
                if (titleText.contains("{1}")) {
                    stringValue = titleText.replace("{1}", stringValue);
                }
            }
            // The branches below see the substituted string, so a list preference looks up that
            // string, not the raw value, among its entry values.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // findIndexOfValue gives -1 when nothing matches, and that clears the summary
                // instead of indexing out of range.
                preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone URI gets the fixed silent label instead of a ringtone lookup.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // RingtoneManager returns null when the URI cannot be resolved, which leaves
                    // the summary blank.
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if (preference.getKey().contains("password")) {
                // Any key containing "password" shows one mask character per character of the
                // value, so the length is visible but not the text: "abc" becomes three mask
                // characters.
                StringBuilder passSummary = new StringBuilder();
                for (int i=0; i<stringValue.length(); ++i) {
                    passSummary.append(Character.toString((char) 0x2022));
                }
                preference.setSummary(passSummary.toString());
            } else {
                // Every other preference shows the string directly, including a filled-in
                // template.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Each step truncates by integer division, so sizes round down: 1536 gives "1KB", and
     * 5,000,000 gives 4882 KB and then "4MB". Anything below 1024, negatives included, is printed
     * in bytes.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        long kb = bytes / 1024;
        if (kb < 1024) return kb + "KB";
        long mb = kb / 1024;
        if (mb < 1024) return mb + "MB";
        long gb = mb / 1024;
        return gb + "GB";
    }

    /**
     * Each click gets a fresh task carrying the clicked preference, so the gate dialog that the
     * task opens later can write that preference's summary.
     */
    private void startGatesLoad(Preference preference) {
        GatesLoadTask lt = new GatesLoadTask();
        lt.setPreference(preference);
        lt.execute(new Void[0]);
    }

    /**
     * Lets the setup helpers serve both the single-list activity and the fragments. Any other
     * target yields null, and callers use the result without a null check, so the key must exist
     * in the given target.
     */
    public static Preference preferenceOf(Object target, String key) {
        if (target instanceof PreferenceActivity) {
            return ((PreferenceActivity)target).findPreference(key);
        }
        if (target instanceof PreferenceFragment) {
            return ((PreferenceFragment)target).findPreference(key);
        }
        return null;
    }

    private static boolean isNotLargeScreen(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * Masks the size bits of screenLayout and compares them with XLARGE, so only extra-large
     * screens count. LARGE and smaller screens fall on the single-list path.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Request code 7 is the value onActivityResult checks before reloading the server list. The
     * server's JSON object travels as a string extra next to its name.
     */
    private void openServerEditor(String name, JSONObject config, DialogInterface dialog, int id) {
        Intent intent = new Intent(getApplicationContext(), ServerSettingsActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("config", config.toString());
        startActivityForResult(intent, 7);
    }

    private static void doNothing(DialogInterface dialog, int id) {
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Menu for one configured server. "Modifica" opens the editor with this server's name and
     * JSON, "Seleziona" just closes the dialog, and "Elimina" cancels it. Returns true so the
     * click counts as handled.
     */
    private boolean showServerMenu(String name, JSONObject config, Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Nome identificativo del server");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

            builder
                    .setNeutralButton("Modifica", (dialog, which) -> {
                        openServerEditor(name, config, dialog, which);
                    })
                    .setPositiveButton("Seleziona", (dialog, which) -> {
                        doNothing(dialog, which);
                    })
                    .setNegativeButton("Elimina", (dialog, which) -> {
                        cancelDialog(dialog, which);
                    })
                    .show();

        return true;
    }

    /**
     * Called with the display labels as types and the key names as keys, in matching order.
     * Checked rows of the dialog's list build two parallel strings: with rows 0 and 2 of labels
     * A,B,C and keys a,b,c checked, the keys become "a,c" and the names "A, C".
     */
    private void saveTypesFilter(final CharSequence[] types, final CharSequence[] keys,
                                    Preference preference, SharedPreferences preferences,
                                    DialogInterface dialog, int id) {
        String newFilterKeys = "";
        String newFilterNames = "";
        SparseBooleanArray picks = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
        for (int idx=0; idx<types.length; ++idx) {
            // Positions the user never touched are absent from the SparseBooleanArray and read as
            // false.
            if (!picks.get(idx)) continue;

            // The separator goes in before every entry except the first, so neither string gets a
            // leading or trailing comma. With nothing checked, both strings stay empty.
            if (!newFilterKeys.isEmpty()) {
                newFilterKeys += ",";
                newFilterNames += ", ";
            }
            newFilterKeys += keys[idx].toString();
            newFilterNames += types[idx];
        }
        typesFilter = newFilterNames;

        preference.setSummary(newFilterNames);

        SharedPreferences.Editor ed = preferences.edit();
        // Only the keys are stored; the labels go to the field and the summary. commit writes
        // synchronously on the UI thread.
        ed.putString("types_filter", newFilterKeys);
        ed.commit();
    }

    private static void cancelDialogAction(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Runs when the user confirms turning the connection service on: the direct-address fields are
     * disabled and the service-id field is enabled. Every key must exist in the target, since a
     * null from preferenceOf would throw.
     */
    private static void toggleServiceFields(String[] fieldsToDisable, Object target,
                                                String[] fieldsToEnable,
                                        DialogInterface dialog, int which) {
        for (String key : fieldsToDisable) {
            preferenceOf(target, key).setEnabled(false);
        }
        for (String key : fieldsToEnable) {
            preferenceOf(target, key).setEnabled(true);
        }
    }

    /**
     * Runs when the user cancels. onConnectionServiceChanged has already returned true, so the
     * checkbox has stored true by now. This writes false back, unchecks the box and restores the
     * field states of direct mode.
     */
    private static void revertConnectionService(Object target,
                                                String[] fieldsToDisable,
                                                String[] fieldsToEnable,
                                         DialogInterface dialog, int which) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                preferenceOf(target, "use_connection_service").getContext()).edit();
        ed.putBoolean("use_connection_service", false);
        ed.apply();

        ((CheckBoxPreference)preferenceOf(target, "use_connection_service"))
                .setChecked(false);
        // Mirror image of toggleServiceFields: the direct fields are enabled again and the service
        // field disabled.
        for (String key : fieldsToDisable) {
            preferenceOf(target, key).setEnabled(true);
        }
        for (String key : fieldsToEnable) {
            preferenceOf(target, key).setEnabled(false);
        }

    }

    /**
     * Returns true in every case, so the new checkbox value is stored immediately. Turning the
     * service on defers the field changes to the confirmation dialog; turning it off applies them
     * at once.
     */
    private boolean onConnectionServiceChanged(final String[] gDisableFields, final Object target,
                                               final String[] gEnableFields,
                                               Preference preference, Object newValue) {
        boolean newServiceValue = (Boolean) newValue;
        if (newServiceValue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    SettingsActivity.this,
                    2131886082);
            builder.setTitle(R.string.pref_confirm_cps_service_enable_title)
                    .setMessage(R.string.pref_confirm_cps_service_enable)
                    .setPositiveButton(R.string.pref_confirm_cps_ok,
                            (dialog, which) -> {
                        toggleServiceFields(gDisableFields, target, gEnableFields, dialog, which);
                    }).setNegativeButton(R.string.pref_confirm_cps_cancel,
                            (dialog, which) -> {
                        revertConnectionService(target, gDisableFields, gEnableFields, dialog, which);
                    });
            builder.create().show();
        } else {
            // newServiceValue is false here, so the disable-list fields become enabled and the
            // enable-list fields disabled.
            for (String key : gDisableFields) {
                preferenceOf(target, key).setEnabled(!newServiceValue);
            }
            for (String key : gEnableFields) {
                preferenceOf(target, key).setEnabled(newServiceValue);
            }
        }
        return true;
    }

    /**
     * Empties the alert table and the file cache, then refreshes the summary. With an empty cache,
     * updateDataSummary leaves out the size suffix.
     */
    private boolean clearLocalData(Preference preference) {
        AlertDatabase db = new AlertDatabase(getApplicationContext());
        db.open();
        db.clearAlerts();
        db.close();
        cacheManager.clear();
        updateDataSummary(preference);
        Toast.makeText(getApplicationContext(), R.string.pref_deleted, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Exports every stored preference as indented JSON, Base64-encoded without padding or line
     * breaks, to a file in internal storage, and offers that file as an email attachment. The
     * fragment's sendSettings passes the JSON through BackgroundTask.encrypt instead. If writing
     * fails, nothing is shown.
     */
    private boolean sendSettingsByEmail(Preference preference) {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesJson = preferencesToJson(preferences);
        final byte[] data = preferencesJson.getBytes();
        preferencesJson = new String(Base64.encode(data, Base64.NO_PADDING | Base64.NO_WRAP));
        if (writeConfigFile(context, preferencesJson)) {
            // This is the same path writeConfigFile writes to. The existence and readability check
            // leads to a short "Not found" toast instead of an empty attachment.
            String outFilePath = context.getFilesDir().getPath() + "/cps_monitor_config.cr_a_b64";
            File outFile = new File(outFilePath);
            if (outFile.exists() && outFile.canRead()) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "android@vendor.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CPS Monitor - settings");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "CPS Monitor - settings - Write here why you are sending to developer.\nThanks\n\n");

                emailIntent.setType("text/plain");
                Uri fileUri = null;
                if (Build.VERSION.SDK_INT < 24) {
                    fileUri = Uri.fromFile(outFile);
                } else {
                    String packageName = context.getPackageName();
                    fileUri = FileProvider.getUriForFile(context, packageName + ".provider", outFile);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
            } else {
                Toast toast = Toast.makeText(context, "Not found", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        return true;
    }

    /**
     * The order matters. Data and cache are cleared first. Preferences are wiped with commit,
     * which is synchronous, so the write lands before the process ends. An alarm is set to
     * relaunch AlertListActivity 100 ms later, and System.exit then ends the process, so the app
     * comes back from a clean state.
     */
    private void wipeAndRestart(Context context, DialogInterface dialog, int i) {
        AlertDatabase db = new AlertDatabase(context);
        db.open();
        db.clearAlerts();
        db.close();
        cacheManager.clear();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesJson = preferencesToJson(preferences);
        final byte[] data = preferencesJson.getBytes();
        preferencesJson = new String(Base64.encode(data, Base64.NO_PADDING | Base64.NO_WRAP));
        final boolean result = preferences.edit().clear().commit();
        int pendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        // FLAG_IMMUTABLE is required for pending intents from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, new Intent
                        (context, AlertListActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Only the positive button wipes; the negative one just dismisses the dialog. Returns true so
     * the click is consumed.
     */
    private boolean confirmWipe(Preference preference) {
        final Context context = getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                SettingsActivity.this,
                2131886082);
        builder.setTitle(R.string.pref_confirm_cps_service_enable_title)
                .setMessage(R.string.pref_confirm_wipe)
                .setPositiveButton(R.string.pref_confirm_cps_ok,
                        (dialog, which) -> wipeAndRestart(context, dialog, which))
                .setNegativeButton(R.string.pref_confirm_cps_cancel,
                        (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
        return true;
    }

    private boolean openGatesFilter(Preference preference) {
        startGatesLoad(preference);
        return true;
    }

    private boolean openTypesFilter(Preference preference) {
        showTypesDialog(preference);
        return true;
    }

    /**
     * Copies each entry into a JSONObject. put throws JSONException for values it rejects, such as
     * NaN or infinite numbers, and the value's string form is stored instead. If that also fails,
     * the key is left out.
     */
    static String preferencesToJson(final SharedPreferences preferences) {
        final Map<String, ?> preferenceMap = preferences.getAll();
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, ?> apref : preferenceMap.entrySet()) {
            try {
                json.put(apref.getKey(), apref.getValue());
            } catch (final JSONException json_ex) {
                // Try to save only string property
                try {
                    json.put(apref.getKey(), apref.getValue().toString());
                } catch (Throwable ex) {

                }
            }
        }
        // Serialized with three-space indentation. Any failure here returns an empty string, which
        // callers still encode and write out.
        try {
            return json.toString(3);
        } catch (Throwable ex) {
        }
        return "";
    }
    /**
     * Registers or unregisters OCR in the background. setTarget and setOldValue must be called
     * before execute. newValue is set on the worker thread in registerInBackground and read back
     * on the UI thread in showResult.
     */
    private class OcrRegistrationTask extends BackgroundTask {
        private RalteNixDialog progress = null;
        private Object target;
        private boolean oldValue;
        private boolean newValue;

        @Override
        protected Object doInBackground(Object[] params) {
            return registerInBackground((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created here on the UI thread, and showResult dismisses it
            // before anything else.
            progress = new RalteNixDialog(SettingsActivity.this);
            progress.setTitle("Servizio OCR");
            progress.setMessage("Richiesta in corso...");
            progress.show();
        }

        protected String registerInBackground(Boolean... params) {
            // params[0] is the requested state passed in by setOcrService.
            this.newValue = params[0];
            Context context = getApplicationContext();
            return AlertService.registerDevice(context, newValue);
        }

        /**
         * "ok" stores the requested state. The listed codes also store it when disabling, so a
         * registration the server no longer holds still ends as off. Every other result is shown
         * in a dialog, and the state from before the click is restored.
         */
        protected void showResult(String result) {
            progress.dismiss();
            if (result.equals("ok")) {
                setOcrRegistered(target, newValue);
            } else {
                // No need to ask CPS to change its state in case of this errors
                final List<String> noServerErr = Arrays.asList(
                        "client_id_already_in_use",
                        "invalid_client_id",
                        "invalid_server_config",
                        "invalid_registered_client",
                        "serverid_mismatch",
                        "client_id_not_found");

                if (!newValue && noServerErr.contains(result)) {
                    setOcrRegistered(target, newValue);
                } else {
                    // The result must be the name of a string resource in this package.
                    // getIdentifier returns 0 for an unknown name, and getString(0) throws
                    // Resources.NotFoundException.
                    result = getResources().getString(
                                    getResources().getIdentifier(
                                            result,
                                            "string",
                                            getPackageName()));
                    AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this,
                                    2131886082)
                            .setTitle(R.string.ocr_service_title)
                            .setMessage(result)
                            .setNeutralButton(R.string.dialog_ok_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    ad.create().show();
                    // Restores the checkbox and the stored flag to their state before the click,
                    // which undoes the toggle the framework already saved.
                    setOcrRegistered(target, oldValue);
                }
            }
        }

        public OcrRegistrationTask setTarget(Object target) {
            this.target = target;
            return this;
        }

        public OcrRegistrationTask setOldValue(boolean oldValue) {
            this.oldValue = oldValue;
            return this;
        }
    }

    /**
     * The previous state is taken as the opposite of the requested one. For example, enable=true
     * gives oldValue=false, so a failed registration leaves the box unchecked.
     */
    final void setOcrService(Object target, boolean enable) {
        OcrRegistrationTask ort = new OcrRegistrationTask()
                .setTarget(target)
                .setOldValue(!enable);
        ort.execute(new Boolean[] { enable });
    }

    /**
     * Returns silently when either the preference or the cache is missing. The size suffix appears
     * only for a non-empty cache: 1536 bytes gives the base summary plus " (1KB)".
     */
    private void updateDataSummary(Preference preference) {
        if (preference == null) return;
        final FileCache cache = this.cacheManager;
        if (cache == null) return;
        final long cacheSize = cache.sizeBytes();
        String summary = this.getResources().getString(R.string.pref_delete_data_summary);
        if (cacheSize > 0) {
            summary += " (" + formatSize(cacheSize) + ")";
        }
        preference.setSummary(summary);
    }

    /**
     * Pre-checks the rows whose labels match the stored comma-separated keys. Matching goes
     * through labels because the dialog lists labels, and saveTypesFilter maps the checked rows
     * back to keys.
     */
    private void showTypesDialog(final Preference preference) {
        CharSequence [] types = AlertCategories.getKeyNames();
        CharSequence [] typeLabels = AlertCategories.getLabels(this);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String keysToFilter = preferences.getString("types_filter", "");
        keysToFilter = keysToFilter.trim();
        // An empty stored value splits into a single empty key, which still goes through the
        // matching loop.
        final String [] typesFilter = keysToFilter.split(",");
        boolean [] alertMask = new boolean[typeLabels.length];
        for (int i=0; i<typeLabels.length; ++i) {
            String rowLabel = typeLabels[i].toString();
            boolean selected = false;
            for (String key : typesFilter) {
                final String keyLabel = AlertCategories.getLabel(this, key);
                // A key whose label equals the UNKNOWN label is skipped unless the key is
                // literally UNKNOWN, so only that key can check the UNKNOWN row.
                if (keyLabel.equals(AlertCategories.getLabel(this, "UNKNOWN")) && !key.equals("UNKNOWN")) continue;
                if (keyLabel.equals(rowLabel)) {
                    selected = true;
                    break;
                }
            }
            alertMask[i] = selected;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_types_allowed_title);
        // The listener is empty because the list view tracks checked rows itself; saveTypesFilter
        // reads them through getCheckedItemPositions when OK is pressed.
        builder.setMultiChoiceItems(typeLabels, alertMask, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });

        builder.setPositiveButton(R.string
                        .settings_ok_button,
                (dialog, which) -> {
                    // typeLabels goes in as the names and the key array as keys, matching
                    // saveTypesFilter's parameter order.
                    saveTypesFilter(typeLabels, types, preference, preferences, dialog, which);
                })
                .setNegativeButton(R.string.pref_confirm_cps_cancel,
                        (dialog, which) -> {
                            cancelDialogAction(dialog, which);
                        });
        builder.create().show();
    }

    private void enableHomeButton() {
        ActionBar actionBar = getActionBar();
        // Themes without an action bar give null here, and then the up arrow is simply not shown.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs only below extra-large screens; on extra-large ones, onBuildHeaders and the fragments
     * build the UI. Each category is appended after the previous resource's items, so it heads the
     * resource loaded next.
     */
    private void buildPreferenceScreen() {
        if (!isNotLargeScreen(SettingsActivity.this)) return;

        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory prefCategory = new PreferenceCategory(SettingsActivity.this);
        prefCategory.setTitle(R.string.pref_category_service);
        getPreferenceScreen().addPreference(prefCategory);

        addPreferencesFromResource(R.xml.pref_service);
        prefCategory = new PreferenceCategory(SettingsActivity.this);
        prefCategory.setTitle(R.string.pref_notification_category);
        getPreferenceScreen().addPreference(prefCategory);

        addPreferencesFromResource(R.xml.pref_notification);
        prefCategory = new PreferenceCategory(SettingsActivity.this);
        prefCategory.setTitle(R.string.pref_category_advanced);
        getPreferenceScreen().addPreference(prefCategory);

        addPreferencesFromResource(R.xml.pref_advanced);
        prefCategory = new PreferenceCategory(SettingsActivity.this);
        prefCategory.setTitle(R.string.pref_information_category);
        getPreferenceScreen().addPreference(prefCategory);

        addPreferencesFromResource(R.xml.pref_information);


        // bindPreferenceSummary skips nulls, so keys absent from the XML are passed over here. The
        // findPreference results used further down are dereferenced directly and must exist.
        bindPreferenceSummary(findPreference("server_address"));
        bindPreferenceSummary(findPreference("server_id"));
        bindPreferenceSummary(findPreference("http_port"));
        bindPreferenceSummary(findPreference("notifications_new_alert_ringtone"));
        bindPreferenceSummary(findPreference("auth_username"));
        bindPreferenceSummary(findPreference("auth_password"));

        bindPreferenceSummary(findPreference("alt_visura_server_address"));
        bindPreferenceSummary(findPreference("alt_visura_http_port"));
        bindPreferenceSummary(findPreference("alt_visura_auth_username"));

        // Runs before connection_type is bound because it may first seed that key, and binding
        // reads the stored string for the initial summary.
        setupConnectionType(getApplicationContext(), SettingsActivity.this);
        bindPreferenceSummary(findPreference("connection_type"));
        setupOcrPreference(SettingsActivity.this);

        bindPreferenceSummary(findPreference("ignore_late_alert_time"));
        bindPreferenceSummary(findPreference("keep_days"));
        loadConfiguredServers();
        // updateDataSummary needs cacheManager, which onCreate has already set by the time
        // onPostCreate reaches this point.
        Preference preference = findPreference("delete_data");
        updateDataSummary(preference);
        preference.setOnPreferenceClickListener(p -> clearLocalData(p));
        final Preference savePref = findPreference("save_settings_and_send");
        savePref.setOnPreferenceClickListener(p -> sendSettingsByEmail(p));
        final Preference wipePreference = findPreference("wipe_app_and_restart");
        wipePreference.setOnPreferenceClickListener(p -> confirmWipe(p));

        // GATES
        Preference gFilterPref = findPreference("gates_filter");
        gFilterPref.setSummary(gatesFilter);
        gFilterPref.setOnPreferenceClickListener(p ->
                openGatesFilter(p));

        // TYPES
        Preference tFilterPref = findPreference("types_filter");
        tFilterPref.setSummary(typesFilter);
        tFilterPref.setOnPreferenceClickListener(p ->
                openTypesFilter(p));

        // INFORMATION
        Preference info_preference = findPreference("pref_static_app_version");
        Preference info_copyRightPreference = findPreference("pref_static_app_copyright");
        String info_title = info_preference.getTitle().toString();
        String info_copyrightTitle = info_copyRightPreference.getTitle().toString();
        // If the package lookup fails, both titles keep their XML text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            final long apkCreationTime = 1730806238667L;
            final Date creationDate = new Date(apkCreationTime);

            info_title += " v." + version;
            // Date.getYear returns years since 1900, so 1900 is added back.
            final int creationYearToDisplay = creationDate.getYear()+1900;
            info_copyrightTitle = "2009-" + creationYearToDisplay + " " + info_copyrightTitle;
        } catch (Throwable ex) {
        }
        info_preference.setTitle(info_title);
        info_copyRightPreference.setTitle(info_copyrightTitle);
    }

    /**
     * Deletes any earlier file, creates a new one and appends the text plus a newline, so the file
     * holds exactly one export. A false from createNewFile, an IOException or any other throwable
     * returns false, and callers then skip the email step.
     */
    private static boolean writeConfigFile(Context context, String preferencesJson) {
        String outFilePath = context.getFilesDir().getPath() + "/cps_monitor_config.cr_a_b64";
        try {
            File oldFile = new File(outFilePath);
            if (oldFile.exists()) { oldFile.delete(); }
            final File file = new File(outFilePath);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // Append mode writes into an empty file here because the file was just recreated.
            // try-with-resources flushes and closes the writer even if append throws.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
                buf.append(preferencesJson);
                buf.newLine();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Installs the shared listener and calls it once with the stored value, so the summary is
     * right before any edit. The value is read with getString, so the preference must hold a
     * String, since SharedPreferences throws ClassCastException for other types. An unset key
     * reads as an empty string.
     */
    public static void bindPreferenceSummary(Preference preference) {
        if (preference == null) return;
        preference.setOnPreferenceChangeListener(changeListener);
        changeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Rebuilds the configured_servers category from stored JSON of the form
     * {servers:[{name:...}]}. Calling removeAll first keeps a reload after the editor from
     * duplicating entries. When the key is absent, a built-in list with two sample names is used.
     */
    protected void loadConfiguredServers() {
        PreferenceCategory configuredServersCategory = (PreferenceCategory)findPreference("configured_servers");
        configuredServersCategory.removeAll();
        String serversConfig = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("configured_servers",
                    "{\n" +
                                "  \"servers\":[\n" +
                                "\t{\n" +
                                "\t  \"name\": \"ciccio\"\n" +
                                "\t},\n" +
                                "\t{\n" +
                                "\t  \"name\": \"Benzina\"\n" +
                                "\t}\n" +
                                "\t]\n" +
                                "}");

        // Any parse error or missing field stops the loop silently, and the entries added before
        // the bad one stay.
        try {
            JSONObject jObj = new JSONObject(serversConfig);
            JSONArray servers = jObj.getJSONArray("servers");
            int len = servers.length();
            for (int i=0; i<len; ++i) {
                JSONObject srv = servers.getJSONObject(i);
                String srvName = srv.getString("name");
                Preference srvPreference = new Preference(getApplicationContext());
                srvPreference.setTitle(srvName);
                // Each lambda captures its own server name and JSON object, so the menu opens for
                // the entry that was tapped.
                srvPreference.setOnPreferenceClickListener(v -> {
                    return showServerMenu(srvName, srv, v);
                });
                configuredServersCategory.addPreference(srvPreference);
            }
        } catch (Throwable th) {

        }
    }

    /**
     * Stores the OCR flag with apply, which is asynchronous, mirrors it on the checkbox and picks
     * the summary for that state. The target must contain the register_ocr_service checkbox, since
     * the cast and getContext run without a null check.
     */
    public void setOcrRegistered(Object target, boolean checked) {
        CheckBoxPreference registerOcrCheckBox =
                (CheckBoxPreference)preferenceOf(target, "register_ocr_service");
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(registerOcrCheckBox.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("register_ocr_service", checked);
        editor.apply();
        registerOcrCheckBox.setChecked(checked);
        registerOcrCheckBox.setSummary(checked ? R.string.pref_ocr_service_summary_disable : R.string.pref_ocr_service_summary_enable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 7 is the request code used by openServerEditor, and only a RESULT_OK return reloads the
        // list.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            String recordName = intent.getStringExtra("result");
            loadConfiguredServers();
        }
    }

    /**
     * Seeds connection_type once, then wires the use_connection_service checkbox and sets the
     * fields' enabled state from its stored value.
     */
    public void setupConnectionType(
            Context context,
            Object target) {

        final String[] gDisableFields4Service = {"server_address", "http_port"};
        final String[] gEnableFields4Service = {"server_id"};


        // Only runs when connection_type was never stored. A true camera_device_connection becomes
        // "camera"; anything else, including a missing flag, becomes "cps".
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains("connection_type")) {
            boolean isCameraDeviceConnection = PreferenceManager.getDefaultSharedPreferences((context)).
                    getBoolean("camera_device_connection", false);
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putString("connection_type", isCameraDeviceConnection?"camera":  "cps");
            edit.apply();
        }

        // The target must contain use_connection_service and every listed field, because a null
        // from preferenceOf would throw here or in the loops below.
        Preference connectionServicePreference = preferenceOf(target, "use_connection_service");
        boolean oldServiceValue = PreferenceManager.getDefaultSharedPreferences(connectionServicePreference.getContext())
                .getBoolean("use_connection_service", false);
        connectionServicePreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    return onConnectionServiceChanged(gDisableFields4Service, target, gEnableFields4Service, preference, newValue);
                }
        );

        // With the service on, address and port are disabled and server_id enabled; with it off,
        // the reverse. The enable list has one key, so index 0 covers it.
        for (String key : gDisableFields4Service) {
            preferenceOf(target, key).setEnabled(!oldServiceValue);
        }
        preferenceOf(target, gEnableFields4Service[0]).setEnabled(oldServiceValue);
    }

    /**
     * Sets the summary from the stored flag and hands clicks to OcrPreferenceClickListener. That
     * listener reads the flag after the checkbox has toggled it.
     */
    public void setupOcrPreference(Object target) {
        Preference preference = preferenceOf(target, "register_ocr_service");
        CheckBoxPreference registerOcrCheckBox = (CheckBoxPreference)preference;
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(registerOcrCheckBox.getContext());
        if (sharedPref.getBoolean("register_ocr_service", false)) {
            preference.setSummary(R.string.pref_ocr_service_summary_disable);
        } else {
            preference.setSummary(R.string.pref_ocr_service_summary_enable);
        }
        preference.setOnPreferenceClickListener(
                new OcrPreferenceClickListener(this, sharedPref, target));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are loaded only on extra-large screens. The title colour is then set through
        // reflection on the view's private mTextColor field, and any failure there, such as the
        // field not existing, is ignored.
        if (!isNotLargeScreen(SettingsActivity.this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
            View titleView = findViewById(android.R.id.title);
            if (titleView == null) return;
            try {
                Class clazz = titleView.getClass();
                Field textColorField = clazz.getDeclaredField("mTextColor");
                textColorField.setAccessible(true);
                textColorField.setInt(titleView, getResources().getColor(R.color.black));
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts any fragment name. From API 19, PreferenceActivity launches header fragments
        // only when this returns true for them.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any existing user session is logged out on entry, and the cache has to exist before
        // onPostCreate builds the screen and reads its size.
        super.onCreate(savedInstanceState);
        UserSession.logout();
        cacheManager = new FileCache(getApplicationContext());
        enableHomeButton();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate follows onCreate, so cacheManager is already set when updateDataSummary
        // runs inside.
        buildPreferenceScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so normalisation runs for edits
        // made while this screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keys whose values are stored without surrounding whitespace
        List<String> trimmedKeys = Arrays.asList("server_address", "server_id", "auth_username",
                "auth_password", "alt_visura_server_address", "alt_visura_auth_username");
        // The listed keys are trimmed, and server_id is also lowercased and validated: " ABC "
        // becomes "abc". An invalid id only raises a toast; the value stays stored.
        if (trimmedKeys.contains(key) || "server_id".equals(key)) {
            String value = preferences.getString(key, "");
            boolean changed = false;
            if (trimmedKeys.contains(key)) {
                String trimmed = value.trim();
                if (!trimmed.equals(value)) {
                    value = trimmed;
                    changed = true;
                }
            }
            if ("server_id".equals(key)) {
                String normalized = value.toLowerCase().trim();
                if (!normalized.equals(value)) {
                    value = normalized;
                    changed = true;
                }
                if (!AlertService.isValidServerId(value)) {
                    Toast.makeText(getApplicationContext(), R.string.pref_server_id_invalid, Toast.LENGTH_LONG).show();
                }
            }
            if (changed) {
                // This write fires the listener again, but the value is already normalised then,
                // so changed stays false and the recursion stops.
                preferences.edit().putString(key, value).apply();
            }
        }
    }

    @Override
    protected void onStart() {
        // The session acquired here is released in onStop, so the two calls pair up for each
        // visible period.
        UserSession.acquire("SettingsActivity/Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        UserSession.release("SettingsActivity/Stop", getApplicationContext());
        // Every stop broadcasts the config-changed intent through LocalBroadcastManager, so only
        // receivers in this process get it, whether or not anything was edited.
        Intent intent = new Intent("com.talvavan.raltenix.AlertService.SERVICE_CONFIG_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onStop();
    }

    @Override
    public boolean onIsMultiPane() {
        // Works out the same as isLargeScreen alone: true only on extra-large screens, which
        // matches where onBuildHeaders loads headers.
        return isLargeScreen(this) && !isNotLargeScreen(SettingsActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home/up goes to the parent activity declared for this one instead of just finishing.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummary(findPreference("server_id"));
            bindPreferenceSummary(findPreference("server_address"));
            bindPreferenceSummary(findPreference("http_port"));
            bindPreferenceSummary(findPreference("auth_username"));
            bindPreferenceSummary(findPreference("auth_password"));

            Preference gFilterPref = findPreference("gates_filter");
            gFilterPref.setOnPreferenceClickListener(preference -> {
                return openGatesFilter(preference);
            });

            Preference tFilterPref = findPreference("types_filter");
            tFilterPref.setOnPreferenceClickListener(preference -> {
                return openTypesFilter(preference);
            });

            // The connection and OCR setup run with this fragment as target, so preferenceOf looks
            // keys up in the fragment's own hierarchy.
            SettingsActivity settingsActivity = (SettingsActivity)getActivity();
            Context context = settingsActivity.getApplicationContext();
            settingsActivity.setupConnectionType(context, GeneralPreferenceFragment.this);
            bindPreferenceSummary(findPreference("connection_type"));
            settingsActivity.setupOcrPreference(GeneralPreferenceFragment.this);

        }

        /**
         * The nested static class can still call the activity's private startGatesLoad through the
         * cast instance.
         */
        private boolean openGatesFilter(Preference preference) {
            ((SettingsActivity)getActivity()).startGatesLoad(preference);
            return true;
        }

        private boolean openTypesFilter(Preference preference) {
            SettingsActivity settingsActivity = (SettingsActivity)this.getActivity();
            settingsActivity.showTypesDialog(preference);
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ServicePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_service);
            Preference deletePref = findPreference("delete_data");
            // The activity is fetched once and captured by the click lambdas below, which hand it
            // to the static and instance handlers.
            SettingsActivity settingsActivity = (SettingsActivity)getActivity();
            settingsActivity.updateDataSummary(deletePref);
            deletePref.setOnPreferenceClickListener(preference -> clearData(preference));
            bindPreferenceSummary(findPreference("keep_days"));
            final Preference savePref = findPreference("save_settings_and_send");
            savePref.setOnPreferenceClickListener(preference -> sendSettings(settingsActivity, preference));
            final Preference wipePreference = findPreference("wipe_app_and_restart");
            wipePreference.setOnPreferenceClickListener(preference -> confirmWipeApp(settingsActivity, preference));
        }

        /**
         * Same clearing as the activity's clearLocalData, reaching cacheManager through the
         * activity.
         */
        private boolean clearData(Preference preference) {
            SettingsActivity settingsActivity = (SettingsActivity)this.getActivity();
            AlertDatabase db = new AlertDatabase(settingsActivity.getApplicationContext());
            db.open();
            db.clearAlerts();
            db.close();
            settingsActivity.cacheManager.clear();
            settingsActivity.updateDataSummary(preference);
            Toast.makeText(
                    settingsActivity.getApplicationContext(),
                    R.string.pref_deleted,
                    Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean sendSettings(SettingsActivity settingsActivity, Preference preference) {
            Context context = settingsActivity.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String preferencesJson = preferencesToJson(preferences);
            // The fully qualified name is needed because the imported BackgroundTask is the
            // support package's class. Here the JSON goes through encrypt instead of plain Base64.
            preferencesJson = com.talvavan.raltenix.BackgroundTask.encrypt(preferencesJson);
            if (writeConfigFile(context, preferencesJson)) {
                String outFilePath = context.getFilesDir().getPath() + "/cps_monitor_config.cr_a_b64";
                File outFile = new File(outFilePath);
                if (outFile.exists() && outFile.canRead()) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "android@vendor.example" });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "CPS Monitor - settings");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "CPS Monitor - settings - Write here why you are sending to developer.\nThanks\n\n");

                    emailIntent.setType("text/plain");
                    Uri fileUri = null;
                    if (Build.VERSION.SDK_INT < 24) {
                        fileUri = Uri.fromFile(outFile);
                    } else {
                        String packageName = context.getPackageName();
                        fileUri = FileProvider.getUriForFile(context, packageName + ".provider", outFile);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    this.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
                } else {
                    Toast toast = Toast.makeText(context, "Not found", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            return true;
        }

        private static boolean confirmWipeApp(SettingsActivity settingsActivity, Preference preference) {
            final Context context = settingsActivity.getApplicationContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    settingsActivity,
                    2131886082);
            builder.setTitle(R.string.pref_confirm_cps_service_enable_title)
                    .setMessage(R.string.pref_confirm_wipe)
                    .setPositiveButton(R.string.pref_confirm_cps_ok,
                            (dialog, which) -> wipeAndRestartApp(context, settingsActivity, dialog, which))
                    .setNegativeButton(R.string.pref_confirm_cps_cancel,
                            (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();
            return true;
        }

        /**
         * Works like the activity's wipeAndRestart: commit writes the cleared preferences
         * synchronously before System.exit, and the alarm relaunches AlertListActivity 100 ms
         * later.
         */
        private static void wipeAndRestartApp(Context context, SettingsActivity settingsActivity, DialogInterface dialog, int i) {
            AlertDatabase db = new AlertDatabase(context);
            db.open();
            db.clearAlerts();
            db.close();
            settingsActivity.cacheManager.clear();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean result = preferences.edit().clear().commit();
            int pendingIntentId = 123456;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, new Intent
                            (context, AlertListActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            System.exit(0);
        }

        private static void dismissDialog(DialogInterface dialog, int id) {
            dialog.dismiss();
        }

    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummary(findPreference("notifications_new_alert_ringtone"));
            // The shared listener formats this value like any plain string, or through the {1}
            // template if the XML summary has one.
            bindPreferenceSummary(findPreference("ignore_late_alert_time"));
        }

    }

    /**
     * This fragment shows advanced preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);

            bindPreferenceSummary(findPreference("alt_visura_server_address"));
            bindPreferenceSummary(findPreference("alt_visura_http_port"));
            bindPreferenceSummary(findPreference("alt_visura_auth_username"));
            // The key contains "password", so its summary shows mask characters instead of the
            // text.
            bindPreferenceSummary(findPreference("alt_visura_auth_password"));
        }
    }

    /**
     * This fragment shows information preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class InfoPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_information);

            SettingsActivity settingsActivity = (SettingsActivity)getActivity();
            Preference info_preference = findPreference("pref_static_app_version");
            Preference info_copyRightPreference = findPreference("pref_static_app_copyright");
            String info_title = info_preference.getTitle().toString();
            String info_copyrightTitle = info_copyRightPreference.getTitle().toString();
            // A failed package lookup leaves both titles as they are in the XML; getYear counts
            // from 1900.
            try {
                PackageInfo info = settingsActivity.getPackageManager().getPackageInfo(
                        settingsActivity.getPackageName(), 0);
                String version = info.versionName;
                final long apkCreationTime = 1730806238667L;
                final Date creationDate = new Date(apkCreationTime);

                info_title += " v." + version;
                final int creationYearToDisplay = creationDate.getYear()+1900;
                info_copyrightTitle = "2009-" + creationYearToDisplay + " " + info_copyrightTitle;
            } catch (Throwable ex) {
            }
            info_preference.setTitle(info_title);
            info_copyRightPreference.setTitle(info_copyrightTitle);


        }
    }
    /**
     * Fetches the gate list and shows a multi-choice filter. onPreExecute logs in, from stored
     * credentials or through a login dialog, and shows a progress dialog. The fetch runs on the
     * worker thread. showGateChoices logs out again if this task logged in, then builds the dialog
     * whose OK button saves the filter.
     */
    private class GatesLoadTask extends BackgroundTask {
        private RalteNixDialog progressDialog;
        /**
         * Set once this task has logged in, so showGateChoices knows to log out again.
         */
        private boolean loggedIn = false;
        private Preference preference = null;

        public void setPreference(Preference preference) {
            this.preference = preference;
        }

        /**
         * Row 0 is "all gates": when it is checked, the stored filter is empty, which means no
         * filtering. Otherwise the checked rows from 1 up are joined with commas. gates[idx] is a
         * Spanned from Html.fromHtml, so concatenation keeps only its text, without the markup.
         */
        private void saveGates(final CharSequence[] gates, Preference preference,
                               SharedPreferences preferences,
                               DialogInterface dialog, int id) {
            String newFilter = "";
            SparseBooleanArray picks = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
            if (picks.get(0)) {

            } else {
                for (int idx = 1; idx < gates.length; ++idx) {
                    if (!picks.get(idx)) continue;

                    if (!newFilter.isEmpty()) {
                        newFilter += ",";
                    }
                    newFilter += gates[idx];
                }
            }
            // Updates the outer field so its value follows the saved filter; commit stores the
            // filter synchronously.
            gatesFilter = newFilter;

            preference.setSummary(gatesFilter);

            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("gates_filter", gatesFilter);
            ed.commit();
        }

        private static void closeDialog(DialogInterface dialog, int id) {
            dialog.cancel();
        }

        /**
         * Reads the two fields of the inflated login layout and logs in with their untrimmed text,
         * while the stored-credential path trims.
         */
        private void submitLogin(DialogInterface dialog, int which) {
            EditText usernameInput = ((AlertDialog)dialog).findViewById(R.id.login_username);
            EditText passwordInput = ((AlertDialog)dialog).findViewById(R.id.login_password);
            UserSession.login(usernameInput.getText().toString(), passwordInput.getText().toString());
            loggedIn = true;
            dialog.cancel();
        }

        /**
         * Cancelling the login closes the whole settings activity.
         */
        private void closeActivity(DialogInterface dialog, int which) {
            SettingsActivity.this.finish();
        }

        /**
         * The session opened for the fetch is closed first, whatever the outcome. A missing
         * progress dialog, or one whose dismiss throws, ends here without showing anything.
         */
        protected void showGateChoices(AlertService.GateInfo[] result) {
            if (loggedIn) {
                UserSession.logout();
            }
            if (progressDialog == null) return;
            try {
                progressDialog.dismiss();
            } catch (Throwable ex) {
                return;
            }
            boolean error = false;
            int messageResource = R.string.pref_gate_unknown_error;
            // A null result is an error. A non-null result must have at least one element, and an
            // error result needs a second element whose name carries the reason;
            // "authentication_failed" selects the unauthorised message.
            if (result == null) {
                error = true;
            } else {
                if (result[0].equals("error") || result[0].name.equals("error")) {
                    error = true;
                    if (result[1].name.equals("authentication_failed")) {
                        messageResource = R.string.pref_gate_error_unauthorized;
                    }
                }
            }
            if (error) {
                AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this,
                                2131886082)
                        .setTitle(R.string.ocr_service_title)
                        .setMessage(
                                getResources().getString(R.string.pref_gate_error) + ": " +
                                        getResources().getString(messageResource))
                        .setNeutralButton(R.string.dialog_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                ad.create().show();
                return;
            }

            super.onPostExecute(result);
            // Row 0 is the translated "all gates" entry, and the rows after it follow result
            // order, with offline gates struck through in gray.
            final ArrayList<CharSequence> gates = new ArrayList<>();
            String allTrans = getResources().getString(R.string.pref_all_gates);
            final CharSequence all = Html.fromHtml(allTrans);
            gates.add(all);

            for (AlertService.GateInfo gi : result) {
                if (!gi.online) {
                    gates.add(Html.fromHtml(
                            "<span style='background-color: white; color: gray; text-decoration: line-through;'>" + gi.name + "</span>"));
                } else {
                    gates.add(Html.fromHtml(
                            "<span style='background-color: white; color: black;'>" + gi.name + "</span>"));
                }
            }

            final SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            String gatesToFilter = preferences.getString("gates_filter", "");
            gatesToFilter = gatesToFilter.trim();
            final String [] gatesFilter = gatesToFilter.split(",");
            // Mask index i+1 belongs to gate i. An empty stored filter checks every row; otherwise
            // only the named gates are checked. With gates A,B,C and stored "A,C", the mask is
            // [false,true,false,true].
            boolean [] alertMask = new boolean[result.length + 1];
            boolean allSelected = gatesToFilter.isEmpty();
            for (int i=0; i<result.length; ++i) {
                String gateName = result[i].name;
                boolean selected = allSelected;
                for (String name : gatesFilter) {
                    if (name.equals(gateName)) { selected = true; break; }
                }
                alertMask[i+1] = selected;
            }
            alertMask[0] = allSelected;
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,
                            2131886082
            );
            builder.setTitle(R.string.pref_filter_gates);
            final Preference preference = this.preference;
            final CharSequence [] gatesList = gates.toArray(new CharSequence[gates.size()]);
            builder.setMultiChoiceItems(gatesList, alertMask,
                    (dialog, which, isChecked) -> {
                        if (which == 0) {
                            if (isChecked) {
                                for (int i=1; i<gatesList.length; ++i) {
                                    alertMask[i] = true;
                                    ((AlertDialog)dialog).getListView().setItemChecked(i, true);
                                }
                            } else {
                                for (int i=1; i<gatesList.length; ++i) {
                                    alertMask[i] = false;
                                    ((AlertDialog)dialog).getListView().setItemChecked(i, false);
                                }
                            }
                        } else {
                            ((AlertDialog)dialog).getListView().setItemChecked(0, false);
                        }
                    });
            builder.setPositiveButton(R.string.settings_ok_button,
                    (dialog, which) -> {
                        saveGates(gatesList, preference, preferences, dialog, which);
                    })
                    .setNegativeButton(R.string.pref_confirm_cps_cancel,
                            (dialog, which) -> {
                                closeDialog(dialog, which);
                            }
                    );
            // The result of create() is discarded, and show() builds and displays a dialog of its
            // own.
            builder.create();
            builder.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadGatesInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showGateChoices((AlertService.GateInfo[]) result);
        }

        protected AlertService.GateInfo[] loadGatesInBackground(Void... params) {
            // The thread policy applies only to this worker thread and lifts StrictMode limits for
            // whatever fetchGatesList does here.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            return AlertService.fetchGatesList(SettingsActivity.this.getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final Context context = getApplicationContext();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    context);
            // With always_ask_auth set, a login dialog appears only when no session exists; its
            // Login button logs in and Annulla closes settings. Without it, the stored credentials
            // are trimmed and logged in directly.
            final boolean alwaysAskAuth = prefs.getBoolean("always_ask_auth", false);
            if (alwaysAskAuth) {
                if (!UserSession.isLoggedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SettingsActivity.this,
                            2131886082
                    );
                    LayoutInflater inflater = SettingsActivity.this.getLayoutInflater();
                    builder.setView(inflater.inflate(R.layout.dialog_login_fields, null))
                        .setPositiveButton("Login", (dialog, which) -> {
                            submitLogin(dialog, which);
                        })
                        .setNegativeButton("Annulla", (dialog, which) -> {
                            closeActivity(dialog, which);
                        });
                    try {
                        // Showing a dialog on a finishing activity fails, so that case is skipped;
                        // other errors are only logged.
                        if (!SettingsActivity.this.isFinishing()) { builder.show(); }
                    } catch (Throwable ex) {
                        Log.e(TAG, "Error trying to ask for login");
                    }
                }
            } else {
                String auUsername = prefs.getString("auth_username", "");
                auUsername = auUsername.trim();
                String auPassword = prefs.getString("auth_password", "");
                auPassword = auPassword.trim();
                UserSession.login(auUsername, auPassword);
                loggedIn = true;
            }

            // Created after the login step, and dismissed by showGateChoices when the fetch
            // returns.
            progressDialog = RalteNixDialog.create(SettingsActivity.this,
                    getResources().getString(R.string.main_wait_progress_title),
                    getResources().getString(R.string.pref_loading_info),
                    true, false);
        }
    }
}
