/*
 * Runnable that writes loaded visit details into a visit row on the UI thread. It overwrites the
 * row's "loading" placeholders with diagnosis and charge names and, outside patient-history mode,
 * sets the patient name. It first checks that the row still shows the same visit, because the
 * adapter may have rebound the recycled row while loading ran.
 */
package com.fenrolio.android;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Visit;

import org.apache.commons.lang.StringUtils;

public final class VisitHxFieldUpdater implements Runnable
{
    final private DataPackageVisit dataPackage;
    final private Visit visitWithInfo;
    final private Context context;

    public VisitHxFieldUpdater(DataPackageVisit dataPackage, Visit visitWithInfo, Context context)
    {
        this.dataPackage = dataPackage;
        this.visitWithInfo = visitWithInfo;
        this.context = context;
    }

    public final void run()
    {
        { // making sure this dp is still relevant to the visitCellView
            // If the holder now shows a different visit, writing here would put this visit's data
            // into another row.
            if (dataPackage.getVisit().getId() != dataPackage.getVisitHolder().getVisit().getId())
            {
                return;
            }
        }

        if (this.visitWithInfo == null)
        {
            PMDUtils.logComment("Somehow a null visit was passed into VisitHxFieldUpdater - can't populate ICDs and CPTs in visit cell." );
            return;
        }
        // In patient-history mode the name field holds the creator's initials and location, which
        // onBindViewHolder set, so the name is not overwritten.
        if (dataPackage.getPatient() != null && !dataPackage.isPatientVisitHx())
        {
            dataPackage.getVisitHolder().patientName.setText(StringUtils.upperCase(StringUtils.trim(dataPackage.getPatient().getName(context))));
        }
        dataPackage.getVisitHolder().diagnoses.setText(this.visitWithInfo.getDiagnosisNamesString(context));
        // Charge names are joined with newlines so each charge sits on its own line.
        dataPackage.getVisitHolder().charges.setText(this.visitWithInfo.getChargeNamesString(context, "\n"));
    }
}
