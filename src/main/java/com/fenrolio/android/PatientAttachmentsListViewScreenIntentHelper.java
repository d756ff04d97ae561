/*
 * Builds and reads the intent for PatientAttachmentsListViewScreen, storing the patient and the
 * untethered attachment list as serializable extras under fixed keys. A helper made from a Context
 * starts a new intent for that screen, while one made from an Intent reads an existing one, as the
 * screen does in onCreate. The "untetheredAttachments" key is also the one the screen's finish
 * uses for its result.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;

import java.util.ArrayList;

public class PatientAttachmentsListViewScreenIntentHelper
     extends ActivityIntentHelper<PatientAttachmentsListViewScreenIntentHelper> {

   protected PatientAttachmentsListViewScreenIntentHelper(Context context) {
      super(context, PatientAttachmentsListViewScreen.class);
   }

   protected PatientAttachmentsListViewScreenIntentHelper(Intent intent) {
      super(intent);
   }

   @Override
   public ActivityForResultHelper forActivityResult() {
      return super.forActivityResult();
   }

   public Patient getPatient() {
      return (Patient) getIntent().getSerializableExtra("patient");
   }

   public PatientAttachmentsListViewScreenIntentHelper withPatient(Patient patient) {
      getIntent().putExtra("patient", patient);
      return this;
   }

   public ArrayList<PatientAttachment> getUntetheredAttachments() {
      // Returns null when the extra was never set, as with the patient-only newIntent.
      return (ArrayList<PatientAttachment>) getIntent().getSerializableExtra("untetheredAttachments");
   }

   public PatientAttachmentsListViewScreenIntentHelper withUntetheredAttachments(ArrayList<PatientAttachment> untetheredAttachments) {
      getIntent().putExtra("untetheredAttachments", untetheredAttachments);
      return this;
   }
}
