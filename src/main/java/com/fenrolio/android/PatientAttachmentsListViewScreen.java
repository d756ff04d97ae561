/*
 * Shows one patient's attachments in a vertical list and lets the user open, delete and add them.
 * onCreate reads the patient and any untethered attachments from the intent, loads the list
 * through PatientAttachmentsRepository and binds it to a PatientAttachmentsAdapter. Updates
 * broadcast by the attachment worker and attachments the user adds both go into one bounded queue.
 * Each offer is followed by a call to processNextPatientAttachmentUpdate, which is given the
 * queue, the repository and the adapter. The floating button shrinks while scrolling and hides
 * during an image preview. On finish, the untethered list, when present, is returned to the
 * caller.
 */
package com.fenrolio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.recyclerview.PatientAttachmentsAdapter;
import com.fenrolio.android.util.PatientAttachmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

public class PatientAttachmentsListViewScreen
     extends PMDAttachmentUtils {

   /**
    * Its untetheredAttachments field is filled from the intent in onCreate and read back in
    * finish.
    */
   private PatientAttachmentsRepository patientAttachmentsRepository;
   private Patient patient;
   /**
    * Registered in onCreate and unregistered in onDestroy.
    */
   private BroadcastReceiver attachmentWorkerUpdatedReceiver;
   /**
    * Holds at most ten pending updates; offer on a full queue returns false and drops the update
    * instead of blocking.
    */
   private Queue<PatientAttachmentUtils.PatientAttachmentUpdate> attachmentActionsQueue;
   private PerformanceMonitoring.Handle performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle("PatientAttachmentsListView");


   /**
    * Creates an intent helper for the PatientAttachmentsListView screen with a patient and untethered attachments
    */
   public static PatientAttachmentsListViewScreenIntentHelper newIntent(Context context, Patient patient, ArrayList<PatientAttachment> untetheredAttachments) {
      return new PatientAttachmentsListViewScreenIntentHelper(context)
           .withPatient(patient)
           .withUntetheredAttachments(untetheredAttachments);
   }

   /**
    * Creates an intent helper for the PatientAttachmentsListView screen with a patient
    */
   public static PatientAttachmentsListViewScreenIntentHelper newIntent(Context context, Patient patient) {
      return new PatientAttachmentsListViewScreenIntentHelper(context)
           .withPatient(patient);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The trace spans all of onCreate and is finished on its last line.
      final TimeTrace onCreateTrace = performanceMonitoring.startTrace("OnCreate");
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_patient_attachments_listview);

      PatientAttachmentsListViewScreenIntentHelper intentHelper = new PatientAttachmentsListViewScreenIntentHelper(getIntent());

      patient = intentHelper.getPatient();
      patientAttachmentsRepository = new PatientAttachmentsRepository();
      // Stays null when the intent carries no such extra; finish then sets no result.
      patientAttachmentsRepository.untetheredAttachments = intentHelper.getUntetheredAttachments();

      List<PatientAttachment> patientAttachments = patientAttachmentsRepository.getPatientAttachments(this, patient);

      // Setup recycler view and attach functionality
      RecyclerView patientAttachmentRecyclerView = findViewById(R.id.patient_attachments_listview_recycler_view);

      LinearLayoutManager patientAttachmentRecyclerViewLayoutManager = new LinearLayoutManager(this);
      patientAttachmentRecyclerView.setLayoutManager(patientAttachmentRecyclerViewLayoutManager);

      patientAttachmentRecyclerView.addItemDecoration(
           new DividerItemDecorator(ContextCompat.getDrawable(this, R.drawable.patient_attachment_vertical_divider)));

      // Handler allows the async download to be populated into the UI
      Handler thumbnailDownloadHandler = new Handler(Looper.getMainLooper());

      PatientAttachmentsAdapter adapter =
           new PatientAttachmentsAdapter(this, patientAttachments, R.layout.vertical_list_item_patient_attachment, R.layout.attachment_tag,
                                         true, false, Executors.newSingleThreadExecutor(), thumbnailDownloadHandler);

      patientAttachmentRecyclerView.setAdapter(adapter);

      adapter.setOnItemClickListener((position, view) -> {
         //"Launch" full screen image preview
         List<PatientAttachment> patientAttachmentList = adapter.getAttachmentsList();
         // Clicks at a position past the current list size are ignored.
         if (position < adapter.getAttachmentsList().size()) {
            PatientAttachmentUtils.handleAttachmentClick(this, adapter.getAttachmentsList().get(position), patient,
                                                         patientAttachmentsRepository, position,
                                                         patientAttachmentList, false
            );
         }
      });

      // After a delete, the whole list is reloaded from the repository and redrawn: an untethered
      // attachment is gone from it at once.
      adapter.setDeleteIconClickListener((position, view) -> PatientAttachmentUtils.deleteMenuHandler(this,
                                                                                                      adapter.getAttachmentsList().get(position), patient,
                                                                                                      patientAttachmentsRepository, () -> {
                                                                                                         adapter.setAttachmentsList(
                                                                                                              patientAttachmentsRepository.getPatientAttachments(this, patient));
                                                                                                         adapter.notifyDataSetChanged();
                                                                                  }
      ));

      // Initialize attachment updates queue
      attachmentActionsQueue = new ArrayBlockingQueue<>(10);
      // Setup attachment worker receiver
      attachmentWorkerUpdatedReceiver = PatientAttachmentUtils
           .createAndRegisterWorkerUpdatedReceiver(this, patientAttachmentsRepository, (PatientAttachmentUtils.PatientAttachmentUpdate update) -> {
              // Metadata-fetch updates are queued for any patient; other updates are queued only
              // when they match this patient's id, and none are queued when there is no patient.
              if (!update.isMetadataFetch) {
                 // Process attachment updates only for this patient
                 if (patient == null || patient.getId() != update.patientAttachment.patientId.longValue()) {
                    return;
                 }
              }

                                                                          // Add attachment update to the queue
                                                                          attachmentActionsQueue.offer(update);
                                                                          // Process next attachment update
                                                                          PatientAttachmentUtils.processNextPatientAttachmentUpdate(this,
                                                                                                                                    patientAttachmentsRepository,
                                                                                                                                    attachmentActionsQueue,
                                                                                                                                    adapter, patient,
                                                                                                                                    null);
           }
           );

      ExtendedFloatingActionButton fab = findViewById(R.id.fab);
      // The soft keyboard is hidden first; the picked or captured uris are then turned into import
      // handles and imported.
      fab.setOnClickListener(view -> takePictureOrChooseFromCameraRoll((uris) -> {
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
         importAttachments(getContentImportHandles(uris));
      }));

      // Queue newly added attachments for processing
      attachmentHandler.setAttachmentAddedListener(attachmentData -> {
         // Each new attachment is turned into an update and queued just like worker updates, so
         // both pass through the same processing sequence.
         PatientAttachmentUtils.PatientAttachmentUpdate patientAttachmentUpdate = PatientAttachmentUtils
              .handleNewAttachment(this, attachmentData, patient, patientAttachmentsRepository);
         attachmentActionsQueue.offer(patientAttachmentUpdate);
         PatientAttachmentUtils.processNextPatientAttachmentUpdate(this, patientAttachmentsRepository, attachmentActionsQueue,
                                                                   adapter, patient, null);
      });

      // Any layout change of the preview overlay hides the button; doneImportingAllAttachments and
      // imagePreviewCancelled show it again.
      findViewById(R.id.imagePreviewOverlay).addOnLayoutChangeListener(
           (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fab.setVisibility(View.GONE));

      patientAttachmentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The button extends again once scrolling stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
               fab.extend();
            }
            super.onScrollStateChanged(recyclerView, newState);
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolling down always shrinks the button; scrolling up shrinks it only while it is
            // extended.
            if ((dy > 0 || (dy < 0 && fab.isExtended()))) {
               fab.shrink();
            }
         }
      });
      onCreateTrace.finish();
   }

   @Override
   public void finish() {

      // A result is set only when an untethered list came in, so callers that passed none get the
      // default result.
      if (patientAttachmentsRepository.untetheredAttachments != null) {
         Intent data = new Intent();
         data.putExtra("untetheredAttachments", patientAttachmentsRepository.untetheredAttachments);
         setResult(RESULT_OK, data);
      }
      super.finish();
   }

   @Override
   protected void doneImportingAllAttachments() {
      findViewById(R.id.fab).setVisibility(View.VISIBLE);
   }

   @Override
   protected void imagePreviewCancelled() {
      findViewById(R.id.fab).setVisibility(View.VISIBLE);
   }

   @Override
   protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The superclass sees every result first, including cancelled ones.
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_CANCELED) {
         // Cancelled result, nothing to import
         return;
      }

      // Only request codes 8 and 13 lead to a camera import.
      if (requestCode != 8 && requestCode != 13) {
         return;
      }

      if (requestCode == 8 || requestCode == 13) {
         importCameraActivityAttachment(data);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the registration in onCreate.
      unregisterReceiver(attachmentWorkerUpdatedReceiver);
   }

   @Override
   public void handleDownloadedChangesToDatatype(List<Integer> datatypesChanged, boolean wasSuccessful) {

   }

   /**
    * Draws the divider drawable under each visible child except the last, across the padded width
    * of the list.
    */
   private static class DividerItemDecorator extends RecyclerView.ItemDecoration {
      private Drawable divider;


      public DividerItemDecorator(Drawable dividerItemDecoration) {
         divider = dividerItemDecoration;
      }

      @Override
      public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
         int dividerLeft = recyclerView.getPaddingLeft();
         int dividerRight = recyclerView.getWidth() - recyclerView.getPaddingRight();

         int childCount = recyclerView.getChildCount();
         // Stops one child short of the end: with 5 visible children, dividers go under children 0
         // to 3, and with 0 or 1 child none are drawn.
         for (int i = 0; i <= childCount - 2; i++) {
            View child = recyclerView.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(canvas);
         }
      }
   }

   private static class IntentHelperStub {
      ArrayList<PatientAttachment> untetheredAttachments;
      Patient patient;
   }
}
