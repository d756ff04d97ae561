/*
 * Composes and saves messages with attachments for subclass screens, and keeps the attachment
 * thumbnail strip in step with the shared attachmentHandler. saveMessage checks for recipients and
 * builds a PMDMessage through MessageUtils. It then hands the message to SaveMessageAsyncTask,
 * which persists it off the UI thread under a static lock. Back on the UI thread, the task passes
 * the outcome to MessageUtils for upload, together with the subclass callbacks. Subclasses must
 * supply saveInDatabaseAndSync and onMessageWasSaved, and may override the empty attachment and
 * upload-queue hooks. Drafts are deleted when no text or attachment is left, and saved through a
 * caller-supplied action otherwise.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.messaging.MessageUtils;
import com.fenrolio.android.messaging.NotificationReplyHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class PMDMessagingRelatedActivity extends PMDAttachmentUtils {

   /**
    * Static, so it is one lock shared by every instance: background saves from any screen of this
    * type persist one at a time.
    */
   private static final Object loadConversationsMutex = new Object();

   private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PMDMessagingRelatedActivity");

   /**
    * Passed as the action to saveInDatabaseAndSync when a composed message is saved.
    */
   protected static final int ACTION_COMPOSE = 1;
   protected static final int ACTION_DELETE = 3;

   protected final int RESULT_FORWARD_MESSAGE = 10;
   protected final int RESULT_PARTICIPANTS = 11;

   /**
    * Used as the attachment clearer handed to the save task, so the strip is redrawn empty once
    * the handler has been cleared.
    */
   protected void clearAttachments() {
      attachmentHandler.clearAttachments();
      refreshAttachmentsDisplay();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // An added attachment redraws the whole strip before the subclass hook runs. A removal only
      // runs the hook, because the delete icon already removes its own view.
      attachmentHandler.setAttachmentAddedListener((p) -> {
         refreshAttachmentsDisplay();
         attachmentAdded();
      });
      attachmentHandler.setAttachmentRemovedListener(p -> attachmentRemoved());

   }

   protected int getAttachmentCount() {
      return attachmentHandler.getAttachments().size();
   }

   protected void attachmentAdded() {
   }

   protected void attachmentRemoved() {
   }

   /**
    * AttachmentData takes wasTakenInPmd before patientId, the reverse of this method's parameter
    * order.
    */
   protected void addForwardedAttachment(String filepath, long size, Uri contentUriFilepath, long patientId, boolean wasTakenInPmd) {
      AttachmentData attachmentData = new AttachmentData(filepath, size, contentUriFilepath, wasTakenInPmd, patientId);
      addAttachmentSilent(attachmentData);
   }

   protected void refreshAttachmentsDisplay() {
      ViewGroup attachmentDisplayContainer = findViewById(R.id.attachments_display_container);
      // Layouts without this container show no strip, and the method does nothing for them.
      if (attachmentDisplayContainer == null) {
         return;
      }

      // Clearing first lets the method be called again at any time without duplicating thumbnails;
      // with no attachments, or when shouldIgnoreAttachments is true, the strip stays empty.
      attachmentDisplayContainer.removeAllViews();

      if (getAttachmentCount() == 0 || shouldIgnoreAttachments()) {
         return;
      }

      LayoutInflater inflater = LayoutInflater.from(this);

      // Iterates over a copy, so removals made while the strip is built do not shift the loop.
      final List<AttachmentData> attachmentsToDisplay = new ArrayList<>(attachmentHandler.getAttachments());

      for (int attachmentCounter = 0; attachmentCounter < attachmentsToDisplay.size(); attachmentCounter++) {
         final AttachmentData messageAttachment = attachmentsToDisplay.get(attachmentCounter);

         View attachmentDisplayView = inflater.inflate(R.layout.horizontal_list_item_message_attachment, null);

         ImageView thumbnailImageView = attachmentDisplayView.findViewById(R.id.attachment_thumbnail_image);

         ImageView deleteIcon = attachmentDisplayView.findViewById(R.id.attachment_delete_icon);

         // Removes by file path from the handler, then drops only this view rather than rebuilding
         // the strip.
         deleteIcon.setOnClickListener((view) -> {
                                          //Remove the attachment from the handler
                                          attachmentHandler.removeAttachment(messageAttachment.getFilepath());
                                          //Remove its view from the container
                                          attachmentDisplayContainer.removeView(attachmentDisplayView);
                                       }
         );

         PMDAttachmentUtils.setThumbnailImageOnAttachment(true, messageAttachment.getFilepath(), this, thumbnailImageView,
                                            R.drawable.pa_error_contact_pmd_grey_square, R.drawable.pa_download,
                                            PatientAttachmentUtils.ThumbnailFileExtension.fromFilePath(messageAttachment.getFilepath(), false, true));

         // The view is inflated with no parent, so it has no layout params until addView gives it
         // defaults; the height can only be set after this call.
         attachmentDisplayContainer.addView(attachmentDisplayView);

         //Fix the attachment height
         ViewGroup.LayoutParams viewParams = attachmentDisplayView.getLayoutParams();
         // Every thumbnail is given the height PMDUtils.toPixels returns for 80 on this screen.
         viewParams.height = PMDUtils.toPixels(80, this);
         attachmentDisplayView.setLayoutParams(viewParams);

         //Launch full screen
         thumbnailImageView.setOnClickListener((view) -> {
                                                  // Opens the viewer on the file name after the last
                                                  // "/", with a snapshot of all current attachments;
                                                  // deletions made there come back through
                                                  // onActivityResult.
                                                  PmdAttachmentViewerScreen //
                                                       .newIntentNonPatientAttachments(this, null,
                                                                                       StringUtils.substringAfterLast(messageAttachment.getFilepath(), "/"),
                                                                                       null, new ArrayList<>(attachmentHandler.getAttachments()),
                                                                                       MappingType.MESSAGE_COMPOSE, null) //
                                                       .startActivityForResult(this, REQUEST_CODE_MESSAGE_COMPOSE_ATTACHMENTS_VIEWED);
                                               }
         );
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results other than RESULT_OK are dropped before any branch, so even the superclass never
      // sees a cancelled result.
      if (resultCode != RESULT_OK) {
         return;
      }
      // Request codes 8 and 13 both import a camera result; the viewer's code removes deleted
      // attachments and redraws the strip; all others go to the superclass.
      if (requestCode == 8 || requestCode == 13) {
         importCameraActivityAttachment(data);
      } else if (requestCode == REQUEST_CODE_MESSAGE_COMPOSE_ATTACHMENTS_VIEWED) {
         removeDeletedAndRefreshAttachmentsDisplay(data, attachmentHandler, () ->
            refreshAttachmentsDisplay()
         );
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Runs the database write in doInBackground and the follow-up in onPostExecute, which runs on
    * the UI thread, so the callbacks can touch views.
    */
   private static class SaveMessageAsyncTask extends AsyncTask<Void, Void, Boolean> {

      private final Context context;
      private final PMDMessage message;
      private final List<AttachmentData> attachmentDataList;
      private final MessageUtils.MessageRunnable rightawaySaveAndSync;
      private final MessageUtils.MessageRunnable messageAddedToUploadQueue;
      private final Runnable attachmentClearer;
      private final MessageUtils.MessageRunnable onMessageWasSaved;

      /**
       * Constructor
       *
       * @param context                  Context
       * @param message                  Passed message
       * @param attachmentDataList       List of attachment files
       * @param rightawaySaveAndSync     SaveAndSync runnable
       * @param messageAddedToUploadQueue Runnable after message added to queue
       * @param attachmentClearer        Runnable that clears attachments
       * @param onMessageWasSaved        Runnable after saved
       */
      private SaveMessageAsyncTask(Context context, PMDMessage message,
                                   List<AttachmentData> attachmentDataList,
                                   MessageUtils.MessageRunnable rightawaySaveAndSync,
                                   MessageUtils.MessageRunnable messageAddedToUploadQueue,
                                   Runnable attachmentClearer,
                                   MessageUtils.MessageRunnable onMessageWasSaved) {
         this.context = context;
         this.message = message;
         this.attachmentDataList = attachmentDataList;
         this.rightawaySaveAndSync = rightawaySaveAndSync;
         this.messageAddedToUploadQueue = messageAddedToUploadQueue;
         this.attachmentClearer = attachmentClearer;
         this.onMessageWasSaved = onMessageWasSaved;
      }

      @Override
      protected final Boolean doInBackground(Void... voids) {
         // Holding the shared lock keeps two saves from persisting at the same time.
         synchronized (loadConversationsMutex) {
            return MessageUtils.persistMessageLocally(context, message, attachmentDataList, rightawaySaveAndSync);
         }
      }

      @Override
      public void onPostExecute(Boolean isSaved) {
         // The save outcome, whether true or false, is passed on, and
         // processAttachmentsAndUploadMessage decides what runs next.
         MessageUtils.processAttachmentsAndUploadMessage(message, isSaved, messageAddedToUploadQueue,
                                                         attachmentClearer,
                                                         onMessageWasSaved, context);
      }
   }

   protected abstract void saveInDatabaseAndSync(PMDMessage message, int action, Context context);

   protected abstract void onMessageWasSaved(PMDMessage message);

   /**
    * Inserts the message into the database and sets its local id.
    * The conversation's draft is deleted first.
    */
   public static void saveInDatabase(PMDMessage message, Context context) {
      // Defaults to deleting the conversation's draft before inserting.
      saveInDatabase(message, context, true);
   }

   public static void saveInDatabase(PMDMessage message, Context context, boolean deleteDraftMessage) {
      // The draft delete is requested before the insert; the id returned by insertSingleRecord is
      // written back into the message.
      if (deleteDraftMessage) {
         DatabaseHelper.get().getMessages().getBulkInserter(context)
                       .deleteDraftMessageByConversationId(message.getConversationId(), null);
      }

      message.setLocalMessageID(DatabaseHelper.get().getMessages().getBulkInserter(context)
                                              .insertSingleRecord(
                                                   message));
   }

   /**
    * Save a message with default properties
    *
    * @return whether or not it was successfully saved
    */
   protected boolean saveMessage(String subjectInformation, long conversationId, long patientId, String mileageMph,
                                 boolean saveAsDraft) {
      // Passes empty recipient lists, group 0 and no contact. For example, saveMessage("hi", 0, 5,
      // "x", false) has no recipient at all and is rejected with a toast.
      return saveMessage(subjectInformation, conversationId, patientId, mileageMph, new ArrayList<>(),
                         new ArrayList<>(), new ArrayList<>(), 0L,
                         null,
                         saveAsDraft);
   }

   /**
    * Save message to database
    *
    * @return whether or not it was saved
    */
   protected boolean saveMessage(String msgSubject, long convoID, long assignedToID, String mileageMph,
                                 List<Long> patientIDs,
                                 List<InvitedContact> invitedContacts,
                                 List<Long> regularUserIDs,
                                 Long groupID,
                                 PatientContact messageFX, boolean isDraft) {

      // The recipient check applies only to non-drafts for a new conversation (convoID <= 0).
      // Drafts and existing conversations skip it.
      if (!isDraft && convoID <= 0 && patientIDs.isEmpty() && invitedContacts.isEmpty() && regularUserIDs.isEmpty()
          && messageFX == null) {
         Toast.makeText(getApplicationContext(), "Message must have at least one recipient", Toast.LENGTH_LONG)
              .show();
         return false;
      }

      PMDMessage message =
           MessageUtils.prepareMessageForSave(msgSubject, convoID, assignedToID, mileageMph, patientIDs,
                                              invitedContacts, regularUserIDs, groupID, messageFX,
                                              isDraft, false, this);

      // Attachments are copied at this moment, so changes made while the task runs are not saved
      // with the message.
      new SaveMessageAsyncTask(this, message, //Persist the message on a background thread
                               new ArrayList<>(attachmentHandler.getAttachments()),
                               m -> saveInDatabaseAndSync(m, ACTION_COMPOSE, this),
                               this::messageAddedToUploadQueue,
                               this::clearAttachments,
                               this::onMessageWasSaved).execute();

      //Only an existing conversation is marked as read
      if (convoID > 0 && !StringUtils.isEmpty(message.getGroupConvoOrRegularConvoIdString())) {
         markAllMessagesInConversationAsRead(message.getGroupConvoOrRegularConvoIdString());
      }

      // True means only that the save was started; the stored result arrives later through the
      // task's callbacks.
      return true;
   }

   /**
    * Cancels the conversation's notification and marks its messages as read
    */
   protected void markAllMessagesInConversationAsRead(String conversationID) {
      // An empty id does nothing, so no notification or database work runs.
      if (StringUtils.isEmpty(conversationID)) {
         return;
      }

      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

      final int notificationId = NotificationReplyHelper.getNotificationId(conversationID, this);
      // -1 means no notification id is known for the conversation, so there is nothing to cancel.
      if (notificationId != -1) {
         notificationManager.cancel(notificationId);
      }

      //Reset message history
      NotificationReplyHelper.clearMessageHistory(conversationID, this);

      // The database update runs on the database thread. A failure is logged, and its toast is
      // posted back to the UI thread.
      Threading.runDatabaseWork(() -> {
         try {
            DatabaseHelper.get().getMessages()
                          .markAllMessagesInConversationAsRead(conversationID, this.getApplicationContext());
         } catch (IOException ex) {
            PMDUtils.logError(ex, "Could not mark messages as read in conversation " + conversationID);
            Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Could not mark messages as read.", Toast.LENGTH_LONG).show());
         }
      });
   }

   public void saveOrDeleteDraft(String msgDraftSubjectInfo,
                                 long convoID,
                                 Conversation conversation,
                                 Runnable onSaveDraftAction,
                                 String whyWePerformingSaveOrDelete) {
      // Whitespace-only text with no attachments counts as empty and deletes the draft; anything
      // else runs the caller's save action.
      if (StringUtils.isBlank(msgDraftSubjectInfo) && attachmentHandler.getAttachments().isEmpty()) {
         deleteDraft(convoID, conversation, String.format("saveOrDeleteDraft(%s)", whyWePerformingSaveOrDelete));
      } else {
         onSaveDraftAction.run();
      }
   }

   /**
    * Deletes a draft based on the conversationID
    *
    * @param conversationID local conversation ID
    */
   public void deleteDraft(long conversationID, Conversation contextualConversation, String whyWeDeletingThisThang) {
      DatabaseHelper.get().getMessages().getBulkInserter(getApplicationContext())
                    .deleteDraftMessageByConversationId(conversationID, rowsDeleted -> {
         // Caches are refreshed only when a row was actually deleted: only the given
         // conversation's cache when one is passed, otherwise the whole cache with a broadcast.
         if (rowsDeleted > 0) {
            if (contextualConversation != null) {
               DatabaseHelper.get().getMessages().refreshCache(getApplicationContext(), contextualConversation.getGroupConvoOrRegularConvoIdString(), true);
            } else {
               DatabaseHelper.get().getMessages().refreshCacheAndBroadcast(getApplicationContext());
            }
         }
      });
   }

   protected void messageAddedToUploadQueue(PMDMessage message) {
   }

   /**
    * Subclasses returning true keep the attachment strip empty whatever the handler holds.
    */
   protected boolean shouldIgnoreAttachments() {
      return false;
   }
}
