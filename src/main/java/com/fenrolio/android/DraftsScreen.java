/*
 * Shows the signed-in user's draft visits in a list and lets them open one visit or approve all
 * drafts at once. populateList loads the drafts on a background task under a shared mutex, sorts
 * them by patient and then by date, reloads their attachments, fills in missing diagnosis and
 * charge data, and hands the result to the adapter on the main thread. Three broadcast receivers
 * are registered on the application context in onCreate and unregistered in onDestroy; each one
 * triggers populateList. approveAll makes two background passes over the drafts: the first queues
 * approval changes for sync, and the second saves approved copies locally. Its result then drives
 * a warning dialog, a toast, a sync, and whether the screen closes.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.VisitApprovedChange;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientSortByName;
import com.fenrolio.android.database.VisitsTableHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.UploadQueueManager;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DraftsScreen extends PMDActivity {

  /**
   * Shared by the sender, the matcher and the filter below, so a broadcast sent by
   * sendDraftsReloadedBroadcast is recognised by isDraftsReloadedBroadcast and delivered through
   * getDraftsReloadedIntentFilter.
   */
  private static final String ACTION_DRAFTS_RELOADED = "draftsReloaded";

  public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context fromContext) {
    return new ActivityIntentHelper<ActivityIntentHelper>(fromContext, DraftsScreen.class);
  }

  /**
   * A live DraftsScreen receives this through draftsChangedReceiver and reloads its list.
   */
  public static void sendDraftsReloadedBroadcast(final Context context) {
    new InternalBroadcastIntentHelper<InternalBroadcastIntentHelper>(
            ACTION_DRAFTS_RELOADED).sendBroadcast(context);
  }

  /**
   * Matches on the action alone; extras on the intent are not looked at.
   */
  public static boolean isDraftsReloadedBroadcast(final Intent intent) {
    return ACTION_DRAFTS_RELOADED.equals(intent.getAction());
  }

  /**
   * Holds only the reload action; onCreate uses it to register draftsChangedReceiver.
   */
  public static IntentFilter getDraftsReloadedIntentFilter() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_DRAFTS_RELOADED);
    return filter;
  }

  /**
   * Tagged handle that creates both the OnCreate and PopulateList traces for this screen.
   */
  private PerformanceMonitoring.Handle performanceMonitoring =
      Singletons.getPerformanceMonitoring().createTaggedHandle("DraftsScreen");

  /**
   * Thread whose looper runs visitIcdsAndCptsHandler; it is created in onCreate and quit in
   * onDestroy.
   */
  private Worker visitIcdsAndCptsWorker;
  /**
   * Passed to the adapter, so the ICD and CPT loading it handles runs on the worker's looper
   * rather than the main thread.
   */
  private VisitICDAndCPTLoaderHandler visitIcdsAndCptsHandler;
  private VisitsAdapter visitsAdapter;

  /**
   * True from the start of approveAll until its onPostExecute; onListItemClick ignores taps while
   * it is set.
   */
  private boolean isSaveInProgress;

  /**
   * Reloads only when an upload processed or upload failed broadcast concerns one of this user's
   * current drafts, so uploads for other visits cause no reload.
   */
  private final BroadcastReceiver attachmentProcessedReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (!(UploadQueueManager.isUploadProcessedBroadcast(intent) || UploadQueueManager
              .isUploadFailedBroadcast(intent))) {// ignore event
            return;
          }

          // For example, a broadcast for visit 42 triggers a reload only if a draft with id 42 is
          // found below.
          long visitId =
              UploadQueueManager.parseUploadProcessedOrFailedBroadcast(intent).getVisitId();
          // Zero is read as "no visit id in the broadcast".
          if (visitId == 0) { // if visit id cannot be found ignore event
            return;
          }

          // The draft lookup runs inside onReceive, on the thread that delivers the broadcast.
          long userId =
              DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
          List<Visit> visits =
              DatabaseHelper.get().getVisits()
                  .getDraftVisitsForUserUnsorted(userId, getApplicationContext());

          // With no draft list there is nothing to match against.
          if (visits == null) {
            return;
          }

          // The first matching draft triggers a single reload, and the scan stops there.
          for (Visit visit : visits) {
            if (visit.getId() == visitId) {
              populateList();
              return;
            }
          }
        }

      };

  /**
   * Any matching local data change reloads the list, whatever data changed.
   */
  private final BroadcastReceiver localDataChangedReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (!LocalDataChangeIntentHelper.isMatchingIntent(intent)) {
            return;
          }
          populateList();
        }
      };

  /**
   * Reloads when any component sends the drafts reloaded broadcast through
   * sendDraftsReloadedBroadcast.
   */
  private final BroadcastReceiver draftsChangedReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (!isDraftsReloadedBroadcast(intent)) {
            return;
          }
          populateList();
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The trace covers onCreate up to starting the first load; the background load is timed
    // separately by the PopulateList trace.
    final TimeTrace trace = performanceMonitoring.startTrace("OnCreate");

    super.onCreate(savedInstanceState);

    setContentView(R.layout.drafts);

    // The worker has to exist first, because the handler is bound to its looper.
    visitIcdsAndCptsWorker = new Worker("pMD drafts ICDs and CPTs worker");
    visitIcdsAndCptsHandler =
        new VisitICDAndCPTLoaderHandler(
            visitIcdsAndCptsWorker.getLooper(), this);

    // If the view is missing, onCreate returns here, before the adapter, the receivers and the
    // away message are set up.
    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.drafts_recyclerView);
    if (recyclerView == null) {
      PMDUtils.logComment("Could not get recycler view in drafts screen!");
      return;
    }
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    // The adapter starts with an empty list; populateList fills it once the background load
    // finishes.
    visitsAdapter =
        new VisitsAdapter(new ArrayList<Visit>(0),
                                  DatabaseHelper.get().getUniqueIds()
                                      .getUserId(getApplicationContext()), null,
                                  visitIcdsAndCptsHandler, false, false);
    RecyclerViewAdapterConverter<Visit, VisitsAdapter.ViewHolder> universalAdapter =
        UniversalConverterFactory.create(visitsAdapter, recyclerView);

    // A row click passes the Visit bound to that row straight to onVisitClicked.
    universalAdapter.setItemClickedListener(
        (parent, item, holder, index) -> onVisitClicked(item));

    // The first load is started before the receivers are registered.
    populateList();

    // The receivers are registered on the application context, so onDestroy has to unregister them
    // from that same context.
    getApplicationContext().registerReceiver(localDataChangedReceiver,
                                             LocalDataChangeIntentHelper.intentFilter());
    getApplicationContext().registerReceiver(draftsChangedReceiver, getDraftsReloadedIntentFilter());

    // A single filter carries both the processed and the failed upload actions, so one receiver
    // handles both outcomes.
    IntentFilter attachmentProcessedIntentFilter = new IntentFilter();
    UploadQueueManager.addUploadProcessedToFilter(attachmentProcessedIntentFilter);
    UploadQueueManager.addUploadFailedToFilter(attachmentProcessedIntentFilter);
    getApplicationContext().registerReceiver(attachmentProcessedReceiver,
                               attachmentProcessedIntentFilter);

    // onResume calls this again, so the message is refreshed whenever the screen returns.
    setAwayMessage();

    trace.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    visitIcdsAndCptsWorker.quit();

    // Removes each of the three receivers registered in onCreate.
    getApplicationContext().unregisterReceiver(localDataChangedReceiver);
    getApplicationContext().unregisterReceiver(draftsChangedReceiver);
    getApplicationContext().unregisterReceiver(attachmentProcessedReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setAwayMessage();
  }

  /**
   * Only the approve-all button id has an action; clicks on other views do nothing.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.drafts_approve_all: {
        approveAll();
      }
    }

  }

  /**
   * Result of approveAll's background work, read in onPostExecute. allApproved picks the toast and
   * decides whether the screen closes. attachmentsUploaded is false when an attachment is still
   * pending. uploadError is true when an attachment is in any state other than pending or
   * successful.
   */
  private static class ApproveBooleans {

    boolean allApproved, attachmentsUploaded, uploadError;

    ApproveBooleans(boolean allApproved, boolean attachmentsUploaded, boolean uploadError) {
      this.allApproved = allApproved;
      this.attachmentsUploaded = attachmentsUploaded;
      this.uploadError = uploadError;
    }

  }

  /**
   * Disables the button and shows the saving title before the background work starts;
   * onPostExecute reverses both.
   */
  private void approveAll() {
    setSaveInProgress(true);

    // Kept so the dialog builder later gets the activity as its context instead of the anonymous
    // task.
    final DraftsScreen screen = this;

    new AsyncTask<Void, Void, ApproveBooleans>() {

      @Override
      protected ApproveBooleans doInBackground(final Void... params) {
        // approve all drafts
        long userId =
            DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
        // The drafts are read fresh from the database here instead of from the adapter's list.
        List<Visit> visits =
            DatabaseHelper.get().getVisits()
                .getDraftVisitsForUserUnsorted(userId, getApplicationContext());

        // The flags start optimistic; any visit that is skipped or fails clears allApproved.
        boolean allApproved = true;
        boolean attachmentsUploaded = true;
        boolean uploadError = false;

        // Visits whose approval could not be queued are left as drafts in the second pass.
        List<Visit> notQueuedVisits = new ArrayList<>();

        // Queue an approval change for each approvable visit so it gets synced
        BulkInserter<LocalChange> localChangeBulkInserter =
            DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext());
        // The batch holds the database mutex until endBatch, and the finally block makes sure the
        // mutex is released even if an unchecked exception escapes the loop.
        localChangeBulkInserter.beginBatchAfterGettingDatabaseMutex();
        try {
          for (Visit visit : visits) {
            boolean ableToApprove = true;

            // One pending attachment blocks the visit, and so does any status other than
            // UPLOAD_SUCCESSFUL. For example, a visit with one successful and one pending
            // attachment is skipped, which sets attachmentsUploaded to false.
            for (Attachment attachment : visit.getAttachments()) {
              if (attachment.getStatus() == AttachmentStatus.PENDING_UPLOAD) {
                ableToApprove = false;
                allApproved = false;
                attachmentsUploaded = false;
              } else if (attachment.getStatus() != AttachmentStatus.UPLOAD_SUCCESSFUL) {
                ableToApprove = false;
                allApproved = false;
                uploadError = true;
              }
            }

            if (!ableToApprove) {
              continue;
            }

            // Visits carrying a rejection or a suggestion for this user are left for the user to
            // approve one by one.
            if (visit.isRejectionForUser(userId) || visit.isSuggestionForUser(userId)) {
              allApproved = false;
              continue;
            }

            // Only a serialization failure is caught; the visit is recorded so the second pass
            // does not mark it approved locally.
            try {
              localChangeBulkInserter.insertRecord(new VisitApprovedChange(visit,
                  getApplicationContext()));
            } catch (IOException ex) {
              PMDUtils
                  .logError(
                      ex,
                      "Error trying to serialize visit for sync as the user is approving all drafts.");
              allApproved = false;
              notQueuedVisits.add(visit);
            }
          }
        } finally {
          localChangeBulkInserter.endBatchBeforeReleasingDatabaseMutex();
        }

        // Save all approved visits to the local database in one batch
        BulkInserter<Visit> visitBulkInserter =
            DatabaseHelper.get().getVisits().getBulkInserter(getApplicationContext());
        // The second batch follows the same mutex rules. It repeats the first pass's checks so the
        // same visits are skipped, and the flags can only move away from their optimistic start
        // values.
        visitBulkInserter.beginBatchAfterGettingDatabaseMutex();
        try {
          for (Visit oneVisit : visits) {
            boolean ableToApprove = true;

            for (Attachment attachment : oneVisit.getAttachments()) {
              if (attachment.getStatus() == AttachmentStatus.PENDING_UPLOAD) {
                ableToApprove = false;
                allApproved = false;
                attachmentsUploaded = false;
              } else if (attachment.getStatus() != AttachmentStatus.UPLOAD_SUCCESSFUL) {
                ableToApprove = false;
                allApproved = false;
                uploadError = true;
              }
            }

            if (!ableToApprove) {
              continue;
            }

            if (oneVisit.isRejectionForUser(userId) || oneVisit.isSuggestionForUser(userId)) {
              allApproved = false;
              continue;
            }

            // The objects checked here are the same ones from visits that pass one added, so the
            // lookup finds the visit that failed serialization.
            if (notQueuedVisits.contains(oneVisit)) {
              continue;
            }

            // The local write stores an approved copy built from the draft.
            Visit oneVisitWithApprovedStatus = oneVisit.cloneWithApprovedStatus();

            // If this write fails, allApproved is cleared, but the approval change queued in pass
            // one stays queued.
            try {
              oneVisitWithApprovedStatus.insertOrUpdateRecords(visitBulkInserter, false, false);
            } catch (SQLException ex) {
              PMDUtils.logError(ex,
                  "Error trying to store an approved visit in the local database (from drafts screen).");
              allApproved = false;
            }
          }
        } finally {
          visitBulkInserter.endBatchBeforeReleasingDatabaseMutex();
        }

        // Runs after both batches have ended, so the visits cache is refreshed with everything
        // written above.
        DatabaseHelper.get().getVisits().refreshCache(getApplicationContext());

        return new ApproveBooleans(allApproved, attachmentsUploaded, uploadError);
      }

      @Override
      protected void onPostExecute(final ApproveBooleans approveBooleans) {
        // The button and title are restored before any dialog or toast appears.
        setSaveInProgress(false);
        // A dialog is shown if any attachment is pending or failed. When both happen, the failed
        // message wins because uploadError is tested first.
        if (!approveBooleans.attachmentsUploaded || approveBooleans.uploadError) {

          AsyncTask<Void, Void, AlertDialog.Builder> buildAlert =
              new AsyncTask<Void, Void, AlertDialog.Builder>() {
                @Override
                protected AlertDialog.Builder doInBackground(Void... voids) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(screen);
                  int warning =
                      approveBooleans.uploadError ? R.string.drafts_attachments_failed
                          : R.string.drafts_attachments_uploading;
                  builder.setMessage(warning).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });
                  return builder;
                }
              }.execute();

          try {
            // get() waits on the main thread for the builder task to finish; if anything is
            // thrown, it is logged and no dialog is shown.
            AlertDialog.Builder builder = buildAlert.get();
            builder.create();
            builder.show();
          } catch (Exception e) {
            PMDUtils.logError(e,
                    "Could not run AsyncTask in the background to warn of attachments not uploaded");
          }
        }

        // The toast always appears: allApproved chooses between the all-approved message and the
        // approve-the-rest-individually message.
        Toast.makeText(getApplicationContext(),
                       approveBooleans.allApproved ? R.string.drafts_approved_all_drafts
                                                   : R.string.drafts_approve_remaining_individually,
                       Toast.LENGTH_LONG).show();

        // Starts a sync right away so the queued approval changes are sent, then broadcasts a
        // local data change so listeners, this screen's receiver included, reload.
        SyncActions.syncNow(getApplicationContext());
        new LocalDataChangeIntentHelper().sendBroadcast(getApplicationContext());

        // The screen stays open while any draft remains, so the user can approve those one at a
        // time.
        if (approveBooleans.allApproved) {
          finish();
        }
      }
    }.execute();
  }

  /**
   * The one place that toggles both the approve-all button and the title; either view may be
   * absent, so each is null-checked.
   */
  private void setSaveInProgress(boolean inProgress) {
    isSaveInProgress = inProgress;
    View approveAllButton = findViewById(R.id.drafts_approve_all);
    if (approveAllButton != null) {
      approveAllButton.setEnabled(!inProgress);
    }

    TextView titleView = (TextView) findViewById(R.id.drafts_screen_title);
    if (titleView != null) {
      titleView.setText(inProgress ? R.string.saving : R.string.drafts_title);
    }
  }

  /**
   * Ignores taps during a save, and taps on rows that have no ViewHolder tag or no Visit.
   */
  protected void onListItemClick(ListView l, View v, int position, long id) {
    if (isSaveInProgress) {
      return;
    }

    VisitsAdapter.ViewHolder holder = (VisitsAdapter.ViewHolder) v.getTag();
    if (holder == null) {
      return;
    }

    Visit visit = holder.getVisit();
    if (visit == null) {
      return;
    }

    onVisitClicked(visit);
  }

  /**
   * Loads the visit's patient in the background, then either opens VisitScreen on the existing
   * visit or shows the patient-not-found warning.
   */
  protected void onVisitClicked(final Visit visit) {
    new AsyncTask<Void, Void, Patient>() {
      @Override
      protected Patient doInBackground(Void... params) {
        return DatabaseHelper.get().getPatients()
                   .getPatient(visit.getPatientId(),
                               getApplicationContext(), true);
      }

      @Override
      protected void onPostExecute(final Patient patient) {
        if (patient == null) {
          // Logs both ids so the missing patient record can be traced back to its visit.
          Singletons.getLogger().debug("DraftsScreen",
                                       String.format("Aborting opening visit because no patient " +
                                                         "was found. VisitID=%d PatientID=%d",
                                                     visit.getId(),
                                                     visit.getPatientId()));
          VisitScreen.showPatientNotFoundWarning(getScreen());
          return;
        }

        VisitScreen.newIntent(getScreen(), patient)
          .withExistingVisit(visit)
          .startActivity(getScreen());
      }
    }.execute();
  }

  private void populateList() {
    // The title shows the loading text until onPostExecute replaces it with the drafts title
    // followed by the count in parentheses, for example " (3)" appended for three drafts.
    final TimeTrace populateTrace = this.performanceMonitoring.startTrace("PopulateList");

    final TextView draftsTitle = (TextView) findViewById(R.id.drafts_screen_title);

    if (draftsTitle != null) {
      draftsTitle.setText(R.string.loading);
    }
    new AsyncTask<Void, Void, List<Visit>>() {
      @Override
      protected List<Visit> doInBackground(Void... params) {
        // synchronized with other loaders of draft visits
        synchronized (VisitsTableHelper.draftVisitsMutex) {
          // Everything from here to the return runs while holding
          // VisitsTableHelper.draftVisitsMutex, so other loaders of draft visits cannot interleave
          // with this load.
          long userId =
              DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
          List<Visit> visits =
              DatabaseHelper.get().getVisits()
                  .getDraftVisitsForUserUnsorted(userId, getApplicationContext());

          if (visits == null || visits.isEmpty()) {
            // An empty draft list closes the screen, since there is nothing left to show.
            finish();
          }

          final PatientSortByName patientSort = new PatientSortByName(getApplicationContext());
          //noinspection ConstantConditions
          Collections.sort(visits, new Comparator<Visit>() {
            @Override
            public int compare(Visit visit1, Visit visit2) {
              // A null visit compares as equal to anything. Otherwise visits sort by patient first
              // and then by ascending date: two visits for the same patient dated 100 and 200 come
              // out with 100 first.
              if (visit1 == null || visit2 == null) {
                return 0;
              }

              final int patientSortResult =
                  patientSort.compare(visit1.getCachedPatient(),
                                      visit2.getCachedPatient());

              // If these patients are not "sorted" the same
              // no further sorting should be done.
              if (patientSortResult != 0) {
                return patientSortResult;
              }

              return Long.valueOf(visit1.getDate())
                  .compareTo(visit2.getDate());
            }
          });

          // Collects, keyed by visit id, only the visits that lack diagnosis ids or charge ids;
          // all of them are filled in by the single populateExtrasForVisits call after the loop.
          Map<Long, Visit> populateExtrasForVisits = new HashMap<>();

          for (Visit oneVisit : visits) {
            if (oneVisit.getDiagnosisIds() == null || oneVisit.getChargeIds() == null) {
              populateExtrasForVisits.put(oneVisit.getId(), oneVisit);
            }

            // load attachments and set them up
            List<Long> visitAttachmentIds = DatabaseHelper.get().getVisitAttachments().getByVisitId(
                    getApplicationContext(), oneVisit.getId());
            // Attachments are cleared and then reloaded from the visit's attachment ids, so
            // repeated reloads do not pile up duplicates.
            oneVisit.emptyAttachments();
            for (Long visitAttachmentId : visitAttachmentIds) {
              Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(
                      getApplicationContext(), visitAttachmentId);
              oneVisit.addAttachment(attachment);
            }
          }

          DatabaseHelper.get().getVisits().populateExtrasForVisits(populateExtrasForVisits, null,
                                                                   getApplicationContext());

          // Records how many drafts this load found on the PopulateList trace.
          populateTrace.putMetric("DraftCount", visits.size());

          // The adapter gets a new list, separate from the one sorted above.
          return new ArrayList<>(visits);
        }
      }

      @Override
      protected void onPostExecute(final List<Visit> visits) {
        // Runs on the main thread, so the adapter's data is replaced there.
        visitsAdapter.underlyingDataChanged(visits);

        View approveAllButton = findViewById(R.id.drafts_approve_all);
        if (approveAllButton != null) {
          // The approve-all button is shown only while the adapter has at least one row.
          approveAllButton.setVisibility(visitsAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }

        if (draftsTitle != null) {
          draftsTitle.setText(getString(R.string.drafts_title) + " (" + visits.size() + ")");
        }

        populateTrace.finish();
      }
    }.execute();
  }

  @Override
  public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {
    // Do nothing: we are already registered to listen for all sorts of local data changes
  }
}
