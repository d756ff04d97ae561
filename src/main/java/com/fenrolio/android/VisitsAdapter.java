/*
 * RecyclerView-style adapter that binds each Visit to a list row. A row shows the date, patient or
 * creator details, feedback, diagnoses, charges, attachment status, census group and the message
 * to the biller. It has two modes: in patient-history mode a row shows the creator's initials and
 * location instead of the patient name, and drafts are marked. Diagnoses and charges are shown at
 * once when cached and otherwise as "loading". Every bind also sends a message to
 * VisitICDAndCPTLoaderHandler, which loads them off the UI thread and fills the row through
 * VisitHxFieldUpdater. underlyingDataChanged replaces the whole list and can cap it at 50 rows.
 */
package com.fenrolio.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.raizlabs.universaladapter.ListBasedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class VisitsAdapter extends ListBasedAdapter<Visit, VisitsAdapter.ViewHolder>
{
    /**
     * The cap applies only when limitMaxItems is true.
     */
    private static final int MAX_VISITS_IN_LIMITED = 50;
    /**
     * When non-null, this patient is used for every row. Otherwise each visit's cached patient is
     * used.
     */
    private final Patient staticPatient;
    private final Handler handlerForIcdsAndCpts;
    private final long userId;
    /**
     * Set by underlyingDataChanged: true when rows were dropped to respect the cap.
     */
    private boolean isOversized;
    private final boolean isPatientVisitHx;
    private final boolean limitMaxItems;

    /**
     * Ids are stable because getItemId returns the visit's database id.
     */
    @Override
    public final boolean hasStableIds()
    {
        return true;
    }

    public VisitsAdapter(List<Visit> visits, long userId, Patient staticPatient,
                         VisitICDAndCPTLoaderHandler handlerForIcdsAndCpts,
                         boolean isPatientVisitHx, boolean limitMaxItems)
    {
        this.userId = userId;
        this.staticPatient = staticPatient;
        this.handlerForIcdsAndCpts = handlerForIcdsAndCpts;
        this.isPatientVisitHx = isPatientVisitHx;
        this.limitMaxItems = limitMaxItems;
        // Fields must be assigned before this call, because underlyingDataChanged reads
        // limitMaxItems.
        underlyingDataChanged(visits);
    }

    protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    protected void onBindViewHolder(ViewHolder holder, Visit item, int position) {
        Context context = holder.getContext();

        // Must happen before the loader message is sent. The handler and updater compare the
        // holder's visit to the packaged visit to detect a rebound row.
        holder.setVisit(item);

        StringBuilder visitDateSb = new StringBuilder();

        visitDateSb.append(PMDUtils.convertDateString(item.getLocalDate(), PMDUtils.getDateFormatMMDDYY()));

        // Drafts get a "? " prefix. The space is inserted at 0 first and then the '?', so "X"
        // becomes "? X".
        if (isPatientVisitHx && item.isDraftForUser(userId)) {
            visitDateSb.insert(0, ' ');
            visitDateSb.insert(0, '?');
        }
        holder.visitDate.setText(visitDateSb.toString());

        Patient patient = staticPatient != null ? staticPatient : item.getCachedPatient();
        if (patient != null) {
            if (isPatientVisitHx) {
                // In history mode the name field shows "(initials @ location)", for example "(AB @
                // Clinic)". With no location it shows "(AB )", because the space after the
                // initials is always appended.
                Profile profile = DatabaseHelper.get().getProfiles().getProfileWithDisabled(item.getCreatorId(), context);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("(");

                String profileInitials = profile != null ? profile.getInitials() : "n/a"; // fallback in case something crazy might have happened

                stringBuilder.append(profileInitials);
                stringBuilder.append(" ");
                long locationId = item.getLocationId();
                // A location id of 0 or less means no location is appended.
                if (locationId > 0) {
                    String locationName = DatabaseHelper.get().getLocations().getLocationName(locationId, context);
                    if (!TextUtils.isEmpty(locationName)) {
                        stringBuilder.append("@ ");
                        stringBuilder.append(locationName);
                    }
                }
                stringBuilder.append(")");
                holder.patientName.setText(stringBuilder.toString());
            } else {
                holder.patientName.setText(StringUtils.upperCase(StringUtils.trim(patient.getName(context)).toUpperCase()));
            }
        }

        // Feedback is shown only for a rejection or a suggestion with a non-blank message. If both
        // apply, the rejection styling wins.
        if ((item.isRejectionForUser(userId) || item.isSuggestionForUser(userId)) &&
                !StringUtils.isBlank(item.getStatusMessage())) {
            if (item.isRejectionForUser(userId)) {
                // Rejections use the alternate style, which bolds only the label before a quoted
                // text, in red. Suggestions are bolded whole in black.
                holder.feedback.setText(stylizeFeedback(item.getStatusMessage(), true), TextView.BufferType.SPANNABLE);
                holder.feedback.setTextColor(ContextCompat.getColor(context, R.color.nicered_opaque));
            } else {
                holder.feedback.setText(stylizeFeedback(item.getStatusMessage(), false), TextView.BufferType.SPANNABLE);
                holder.feedback.setTextColor(Color.BLACK);
            }
            holder.feedbackHolder.setVisibility(View.VISIBLE);
        } else {
            holder.feedbackHolder.setVisibility(View.GONE);
        }

        // The ids are missing or a name cache is not warm yet, so placeholders are shown. The
        // loader message further down is sent in both cases.
        boolean needToLoadExtrasAsync = item.getDiagnosisIds() == null || item.getChargeIds() == null|| !DatabaseHelper.get().getDiagnoses().isCacheAlreadyLoaded() || !DatabaseHelper.get().getCharges().isCacheAlreadyLoaded();

        if (needToLoadExtrasAsync) {
            holder.diagnoses.setText(R.string.loading);
            holder.charges.setText(R.string.loading);
        } else {
            holder.diagnoses.setText(item.getDiagnosisNamesString(context));
            holder.charges.setText(item.getChargeNamesString(context, "\n"));
        }

        StringBuilder attachmentsStringBuilder = new StringBuilder();
        // uploadedCount counts attachments up to the first one with an upload error or a pending
        // upload, and null entries count too. For example, with three attachments where the second
        // is pending, the count stops at 1, so "Uploading files..." is shown. If all three are
        // done, " 3" is shown.
        int uploadedCount = 0;
        String attachmentsTextOverride = "";
        for (Attachment attachment : item.getAttachments()) {
            if (attachment != null) {
                if (attachment.getStatus() == AttachmentStatus.UPLOAD_ERROR) {
                    attachmentsTextOverride = "Attachments failed to upload.";
                    break;
                } else if (attachment.getStatus() == AttachmentStatus.PENDING_UPLOAD) {
                    attachmentsTextOverride = "Uploading files...";
                    break;
                }
            }
            ++uploadedCount;
        }
        // The leading space separates the count from whatever precedes it in the row layout.
        attachmentsStringBuilder.append(" " + uploadedCount);

        if (item.getAttachments().size() == 0) {
            holder.attachments.setText("");
            holder.attachmentsHolder.setVisibility(View.GONE);
        } else {
            holder.attachmentsHolder.setVisibility(View.VISIBLE);
            // The count equals the size only when the loop never stopped early.
            if (uploadedCount == item.getAttachments().size()) {
                holder.attachments.setText(attachmentsStringBuilder.toString());
            } else {
                holder.attachments.setText(attachmentsTextOverride);
            }
        }

        // The census group row is shown only for multi-census and only when the layout has the
        // holder. It is hidden again when the visit has no group id or the id is not in the census
        // group map.
        if (PMDUtils.isMultiCensus(context) && holder.censusGroupHolder!=null) {
            holder.censusGroupHolder.setVisibility(View.VISIBLE);

            long censusGroupId = item.getCensusGroup();
            if (censusGroupId > 0)
            {
                Group group = DatabaseHelper.get().getGroups().getCensusGroups(context).get(censusGroupId);
                if (group == null)
                {
                    holder.censusGroupHolder.setVisibility(View.GONE);
                }
                else {
                    holder.censusGroup.setText(group.getName());
                }
            }
            else
            {
                holder.censusGroupHolder.setVisibility(View.GONE);
            }
        } else if (holder.censusGroupHolder!=null){
            holder.censusGroupHolder.setVisibility(View.GONE);
        }

        { // populate icds and cpts asyncly
            // Sent on every bind, so the handler fills diagnoses, charges and, outside history
            // mode, the patient name even when they were already shown.
            Message loadICDsdMessage = new Message();
            loadICDsdMessage.obj = new DataPackageVisit(patient, item, holder, isPatientVisitHx);
            this.handlerForIcdsAndCpts.sendMessage(loadICDsdMessage);
        }

        // A blank message to the biller hides its row entirely.
        if (StringUtils.isBlank(item.getMessageToBiller(context))) {
            holder.messageHolder.setVisibility(View.GONE);
        } else {
            holder.message.setText(item.getMessageToBiller(context));
            holder.messageHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "" for empty text. In the alternate style, text ending in a quote has only the part
     * through the colon before the quote bolded. For example, 'Rejected: "bad code"' finds ": \""
     * at 8 and bolds 0 to 9, which is "Rejected:". If the colon is missing or sits at index 0, the
     * whole text is bolded.
     */
    private CharSequence stylizeFeedback(String text, boolean alternateStyle) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        if (alternateStyle && text.trim().endsWith("\"")) {
            // Bold only the part up to the colon that precedes the quoted text
            int colonIndex = text.indexOf(": \"");
            if (colonIndex > 0) {
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, colonIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return ssb;
            }
        }
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Returns -1 when no visit is at that position.
     */
    public final long getItemId(int i)
    {
        Visit visit = get(i);
        if (visit == null)
        {
            return -1;
        }
        return visit.getId();
    }

    public boolean isOversized() {
        return isOversized;
    }

    /**
     * With the cap on, 75 visits keep the first 50 and set isOversized, while exactly 50 are kept
     * whole. The kept visits are copied into a new ArrayList, so later changes to the caller's
     * list do not affect the adapter.
     */
    public final void underlyingDataChanged(List<Visit> visits) {
        clear();
        this.isOversized = limitMaxItems && visits.size() > MAX_VISITS_IN_LIMITED;
        loadItemList(this.isOversized ? new ArrayList<>(visits.subList(0, MAX_VISITS_IN_LIMITED)) : new ArrayList<>(visits));
    }

    /**
     * Caches the views of visit_list_item and records which visit the row is showing, so
     * background loaders can tell whether the row was rebound.
     */
    final class ViewHolder extends com.fenrolio.android.ui.ViewHolder
    {
        protected final TextView visitDate;
        protected final TextView patientName;
        protected final ViewGroup feedbackHolder;
        protected final TextView feedback;
        protected final TextView diagnoses;
        protected final TextView charges;
        protected final TextView attachments;
        protected final TextView message;
        protected final ViewGroup messageHolder;
        protected final ViewGroup attachmentsHolder;
        protected final TextView censusGroup;
        protected final ViewGroup censusGroupHolder;
        private Visit visit;

        protected ViewHolder(ViewGroup parent)
        {
            super(parent, R.layout.visit_list_item);

            this.visitDate = itemView.findViewById(R.id.visit_date);
            this.patientName = itemView.findViewById(R.id.visit_patient_name);
            this.feedbackHolder = itemView.findViewById(R.id.visit_hx_feedback_display);
            this.feedback = itemView.findViewById(R.id.visit_hx_feedback);
            this.diagnoses = itemView.findViewById(R.id.visit_hx_diagnoses);
            this.charges = itemView.findViewById(R.id.visit_hx_charges);
            this.attachmentsHolder = itemView.findViewById(R.id.visit_hx_attachments_holder);
            this.attachments = itemView.findViewById(R.id.visit_hx_attachments);
            this.message = itemView.findViewById(R.id.visit_hx_message);
            this.messageHolder = itemView.findViewById(R.id.visit_hx_message_display);
            this.censusGroup = itemView.findViewById(R.id.visit_census_groups);
            // May be null when the layout has no census group display, and onBindViewHolder checks
            // for that.
            this.censusGroupHolder = itemView.findViewById(R.id.visit_census_group_display);
        }

        public final void setVisit(Visit visit)
        {
            this.visit = visit;
        }

        public final Visit getVisit()
        {
            return visit;
        }
    }

}
