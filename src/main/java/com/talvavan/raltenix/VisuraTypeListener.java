/*
 * Adjusts the visura dialog whenever another type is picked. It shows the type's description,
 * swaps the plate type choices for dtt2 and dtt4, sets the plate hint and toggles the optional
 * sections. keys and labels are the filtered lists from setupVisuraDialog, so one spinner position
 * indexes both.
 */
package com.talvavan.raltenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

class VisuraTypeListener implements AdapterView.OnItemSelectedListener {
    final ArrayList keys;
    final DialogInterface dialog;
    final ArrayList labels;
    final Activity activity;
    final Spinner visuraTypeSpinner;
    final Spinner inputTypeSpinner;
    final ImageView iconView;

    VisuraTypeListener(ArrayList keys, DialogInterface dialog, ArrayList labels, Activity activity, Spinner visuraTypeSpinner, Spinner inputTypeSpinner, ImageView iconView) {
        this.keys = keys;
        this.dialog = dialog;
        this.labels = labels;
        this.activity = activity;
        this.visuraTypeSpinner = visuraTypeSpinner;
        this.inputTypeSpinner = inputTypeSpinner;
        this.iconView = iconView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position indexes the filtered keys, in the same order as the spinner's adapter.
        String visuraType = (String)keys.get(position);

        TextView description = ((AlertDialog)dialog).findViewById(R.id.visuraDescription);
        description.setText((CharSequence)labels.get(position));

        Spinner inputType = ((AlertDialog) dialog).findViewById(R.id.plateType);

        // dtt2 and dtt4 each get their own plate type entries, and CarPlateVisura.inputTypes is
        // replaced with the matching key list, so onVisuraConfirmed maps the plate type position
        // to the right key. Other types keep whatever was set last.
        if (visuraType.equals("dtt2")) {
            inputType.setAdapter(ArrayAdapter.createFromResource(
                    activity.getApplicationContext(),
                    2130903052,
                    android.R.layout.simple_spinner_dropdown_item
            ));

            CarPlateVisura.inputTypes = Arrays.asList(activity.getApplicationContext().getResources().getStringArray(2130903053));
        } else if (visuraType.equals("dtt4")) {
            inputType.setAdapter(ArrayAdapter.createFromResource(
                    activity.getApplicationContext(),
                    2130903048,
                    android.R.layout.simple_spinner_dropdown_item
            ));

            CarPlateVisura.inputTypes = Arrays.asList(activity.getApplicationContext().getResources().getStringArray(R.array.eucaris_input_types_keys));
        }

        AutoCompleteTextView carPlate = ((AlertDialog)dialog).findViewById(R.id.carPlate);
        // dtt2 and dtt3 use the citizenship hint; all other types use the plate hint.
        carPlate.setHint(visuraType.equals("dtt3") || visuraType.equals("dtt2") ? R.string.carplate_citizenship_hint : R.string.carplate_hint);

        // The tax-code button depends on both spinners, so it is recomputed here too. The sections
        // below appear by type: vehicle type for dtt0 and dtt1, EUCARIS type for dtt4 and dtt5,
        // country for dtt4 and dtt2, plate type for dtt2, dtt4 and dtt5.
        CarPlateVisura.updateFieldVisibility(inputTypeSpinner, visuraTypeSpinner, iconView, keys);

        ((AlertDialog)dialog).findViewById(R.id.vehicleSpinnerLayout).setVisibility(visuraType.equals("dtt0") || visuraType.equals("dtt1") ? View.VISIBLE : View.GONE);
        ((AlertDialog)dialog).findViewById(R.id.visuraEucarisTypeLayout).setVisibility(visuraType.equals("dtt4") || visuraType.equals("dtt5") ? View.VISIBLE : View.GONE);
        ((AlertDialog)dialog).findViewById(R.id.visuraEucarisCountryLayout).setVisibility(visuraType.equals("dtt4") || visuraType.equals("dtt2") ? View.VISIBLE : View.GONE);
        ((AlertDialog)dialog).findViewById(R.id.plateTypeLayout).setVisibility(visuraType.equals("dtt4") || visuraType.equals("dtt5") || visuraType.equals("dtt2") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // With no selection the description is cleared, and every other field keeps its state.
        TextView description = ((AlertDialog)dialog).findViewById(R.id.visuraDescription);
        description.setText("");
    }
}
