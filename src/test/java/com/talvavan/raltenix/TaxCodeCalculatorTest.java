/*
 * One Robolectric test of the tax-code form reached from the lookup dialog opened from the main
 * menu. Choosing the DTT3 type shows the tax-code icon. Filling the form and confirming it writes
 * the computed code into the plate field, and tapping the icon again fills the form back from that
 * code.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TaxCodeCalculatorTest {
    /** Lookup dialog from the menu, dtt3, the tax-code icon: the form gives the code in the plate
     *  field, and that code fills the form when the icon is tapped again. */
    @Test
    public void formGivesTheCodeInThePlateField() throws Exception {
        AppHost host = new AppHost();
        host.startLauncher();
        host.run(Duration.ofMillis(500));
        host.menu("action_visus");
        host.run(Duration.ofMillis(200));

        AlertDialog lookup = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner types = lookup.findViewById(R.id.visuraTypeSpinner);
        // Index 5 holds only while the type keys keep the order given here.
        types.setSelection(5); // keys: ania, mininterno, dtt0, dtt1, dtt2, dtt3, ...
        host.run(Duration.ofMillis(200));
        assertEquals("DTT3", types.getSelectedItem());
        View icon = lookup.findViewById(R.id.fiscalCode);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        host.run(Duration.ofMillis(200));

        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.taxcodeLastName)).setText("Rossi");
        ((EditText) form.findViewById(R.id.taxcodeName)).setText("Mario");
        ((RadioButton) form.findViewById(R.id.taxcodeSexM)).setChecked(true);
        form.findViewById(R.id.taxcodeBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January: 1 January 1980.
        picker.updateDate(1980, 0, 1);
        // The picker's positive button hands the date back to the form before the form itself is
        // confirmed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) form.findViewById(R.id.taxcodeCity)).setText("ROMA");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(200));

        EditText plate = lookup.findViewById(R.id.carPlate);
        // The code computed from Rossi, Mario, male, 1 January 1980 and ROMA.
        assertEquals("RSSMRA80A01H501U", plate.getText().toString());

        icon.performClick();
        host.run(Duration.ofMillis(200));
        AlertDialog filled = (AlertDialog) ShadowDialog.getLatestDialog();
        // Refilled from the code itself, so surname and name come back as their three-letter code
        // parts, while the city comes back whole.
        assertEquals("RSS", ((EditText) filled.findViewById(R.id.taxcodeLastName)).getText().toString());
        assertEquals("MRA", ((EditText) filled.findViewById(R.id.taxcodeName)).getText().toString());
        assertEquals("ROMA", ((EditText) filled.findViewById(R.id.taxcodeCity)).getText().toString());
    }
}
