/*
 * Lists per-patient attachment upload progress or errors, showing at most ten rows. The public
 * dataSet must be assigned before the RecyclerView asks for the item count. Each bound row
 * underlines the patient name and makes it clickable: the patient is loaded on a background
 * thread, then the patient screen opens on the main thread. The status text reads "uploading...",
 * or "error - retrying..." with its first part in red.
 */
package com.fenrolio.android.census;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.PatientScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.data.AttachmentsUploadingProgress;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.ui.utils.PMDUiUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PatientAttachmentUploadStatusAdapter extends RecyclerView.Adapter<PatientAttachmentUploadStatusViewHolder> {

    /** Maximum number of rows shown. */
    private static final int MAX_ROWS_TO_SHOW = 10;

    /** The context to use for displays and whatnot. */
    private final Context context;
    /** The rows to show. */
    public List<AttachmentsUploadingProgress.PatientUploadOrErrorCountRow> dataSet;

    /**
     * Passed straight to ForegroundColorSpan, so it must hold a colour value rather than a
     * resource id.
     */
    private final int redColorResource;

    public PatientAttachmentUploadStatusAdapter(Context context, int redColorResource) {
        this.context = context;
        this.redColorResource = redColorResource;
    }

    @Override
    public PatientAttachmentUploadStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.census_list_item_attachment_upload_status, parent, false);
        return new PatientAttachmentUploadStatusViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PatientAttachmentUploadStatusViewHolder holder, int position) {
        // Only positions below the capped item count are bound, so rows after the tenth in dataSet
        // are never shown.
        final AttachmentsUploadingProgress.PatientUploadOrErrorCountRow row = dataSet.get(position);
        holder.patientNameTextView.setText(row.patientName);

        // showing patient name with underline, if clicked it should open patient's profile
        holder.patientNameTextView.setOnClickListener(onClickView -> {
            // fetching patient asynchronously and navigating to patient's screen on main thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The database lookup runs on a new single-thread executor created for each click. The
            // Handler on the main looper brings the result back so the activity is started on the
            // UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                Patient patient = DatabaseHelper.get().getPatients().getPatient(
                        row.patientId, context, false);

                // The patient screen opens with visit creation turned off and marked as coming
                // from a visit.
                handler.post(() ->
                    PatientScreen.newIntent(context, patient)
                        .withAllowCreateVisit(false)
                        .withIsFromVisit()
                        .startActivity(context));
            });
        });

        PMDUiUtils.underline(holder.patientNameTextView);

        // "uploading..." or "error - retrying..."
        Spannable spannable;
        if (row.isUpload) {
            spannable = new SpannableString("uploading...");
        } else {
            spannable = new SpannableString("error - retrying...");
            // Indexes 0 to 7 (end exclusive) cover the seven characters "error -", so only that
            // part is red and "retrying..." keeps the default colour.
            spannable.setSpan(new ForegroundColorSpan(redColorResource), 0, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        holder.uploadStatusTextView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    @Override
    public int getItemCount() {
        int result = dataSet.size();
        // For example, 15 rows in dataSet give an item count of 10.
        if (result > MAX_ROWS_TO_SHOW) {
            result = MAX_ROWS_TO_SHOW;
        }
        return result;
    }
}
