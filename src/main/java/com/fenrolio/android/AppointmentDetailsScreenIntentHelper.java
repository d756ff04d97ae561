/*
 * Builds and reads the intent that opens AppointmentDetailsScreen, storing the appointment and an
 * is-from-visit flag under the same extra keys the screen reads in onCreate; each with method
 * returns this helper so calls chain.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.Appointment;

public class AppointmentDetailsScreenIntentHelper
	extends ActivityIntentHelper<AppointmentDetailsScreenIntentHelper>
{
	protected AppointmentDetailsScreenIntentHelper(Context callingContext)
	{
		super(callingContext, AppointmentDetailsScreen.class);
	}

	protected AppointmentDetailsScreenIntentHelper(Intent existingIntent)
	{
		super(existingIntent);
	}

	public Appointment getAppointment() {
		// Yields null when no appointment was set, and the screen then finishes at once.
		return (Appointment) getIntent().getSerializableExtra("appointment");
	}

	public AppointmentDetailsScreenIntentHelper withAppointment(Appointment appointment) {
		getIntent().putExtra("appointment", appointment);
		return this;
	}

	public boolean getIsFromVisit() {
		// Defaults to false, so the create-visit button keeps its normal label.
		return getIntent().getBooleanExtra("isFromVisit", false);
	}

	public AppointmentDetailsScreenIntentHelper withIsFromVisit(boolean isFromVisit) {
		getIntent().putExtra("isFromVisit", isFromVisit);
		return this;
	}

	public AppointmentDetailsScreenIntentHelper withIsFromVisit() {
		return withIsFromVisit(true);
	}
}
