/*
 * Exposes a patient id and four TextViews for visit details.
 */
package com.fenrolio.android.census;

import android.widget.TextView;

public interface LastVisitContainer {
    long getPatientId();

    TextView getLastVisit();

    TextView getBadges();

    TextView getRounding();

    TextView getCellPhone();
}
