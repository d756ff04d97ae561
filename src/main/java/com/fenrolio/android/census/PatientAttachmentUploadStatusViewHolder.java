/*
 * Holds the patient-name and upload-status TextViews, looked up by id once from each inflated row,
 * so that the adapter can bind them without searching the row again.
 */
package com.fenrolio.android.census;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.R;

class PatientAttachmentUploadStatusViewHolder extends RecyclerView.ViewHolder {
    TextView patientNameTextView;
    TextView uploadStatusTextView;

    public PatientAttachmentUploadStatusViewHolder(View itemView) {
        super(itemView);

        patientNameTextView = itemView.findViewById(R.id.patientNameTextView);
        uploadStatusTextView = itemView.findViewById(R.id.uploadStatusTextView);
    }
}
