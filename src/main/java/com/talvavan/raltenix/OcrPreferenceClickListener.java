/*
 * Handles clicks on the OCR registration checkbox for a target that is either an activity or a
 * fragment. The two dialog handlers reach that target through their parent field. A checked box
 * asks for confirmation first, and an unchecked one requests unregistration at once.
 */
package com.talvavan.raltenix;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;

class OcrPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity activity;
    final SharedPreferences preferences;
    final Object target;

    OcrPreferenceClickListener(SettingsActivity activity, SharedPreferences preferences,
                               Object target) {
        this.activity = activity;
        this.preferences = preferences;
        this.target = target;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A CheckBoxPreference toggles and stores its value before it calls its click listener, so
        // this is the state the user just chose, not the previous one.
        boolean oldValue = preferences.getBoolean("register_ocr_service", false);
        // if enabled ask confirmation
        if (oldValue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.activity,
                    2131886082);
            builder.setTitle(R.string.pref_confirm_cps_service_enable_title)
                    .setMessage(R.string.pref_confirm_ocr_service_disable)
                    .setPositiveButton(R.string.pref_confirm_cps_ok,
                            new OcrEnableListener(this))
                    .setNegativeButton(R.string.pref_confirm_cps_cancel,
                            new OcrDisableListener(this));
            builder.create().show();
        } else {
            // Reached only when the value read is false, so this asks the service to unregister,
            // with no dialog.
            activity.setOcrService(target, oldValue);
        }
        return true;
    }
}
