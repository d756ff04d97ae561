/*
 * Builds outgoing chat messages with an encrypted body, stores them and their attachments in the
 * local database, and hands them to the upload queue. saveTextOnlyMessage feeds
 * prepareMessageForSave into persistMessageLocally. With no attachment data and a non-draft
 * message, persistMessageLocally ends in its callback branch, where saveComposedMessageInDatabase
 * writes the row and adds a change record. processAttachmentsAndUploadMessage encrypts each new
 * attachment file in place, then queues the attachments and the message for upload.
 * MessageRunnable is the callback type that carries a message between these steps.
 */
package com.fenrolio.android.messaging;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;

import androidx.core.app.ActivityCompat;

import com.fenrolio.android.PMDMessagingRelatedActivity;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.PMDMessageUpdatedChange;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.util.Threading;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MessageUtils {
    /**
     * Returns true only when POST_NOTIFICATIONS is already granted; it checks the permission and
     * never asks for it.
     */
    public static boolean checkNotificationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Saves a sent, non-draft, text-only message with no tags, invites, groups or patient
     * contacts, and an about-patient value of 0. If encryption fails, prepareMessageForSave
     * returns null and nothing is saved.
     */
    public static void saveTextOnlyMessage(String messageText,
                                           Conversation conversation,
                                           Context context) {
        PMDMessage pendingMessage = prepareMessageForSave(messageText,
                conversation.getId(),
                conversation.getGroupConversationId(),
                conversation.getConversationParticipantsDisplayJSON(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                0L,
                null,
                false,
                true,
                context);

        if(pendingMessage != null){
            // Null attachment data on a non-draft message reaches the callback branch, so the
            // callback is the step that writes the row. Blank text returns false before that, so
            // nothing is stored.
            persistMessageLocally(context, pendingMessage, null, m -> saveComposedMessageInDatabase(m, context));
        }
    }

    /**
     * The message row is saved before the change record is built from it. An IOException from
     * either step is logged and not rethrown, so the caller gets no signal that the save failed.
     * If saveInDatabase throws, no change record is inserted.
     */
    public static void saveComposedMessageInDatabase(PMDMessage message, Context context) {
        try {
            PMDMessagingRelatedActivity.saveInDatabase(message, context, false);

            // Create record
            PMDMessageUpdatedChange messageUpdatedChange = new PMDMessageUpdatedChange(message, context, 1024);
            // Add change record to queue
            DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(messageUpdatedChange);
        }
        catch (IOException e) {
            PMDUtils.logError(e);
        }
    }

    /**
     * Returns null only when encryption fails. Otherwise it returns a message whose body is the
     * ciphertext and which carries the draft flag, tagged profiles, invited contacts, tagged
     * groups and the about-patient id. The message is not stored here.
     */
    public static PMDMessage prepareMessageForSave(String messageText,
                                                   long conversationId,
                                                   long groupConversationId,
                                                   String conversationParticipantsJSON,
                                                   List<Long> taggedProfileIds,
                                                   List<InvitedContact> invitedContacts,
                                                   List<Long> taggedGroupIds,
                                                   Long profileTaggedAsAbout,
                                                   PatientContact senderAsPatientContact,
                                                   boolean isDraft,
                                                   boolean isTextOnly,
                                                   Context context) {
        // Encrypt the body of the message
        PMDMessage message = null;
        try {
            // The constructor takes the encrypted bytes, so the plain text never goes into the
            // message object.
            byte[] encryptedBody = Encryption.get(context).encrypt(messageText);
            message = new PMDMessage(context,
                    encryptedBody,
                    conversationId,
                    conversationParticipantsJSON,
                    groupConversationId,
                    isTextOnly);
        } catch (EncryptionException e) {
            PMDUtils.logError(e, "Error trying to encrypt body of message from Compose Single Message.");
            return null;
        }
        message.setIsDraft(isDraft);
        message.addProfileIdsToMessage(taggedProfileIds);
        message.addInvitedContactsToMessage(invitedContacts);
        message.setAboutPatient(profileTaggedAsAbout);
        message.addGroupIdsToMessage(taggedGroupIds);

        // A null sender adds no patient contacts. Otherwise the sender becomes a one-element list.
        if(senderAsPatientContact != null){
            List<PatientContact> contacts = Arrays.asList(senderAsPatientContact);
            message.addPatientContactsToMessage(contacts);
        }
        return message;
    }

    /**
     * Background work runs only for a new, non-draft message. In that work, each attachment whose
     * id is still 0 is encrypted in place and queued, then the message is queued and
     * attachmentsCallback runs. The two callbacks at the end run for any non-draft message,
     * whether newMessage is true or false.
     */
    public static void processAttachmentsAndUploadMessage(PMDMessage message,
                                                          boolean newMessage,
                                                          MessageRunnable attachmentsCallback,
                                                          Runnable saveToDatabaseCallback,
                                                          MessageRunnable isDraftCallback,
                                                          Context context) {
        if (!message.isDraft() && newMessage) {
            Threading.runDatabaseWork(() -> {
                for (Attachment attachment : message.getAttachments()) {
                    if (attachment.getId() == 0) {
                        try {
                            PMDUtils.encryptFileInPlace(context, attachment.getFilepath());
                        }
                        catch (Exception e) {
                            // On failure the attachment is marked ENCRYPT_ERROR and its row is
                            // updated, so the stored status shows the error.
                            attachment.setStatus(AttachmentStatus.ENCRYPT_ERROR);
                            DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(attachment);
                            PMDUtils.logError(e, "Failed to encrypt image");
                            // Skips queueing the file that could not be encrypted; the remaining
                            // attachments are still processed.
                            continue;
                        }
                        UploadQueueManager.getInstance().addAttachmentToQueue(context, attachment.getLocalId(), message.getLocalMessageID(), 0L, message.getConversationId());
                    }
                }

                // The draft flag is read again when the task runs, not when it was scheduled.
                if (!message.isDraft()) {
                    // Message needs to be sent
                    UploadQueueManager.getInstance().addMessageToQueue(context, message.getLocalMessageID(), message.getConversationId());
                    attachmentsCallback.run(message);
                }
            });
        }
        if (!message.isDraft()) {
            saveToDatabaseCallback.run();
            isDraftCallback.run(message);
        }
    }

    /**
     * Returns true when at least one attachment needs upload. Blank text with no attachment data
     * returns false before any write or cache refresh. Otherwise it rebuilds the message's
     * attachment list from the data and takes one of three paths: a non-draft with new files
     * inserts their rows and saves; a draft inserts rows and saves without thumbnails; anything
     * else only runs the callback. For example, one stored and one new attachment on a non-draft
     * message end with both attached, one new row inserted, and true returned.
     */
    public static boolean persistMessageLocally(Context context, PMDMessage message, List<PMDAttachmentUtils.AttachmentData> attachmentData, MessageRunnable attachmentsCallback) {
        boolean needsUpload = false;
        try {
            if ((attachmentData == null || attachmentData.isEmpty()) && StringUtils.isBlank(message.getBody(context, false).text)) {
                return false;
            }

            // Clearing first prevents duplicates when the list is rebuilt from attachmentData.
            message.getAttachments().clear();
            if (attachmentData != null) {
                for (PMDAttachmentUtils.AttachmentData ad : attachmentData) {
                    if (!ad.getNeedsUpload()) {
                        // Attachments that need no upload already have rows, so they are loaded by
                        // local id and reused.
                        Attachment at = DatabaseHelper.get().getAttachments().getByLocalId(context, ad.getAttachmentLocalId());
                        message.addAttachment(at);
                    } else {
                        needsUpload = true;
                    }
                }
            }
            if (!message.isDraft() && needsUpload) {
                // Message needs to be sent
                for (PMDAttachmentUtils.AttachmentData at : attachmentData) {
                    if (at.getNeedsUpload()) {
                        // Each new file gets a row with its file name, the current time and
                        // PENDING_UPLOAD. The local id from the insert is set before the
                        // attachment is added, so the message points at that row.
                        Attachment a = new Attachment(at.getFilepath(), new File(at.getFilepath()).getName(), System.currentTimeMillis(), AttachmentStatus.PENDING_UPLOAD);
                        long attachmentId = DatabaseHelper.get().getAttachments().getBulkInserter(context).insertSingleRecord(a);
                        a.setLocalId(attachmentId);
                        message.addAttachment(a);

                        // Thumbnails are made only when the memory check passes and the file is a
                        // viewable type.
                        if (PMDUtils.hasEnoughMemoryForImageThumbnails()){
                            boolean isSupportedImage = PMDUtils.isAttachmentFilepathPresentAndIsViewableType(a.getFilepath());

                            // Create an encrypted thumbnail for viewable images; a failure is only logged
                            if (isSupportedImage) {
                                try{
                                    PMDUtils.createEncryptedThumbnail(context, a.getFilepath(), false);
                                }
                                catch (Exception e){
                                    PMDUtils.logError(e, "Unable to create encrypted thumbnail for file: " + a.getFilepath());
                                }
                            }
                        }
                    }
                }

                PMDMessagingRelatedActivity.saveInDatabase(message, context);
            } else if (message.isDraft()) {
                if (attachmentData != null) {
                    for (PMDAttachmentUtils.AttachmentData at : attachmentData) {
                        if (at.getNeedsUpload()) {
                            Attachment a = new Attachment(at.getFilepath(), new File(at.getFilepath()).getName(), System.currentTimeMillis(), AttachmentStatus.PENDING_UPLOAD);
                            a.setLocalId(DatabaseHelper.get().getAttachments().getBulkInserter(context).insertSingleRecord(a));
                            message.addAttachment(a);
                        }
                    }
                }
                PMDMessagingRelatedActivity.saveInDatabase(message, context);
            } else {
                attachmentsCallback.run(message);
            }
        } catch (SQLException e) {
            PMDUtils.logError(e, "Error trying to store a message in the local database.");
        }

        // Make sure SQLite cache is always updated
        DatabaseHelper.get().getMessages().refreshCache(context, message.getGroupConvoOrRegularConvoIdString());

        // needsUpload is decided in the first loop and is not changed by which branch runs.
        return needsUpload;
    }

    /**
     * Callback that receives the message being processed.
     */
    public interface MessageRunnable {
        void run(PMDMessage message);
    }
}
