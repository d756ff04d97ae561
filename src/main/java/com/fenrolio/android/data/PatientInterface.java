/*
 * Patient identity fields; only the two name getters need a Context.
 */
package com.fenrolio.android.data;

import android.content.Context;

import org.joda.time.LocalDate;

public interface PatientInterface {
    String getFirstAndMiddleName(Context context);
    String getLastName(Context context);
    LocalDate getDob();
    String getMrn();
    String getCellPhone();
}
