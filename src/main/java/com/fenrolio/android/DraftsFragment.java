/*
 * Shows the signed-in user's draft visits sorted by patient and then by date, and lets the user
 * approve every eligible draft at once from the right toolbar button. populateList loads the
 * drafts in a background task. It then updates the adapter, loadedDraftsCount and isLoading on the
 * UI thread. getControlsData reads isSaveInProgress, isLoading and loadedDraftsCount to choose the
 * title and decide whether the approve button appears. approveAll writes approval changes and
 * approved copies in two database batches, then requests a sync and broadcasts a local data
 * change. The list reloads on local data changes, on drafts-reloaded broadcasts, and when an
 * upload finishes or fails for a listed draft.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.ComponentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.VisitApprovedChange;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientSortByName;
import com.fenrolio.android.database.VisitsTableHelper;
import com.fenrolio.android.databinding.FragmentDraftsBinding;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.MainActivityFragment;
import com.fenrolio.android.main.MainActivityFragmentInterface;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.visits.DraftIntentUtils;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This fragment houses the UI for exploring draft visits.
 *
 */
public class DraftsFragment extends MainActivityFragment {
    /**
     * Carries results from approveAll's background worker to its UI callback. allApproved is false
     * when any draft was skipped or failed. attachmentsUploaded is false when any draft had an
     * attachment pending upload. uploadError is true when any attachment had a status other than
     * pending or successful.
     */
    private static class ApproveBooleans {
        boolean allApproved;
        boolean attachmentsUploaded;
        boolean uploadError;

        ApproveBooleans(boolean allApproved, boolean attachmentsUploaded, boolean uploadError) {
            this.allApproved = allApproved;
            this.attachmentsUploaded = attachmentsUploaded;
            this.uploadError = uploadError;
        }
    }

    private static final String ACTION_DRAFTS_RELOADED = "draftsReloaded";
    @Nullable
    private FragmentDraftsBinding viewBinding;

    /**
     * Built in onViewCreated on the worker thread's looper and handed to the adapter, so the
     * messages it handles run off the UI thread.
     */
    @Nullable
    private VisitICDAndCPTLoaderHandler visitIcdsAndCptsHandler;
    @Nullable
    private Worker visitIcdsAndCptsWorker;

    @Nullable
    private VisitsAdapter visitsAdapter;

    /**
     * Stays true from the start of populateList until its onPostExecute. While it is set, further
     * populateList calls return at once, so at most one draft query runs at a time.
     */
    private boolean isLoading;

    /**
     * Changed only through setSaveInProgress so the controls redraw. While true, approveAll and
     * list clicks return immediately and the title reads as saving.
     */
    private boolean isSaveInProgress;
    /**
     * Size of the list from the most recent load. A value of zero hides the approve-all button and
     * drops the count from the title.
     */
    private int loadedDraftsCount;

    /**
     * The handle is tagged with the fragment name, and traces started on it time view setup and
     * each list load.
     */
    private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle("DraftsFragment");

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // The binding is kept in a field because populateList's onPostExecute later switches the
        // flipper's displayed child through it.
        viewBinding = FragmentDraftsBinding.inflate(inflater, container, false);
        return viewBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TimeTrace onCreateTrace = performanceMonitoring.startTrace("OnCreateView");

        final Context context = view.getContext();

        // A new worker thread is created for each view and quit in onDestroyView, so the thread
        // lives only as long as the view.
        visitIcdsAndCptsWorker = new Worker("pMD drafts ICDs and CPTs worker");
        visitIcdsAndCptsHandler = new VisitICDAndCPTLoaderHandler(visitIcdsAndCptsWorker.getLooper(), context);

        RecyclerView fragmentDraftsList = viewBinding.fragmentDraftsList;
        fragmentDraftsList.setLayoutManager(new LinearLayoutManager(context));

        long userID = DatabaseHelper.get().getUniqueIds().getUserId(context);
        // The adapter starts empty. Real data arrives later through underlyingDataChanged in
        // populateList's onPostExecute.
        visitsAdapter = new VisitsAdapter(new ArrayList<>(0), userID, null, visitIcdsAndCptsHandler, false, false);
        RecyclerViewAdapterConverter<Visit, VisitsAdapter.ViewHolder> universalAdapter = UniversalConverterFactory.create(visitsAdapter, fragmentDraftsList);
        universalAdapter.setItemClickedListener((adapter, visit, holder, position) -> onVisitClicked(holder.getContext(), visit));

        populateList(); // Fill the list
        PMDUtils.registerReceiver(context, draftsChangedReceiver, DraftIntentUtils.getDraftsReloadedIntentFilter()); // Reload the list whenever the drafts are reloaded

        // Both upload-processed and upload-failed broadcasts go to attachmentProcessedReceiver, so
        // a draft reloads whichever way its attachment upload ends.
        IntentFilter uploadIntentFilter = new IntentFilter();
        UploadQueueManager.addUploadProcessedToFilter(uploadIntentFilter);
        UploadQueueManager.addUploadFailedToFilter(uploadIntentFilter);
        PMDUtils.registerReceiver(context, attachmentProcessedReceiver, uploadIntentFilter);

        onCreateTrace.finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quits the worker and removes both receivers registered in onViewCreated, so no reload is
        // triggered after the view is gone.
        visitIcdsAndCptsWorker.quit();
        ComponentUtils.safeUnregister(getContext(), draftsChangedReceiver);
        ComponentUtils.safeUnregister(getContext(), attachmentProcessedReceiver);
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.DRAFTS;
    }

    @Override
    protected void onLocalDataChanged(LocalDataChangeIntentHelper intentHelper, Context context, MainActivityFragmentInterface activity) {
        super.onLocalDataChanged(intentHelper, context, activity);
        // Reloads on every local data change. If a load is already running, populateList drops the
        // request.
        populateList();
    }

    @Override
    protected void onRightToolbarButtonClicked(Context context) {
        // The button is offered only when loadedDraftsCount is above zero. approveAll also ignores
        // presses while a save is running.
        approveAll(context);
    }

    @Override
    public MainActivity.MainControlsData getControlsData(Context context) {

        MainActivity.MainControlsData data = new MainActivity.MainControlsData();
        // The checks run in priority order: saving, then loading, then a count. For example, with
        // 3 drafts loaded and nothing running, the title is the drafts title followed by " (3)",
        // and the approve-all button is added.
        if (isSaveInProgress) {
            data.withTitle(StringProxy.forStringResource(R.string.saving, context));

        } else if (isLoading) {
            data.withTitle(StringProxy.forStringResource(R.string.loading, context));
        } else if (loadedDraftsCount > 0) { // Approve-all is only offered when there are drafts loaded.

            data.withTitle(StringProxy.forString(context.getString(R.string.drafts_title) + " (" + loadedDraftsCount + ")"));
            data.withRightButton(StringProxy.forStringResource(R.string.approve_all_drafts, context));
        } else {
            data.withTitle(StringProxy.forStringResource(R.string.drafts_title, context));
        }
        return data;
    }

    // Approves any and all unapproved drafts for the user. A draft is skipped if it has pending or failed attachments, or is a rejection or suggestion for the user.
    private void approveAll(final Context context) {
        if (isSaveInProgress) {
            return; // Already saving. Don't save again.
        }
        setSaveInProgress(true);
        // Here we approve any and all approvable drafts in the background.
        final Context applicationContext = context.getApplicationContext();
        Threading.runDatabaseToUiWork(
                () -> { // Background worker.
                    long userId = DatabaseHelper.get().getUniqueIds().getUserId(applicationContext);
                    List<Visit> allDrafts = DatabaseHelper.get().getVisits().getDraftVisitsForUserUnsorted(userId, applicationContext);
                    // Starts true and is cleared by any draft that is skipped for attachments, is
                    // a rejection or suggestion, or fails to serialize or store.
                    boolean allApprovesApproved = true;
                    boolean shownAttachmentsUploading = true;
                    boolean fatalAttachmentError = false;
                    // Visits whose approval could not be queued are left as drafts in the second pass.
                    List<Visit> notQueuedVisits = new ArrayList<>();
                    // All approval changes go into one batch that holds the database mutex. The
                    // finally block ends the batch, so the mutex is released even if an exception
                    // escapes the loop.
                    BulkInserter<LocalChange> inserter = DatabaseHelper.get().getLocalChanges().getBulkInserter(applicationContext);
                    inserter.beginBatchAfterGettingDatabaseMutex();
                    try {
                        for (Visit visit : allDrafts) {

                            boolean attachmentsSatisfied = true;

                            // Example: with statuses UPLOAD_SUCCESSFUL and PENDING_UPLOAD,
                            // attachmentsSatisfied and shownAttachmentsUploading both become false
                            // and no error is flagged. A visit with no attachments always passes
                            // this check.
                            for (Attachment attachment : visit.getAttachments()) {
                                if (attachment.getStatus() == AttachmentStatus.PENDING_UPLOAD) {
                                    allApprovesApproved = false;
                                    shownAttachmentsUploading = false;
                                    attachmentsSatisfied = false;
                                } else if (attachment.getStatus() != AttachmentStatus.UPLOAD_SUCCESSFUL) {
                                    allApprovesApproved = false;
                                    attachmentsSatisfied = false;
                                    fatalAttachmentError = true;
                                }
                            }

                            if (!attachmentsSatisfied) {
                                continue; // This visit cannot be approved until its attachments are ready to go.
                            }

                            // Drafts that are rejections or suggestions for this user are not
                            // approved here, and they make allApproved false so the user is told
                            // to handle the rest individually.
                            if (visit.isRejectionForUser(userId) || visit.isSuggestionForUser(userId)) {
                                allApprovesApproved = false;
                            } else {

                                // If building the change throws IOException, the visit is recorded
                                // in notQueuedVisits. The second pass then stores no approved copy
                                // for a visit with no queued change.
                                try {
                                    VisitApprovedChange approveChange = new VisitApprovedChange(visit, applicationContext);
                                    inserter.insertRecord(approveChange);
                                } catch (IOException e) {
                                    allApprovesApproved = false;
                                    notQueuedVisits.add(visit);
                                    PMDUtils.logError(e, "Error trying to serialize visit for sync as the user is approving all drafts.");
                                }
                            }

                        }
                    } finally {
                        inserter.endBatchBeforeReleasingDatabaseMutex();
                    }

                    // Second pass: stores each approvable draft locally with approved status. It
                    // repeats the first pass's checks over the same list, so the same visits
                    // qualify and the flags end up the same; a visit whose approval could not be
                    // queued stays a draft.
                    BulkInserter<Visit> visitBulkInserter = DatabaseHelper.get().getVisits().getBulkInserter(applicationContext);
                    visitBulkInserter.beginBatchAfterGettingDatabaseMutex();

                    try {
                        for (Visit visit : allDrafts) {

                            boolean attachmentsSatisfied = true;
                            for (Attachment attachment : visit.getAttachments()) {
                                if (attachment.getStatus() == AttachmentStatus.PENDING_UPLOAD) {
                                    shownAttachmentsUploading = false;
                                    allApprovesApproved = false;
                                    attachmentsSatisfied = false;
                                } else if (attachment.getStatus() != AttachmentStatus.UPLOAD_SUCCESSFUL) {
                                    allApprovesApproved = false;
                                    attachmentsSatisfied = false;
                                    fatalAttachmentError = true;
                                }
                            }

                            if (!attachmentsSatisfied) {
                                continue;
                            }

                            if (visit.isRejectionForUser(userId) || visit.isSuggestionForUser(userId)) {
                                allApprovesApproved = false;
                            } else if (!notQueuedVisits.contains(visit)) {
                                // The approved-status instance returned here, not the draft object
                                // itself, is what gets written to the batch.
                                Visit newInstance = visit.cloneWithApprovedStatus();
                                try {
                                    newInstance.insertOrUpdateRecords(visitBulkInserter, false, false);
                                } catch (SQLException e) {
                                    allApprovesApproved = false;
                                    PMDUtils.logError(e, "Error trying to store an approved visit in the local database (from drafts screen).");
                                }
                            }
                        }
                    } finally {
                        visitBulkInserter.endBatchBeforeReleasingDatabaseMutex();
                    }
                    // Runs after both batches have ended, so the cache refresh happens outside the
                    // batch mutex.
                    DatabaseHelper.get().getVisits().refreshCache(applicationContext);
                    return new ApproveBooleans(allApprovesApproved, shownAttachmentsUploading, fatalAttachmentError);
                },
                resultBooleans -> { // Result from the background worker.
                    // The save flag is cleared before the activity check, so the controls leave
                    // the saving state even when the fragment has detached.
                    setSaveInProgress(false);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (!resultBooleans.attachmentsUploaded || resultBooleans.uploadError) { // If attachment uploads were not satisfied just before saving was attempted; the user is warned.
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                            // A failed attachment takes precedence: when both pending and failed
                            // attachments were seen, the failure message is shown.
                            int messageToShowId = resultBooleans.uploadError ? R.string.drafts_attachments_failed : R.string.drafts_attachments_uploading;
                            alertBuilder.setMessage(messageToShowId).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertBuilder.show();
                        }

                        // The toast reports full success only when every draft was approved;
                        // otherwise it asks for the remaining drafts to be approved one by one.
                        Toast.makeText(activity, resultBooleans.allApproved ? R.string.drafts_approved_all_drafts : R
                                        .string.drafts_approve_remaining_individually,
                                Toast.LENGTH_LONG).show();
                    }

                    SyncActions.syncNow(applicationContext); // Sync all the new approval information immediately.
                    new LocalDataChangeIntentHelper().sendBroadcast(applicationContext);
                    if (resultBooleans.allApproved) { // There should be no more drafts now that they have all been approved, so we don't show this fragment anymore. Since we are in the drafts fragment, we leave to the default location.
                        runActivityAction(MainActivityFragmentInterface::goToDefaultLocation);
                    }
                });
    }

    /**
     * Redraws right away so the title switches between the saving text and the normal text.
     */
    private void setSaveInProgress(boolean isSaveInProgress) {
        this.isSaveInProgress = isSaveInProgress;
        redrawMainControls();
    }

    protected final void onListItemClick(ListView l, View v, int position, long id) {
        if (isSaveInProgress) {
            return; // Ignore clicks while saving.
        }
        VisitsAdapter.ViewHolder tagObj = (VisitsAdapter.ViewHolder) v.getTag();
        if (tagObj == null) {
            return;
        }

        Visit visit = tagObj.getVisit();
        if (visit == null) {
            return;
        }

        onVisitClicked(v.getContext(), visit);
    }

    /**
     * The patient is looked up on the database thread. If it is missing, the visit is not opened:
     * the event is logged and a warning is shown. Otherwise the visit screen opens for that
     * patient with this visit attached.
     */
    protected final void onVisitClicked(Context context, Visit visit) {
        Threading.runDatabaseToUiWork(
                () -> DatabaseHelper.get().getPatients().getPatient(visit.getPatientId(), context, true),
                patient -> {
                    if (patient == null) {
                        Singletons.getLogger().debug("DraftsScreen", String.format("Aborting opening visit because no patient was found. VisitID=%d PatientID=%d", visit.getId(), visit.getPatientId()));
                        VisitScreen.showPatientNotFoundWarning(context);
                        return;
                    }

                    VisitScreen.newIntent(context, patient)
                            .withExistingVisit(visit)
                            .startActivity(context);
                }
        );
    }

    private final void populateList() {
        final Context context = getContext();
        // A null context means the fragment is not attached, so nothing loads and isLoading stays
        // unchanged.
        if (context == null) {
            return;
        }
        if (isLoading) { // do not queue another expensive query if we haven't even processed the current one yet
            return;
        }
        TimeTrace populateListTrace = performanceMonitoring.startTrace("PopulateList");

        isLoading = true;
        redrawMainControls();

        final Context appContext = context.getApplicationContext();

        /* Loaded on a background thread */
        PMDAsyncTask<Void, List<Visit>> task = new PMDAsyncTask<Void, List<Visit>>(Threading.WorkType.BACKGROUND) {
            @Override
            protected List<Visit> doInBackground(Void inputValue) {
                // Holds draftVisitsMutex for the whole query, sort and attachment reload, so other
                // code that locks it cannot run in the middle of a load.
                synchronized (VisitsTableHelper.draftVisitsMutex) {
                    long userID = DatabaseHelper.get().getUniqueIds().getUserId(appContext);
                    List<Visit> currentDrafts = DatabaseHelper.get().getVisits().getDraftVisitsForUserUnsorted(userID, appContext);
                    // A null query result is treated as an empty list, so the count metric and
                    // onPostExecute always get a list.
                    if (currentDrafts == null) {
                        currentDrafts = new LinkedList<>();
                    }

                    if (!currentDrafts.isEmpty()) {
                        final PatientSortByName patientSortByName = new PatientSortByName(appContext);
                        // Drafts are ordered by patient name, then by visit date ascending. For
                        // example, two drafts for the same patient dated 100 and 50 end up as 50,
                        // then 100. A null visit compares equal to everything.
                        Collections.sort(currentDrafts, (o1, o2) -> {
                            if (o1 == null || o2 == null) {
                                return 0;
                            }
                            int patientCompare = patientSortByName.compare(o1.getCachedPatient(), o2.getCachedPatient());
                            if (patientCompare != 0) {
                                return patientCompare;
                            }
                            return Long.valueOf(o1.getDate()).compareTo(o2.getDate());
                        });

                        // Collects only visits missing diagnosis or charge ids, so
                        // populateExtrasForVisits can fill them all in one call after the loop.
                        Map<Long, Visit> visitsToIds = new HashMap<>();
                        for (Visit visit : currentDrafts) {
                            if (visit.getDiagnosisIds() == null || visit.getChargeIds() == null) {
                                visitsToIds.put(visit.getId(), visit);
                            }

                            // Attachments are reloaded from the visit's linked local ids. The list
                            // is emptied first, so repeated loads do not add the same attachment
                            // twice.
                            List<Long> localIdList = DatabaseHelper.get().getVisitAttachments().getByVisitId(appContext, visit.getId());
                            visit.emptyAttachments();
                            for (Long localId : localIdList) {
                                Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(appContext, localId);
                                visit.addAttachment(attachment);
                            }
                        }
                        DatabaseHelper.get().getVisits().populateExtrasForVisits(visitsToIds, null, appContext);
                    }
                    populateListTrace.putMetric("DraftCount", currentDrafts.size());
                    // Returns a new ArrayList so the adapter receives a random-access list whether
                    // the query result or the LinkedList fallback was used.
                    return new ArrayList<>(currentDrafts);
                }
            }

            @Override
            protected void onPostExecute(List<Visit> currentDrafts) {
                // An empty result shows the flipper's empty-message child instead of the list.
                if (ListUtils.isEmpty(currentDrafts)) {
                    int indexOfChild = viewBinding.fragmentDraftsFlipper.indexOfChild(viewBinding.fragmentDraftsEmpty);
                    viewBinding.fragmentDraftsFlipper.setDisplayedChild(indexOfChild); // Displays empty message
                } else {
                    int indexOfChild = viewBinding.fragmentDraftsFlipper.indexOfChild(viewBinding.fragmentDraftsList);
                    viewBinding.fragmentDraftsFlipper.setDisplayedChild(indexOfChild); // Displays drafts list
                }
                // The adapter, count and isLoading are updated before the redraw, so the title and
                // approve button reflect this load.
                visitsAdapter.underlyingDataChanged(currentDrafts);
                loadedDraftsCount = currentDrafts.size();
                isLoading = false;
                redrawMainControls();
                populateListTrace.finish();
            }
        };
        task.execute();
    }

    /**
     * Checks the intent again with isDraftsReloadedBroadcast before reloading. Anything else that
     * matches the filter is ignored.
     */
    private final BroadcastReceiver draftsChangedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!DraftIntentUtils.isDraftsReloadedBroadcast(intent)) {
                return;
            }

            populateList();
        }
    };

    /**
     * Runs a fresh draft query and reloads the list only if the uploaded attachment's visit is one
     * of the user's current drafts.
     */
    private final BroadcastReceiver attachmentProcessedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            final Context appContext = context.getApplicationContext();

            if (UploadQueueManager.isUploadProcessedBroadcast(intent) || UploadQueueManager
                    .isUploadFailedBroadcast(intent)) {
                long visitId = UploadQueueManager.parseUploadProcessedOrFailedBroadcast(intent).getVisitId();
                if (visitId == 0L) {
                    return; // Attachment isn't associated with a visit. Nothing to do here.
                }
                DatabaseHelper databaseHelper = DatabaseHelper.get();

                long currentUserId = databaseHelper.getUniqueIds().getUserId(appContext);

                List<Visit> currentDrafts = databaseHelper.getVisits().getDraftVisitsForUserUnsorted(currentUserId, appContext);
                if (currentDrafts != null) {
                    for (Visit draft : currentDrafts) {
                        // Stops at the first matching draft, so each broadcast triggers at most
                        // one reload.
                        if (draft.getId() == visitId) {
                            populateList();
                            break;
                        }
                    }
                }
            }
        }
    };
}
