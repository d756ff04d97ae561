/*
 * Callback that receives further batches of Patient records as lists.
 */
package com.fenrolio.android.database;

import com.fenrolio.android.data.Patient;

import java.util.List;

public interface QueryResultsHandler {
    void addMore(List<Patient> more);
}
