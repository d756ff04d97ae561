package com.fenrolio.android;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    private OnDateSetListener datePickerListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The "year", "month" and "day" arguments each override one part of today's date. The
        // month is zero-based like Calendar.MONTH, so 0 means January.
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey("year")) {
                year = args.getInt("year");
            }
            if (args.containsKey("month")) {
                month = args.getInt("month");
            }
            if (args.containsKey("day")) {
                day = args.getInt("day");
            }
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setDatePickerListener(OnDateSetListener listener) {
        datePickerListener = listener;
    }

    // Called when date of the dialog is selected
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The listener set with setDatePickerListener is lost when the fragment is recreated, so a
        // date picked then is not passed on.
        if (datePickerListener != null) {
            datePickerListener.onDateSet(view, year, month, day);
        }
    }
}
