/*
 * Reacts to a new plate input type in the visura dialog. It sets the upper-cased type as the plate
 * field's hint and recomputes whether the tax-code button is shown.
 */
package com.talvavan.raltenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;

class PlateTypeListener implements AdapterView.OnItemSelectedListener {
    final DialogInterface dialog;
    final Spinner inputTypeSpinner;
    final Spinner visuraTypeSpinner;
    final ImageView iconView;
    final ArrayList keys;

    PlateTypeListener(DialogInterface dialog, Spinner inputTypeSpinner, Spinner visuraTypeSpinner, ImageView iconView, ArrayList keys) {
        this.dialog = dialog;
        this.inputTypeSpinner = inputTypeSpinner;
        this.visuraTypeSpinner = visuraTypeSpinner;
        this.iconView = iconView;
        this.keys = keys;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // E.g. choosing Codice fiscale sets the hint CODICE FISCALE and, under dtt2, shows the
        // tax-code button.
        String type = parent.getItemAtPosition(position).toString().toUpperCase();

        AutoCompleteTextView textView = ((AlertDialog) dialog).findViewById(R.id.carPlate);
        textView.setHint(type);

        CarPlateVisura.updateFieldVisibility(inputTypeSpinner, visuraTypeSpinner, iconView, keys);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
