/*
 * Loads one patient by id through PMDAsyncTask with the DATABASE work type, then hands the result
 * to onPatientLoaded.
 */
package com.fenrolio.android.async;

import android.content.Context;

import com.fenrolio.android.data.Patient;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.Threading;

public abstract class LoadPatientTask extends PMDAsyncTask<Void, Patient> {

	final Context context;
	final long patientId;

	public LoadPatientTask(Context context, long patientId) {
		super(Threading.WorkType.DATABASE);
		this.context = context;
		this.patientId = patientId;
	}

	@Override
	protected Patient doInBackground(Void aVoid) {
		// Reads through the shared DatabaseHelper instance, passing false as the third argument to
		// getPatient.
		return DatabaseHelper.get().getPatients().getPatient(patientId, context, false);
	}

	/**
	 * Final, so subclasses receive the result only through onPatientLoaded.
	 */
	@Override
	protected final void onPostExecute(Patient patient) {
		onPatientLoaded(patient);
	}

	protected abstract void onPatientLoaded(Patient patient);
}
