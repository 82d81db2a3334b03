/*
 * Receives the date chosen in the birth-date picker and stores it as the shared
 * CarPlateVisura.selectedBirthDate, which tax-code generation reads. It also shows that date in
 * the bound text field in the device's long date format.
 */
package com.talvavan.raltenix;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;

class BirthDateListener implements DatePickerDialog.OnDateSetListener {
    final Context context;
    final EditText text;

    BirthDateListener(Context context, EditText text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker's month is 0-based, as Calendar.MONTH expects. The time is set to midnight so
        // only the day matters.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        CarPlateVisura.selectedBirthDate = calendar.getTime();

        DateFormat formatter = android.text.format.DateFormat.getLongDateFormat(context);
        text.setText(formatter.format(CarPlateVisura.selectedBirthDate));
    }
}
