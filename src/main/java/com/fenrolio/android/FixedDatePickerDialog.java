package com.fenrolio.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.joda.time.LocalDate;

/**
 * DatePickerDialog that reports the date the user sees. A value typed into one of the picker's
 * fields is only committed when that field loses focus, so the focus is cleared before the
 * positive button reads the date.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

    /**
     * monthOfYear is 0-based, as in DatePicker.
     */
    public FixedDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    /**
     * Starts on the given date; Joda months are 1-based, so one is subtracted for the picker.
     */
    public FixedDatePickerDialog(Context context, OnDateSetListener listener, LocalDate date) {
        this(context, listener, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            getDatePicker().clearFocus();
        }

        super.onClick(dialog, which);
    }
}
