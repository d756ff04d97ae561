/*
 * Handler that does the slow part of binding a visit row on the thread of the Looper it is given.
 * Each message carries a DataPackageVisit from VisitsAdapter. The handler fills in missing
 * diagnosis and charge ids and the patient from the database, loads the diagnosis and charge lists
 * so their caches are ready, and then posts a VisitHxFieldUpdater to the UI thread to update the
 * row.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseAdapter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.util.Threading;

public final class VisitICDAndCPTLoaderHandler extends Handler
{
    final private Context context;

    public VisitICDAndCPTLoaderHandler(Looper looper, Context context)
    {
        super(looper);
        // The application context is stored instead of the passed one, so queued messages do not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public final void handleMessage(Message message)
    {
        DataPackageVisit dataPackage = (DataPackageVisit) message.obj;
        Visit visitForPopulation = dataPackage.getVisit();
        { // making sure this dp is still relevant to the visitCellView
            // Skips all database work if the row was rebound to another visit after this message
            // was sent. The updater repeats the check, because the row can change again while this
            // method runs.
            if (visitForPopulation.getId() != dataPackage.getVisitHolder().getVisit().getId())
            {
                return;
            }
        }

        // Extras are loaded only when either id list is still null. Otherwise the visit already
        // carries them.
        final boolean populateSynchronous = visitForPopulation.getDiagnosisIds() == null || visitForPopulation.getChargeIds() == null;
        if (populateSynchronous)
        {
            DatabaseAdapter db = DatabaseAdapter.get(context);
            DatabaseHelper.get().getVisits().populateExtrasForVisit(visitForPopulation, db, context);
        }
        if (dataPackage.getPatient() == null)
        {
            // The patient is looked up only when the adapter had none, either from a static
            // patient or from the visit's cache.
            dataPackage.setPatient(DatabaseHelper.get().getPatients().getPatient(visitForPopulation.getPatientId(), context, true));
        }
        { // force cacheing on BG Thread
            // this lets us ensure UI Thread-speed later
            DatabaseHelper.get().getDiagnoses().getList(context);
            // After these calls the adapter's isCacheAlreadyLoaded checks pass, so later binds can
            // show names at once without the loading placeholder.
            DatabaseHelper.get().getCharges().getList(context);
        }

        // View changes must run on the UI thread, so the row update is posted there.
        Threading.runOnUiThread(new VisitHxFieldUpdater(dataPackage, visitForPopulation, context));
    }
}
