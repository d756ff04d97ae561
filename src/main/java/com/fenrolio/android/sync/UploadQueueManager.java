/*
 * Queues outgoing messages and attachment uploads and sends each attachment to the server over
 * HTTP. Items are added with a timestamp, a type and a conversation id, and the inherited queue
 * hands each one to processItem, which routes it by type. An attachment item decrypts its file to
 * a temporary copy and asks the server for an upload target. It then either takes the server's
 * existing record, PUTs the file to a returned URL and records that upload, or POSTs the bytes
 * directly with an MD5 hash. It saves the result to the attachment row and announces it by
 * broadcast. A message item is turned into a composed-message local change and synced, but only
 * once it has body text or a successfully uploaded attachment.
 */
package com.fenrolio.android.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.PMDMessageUpdatedChange;
import com.fenrolio.android.data.QueueItem;
import com.fenrolio.android.data.QueueItemType;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.json.MessageQueueItemContent;
import com.fenrolio.android.data.json.UploadAttachmentQueueItemContent;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.ui.NavLocation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;

public class UploadQueueManager extends QueueManager {
  private static final String API_MOBILE_UPLOAD_ENDPOINT = "/file/mobileupload";
  private static final String API_MOBILE_UPLOAD_URL_ENDPOINT = "/file/v2/mobileupload/url";
  private static final String API_MOBILE_UPLOAD_RECORD_S3_UPLOAD_ENDPOINT = "/file/v2/mobileupload/records3upload";

  private static final String ACTION_ATTACHMENT_UPLOAD_PROCESSED = "pmdAttachmentUploadProcessed";
  private static final String ACTION_ATTACHMENT_UPLOAD_FAILED = "pmdAttachmentUploadFailed";

  /**
   * Serializes the JSON request bodies sent by recordS3Upload; responses are parsed with the
   * parser from PMDUtils instead.
   */
  static final Gson GSON = new Gson();

  /**
   * Receivers register for both actions through these helpers, so the action strings stay private
   * to this class.
   */
  public static void addUploadProcessedToFilter(IntentFilter filter) {
    filter.addAction(UploadQueueManager.ACTION_ATTACHMENT_UPLOAD_PROCESSED);
  }

  public static void addUploadFailedToFilter(IntentFilter filter) {
    filter.addAction(UploadQueueManager.ACTION_ATTACHMENT_UPLOAD_FAILED);
  }

  public static boolean isUploadProcessedBroadcast(Intent intent) {
    return ACTION_ATTACHMENT_UPLOAD_PROCESSED.equals(intent.getAction());
  }

  public static boolean isUploadFailedBroadcast(Intent intent) {
    return ACTION_ATTACHMENT_UPLOAD_FAILED.equals(intent.getAction());
  }

  /**
   * Processed and failed broadcasts share one helper type, so the same wrapper reads either kind
   * of intent.
   */
  public static AttachmentProcessedIntentHelper parseUploadProcessedOrFailedBroadcast(Intent intent) {
    return new AttachmentProcessedIntentHelper(intent);
  }

  public static AttachmentProcessedIntentHelper newUploadProcessedIntent() {
    return new AttachmentProcessedIntentHelper(ACTION_ATTACHMENT_UPLOAD_PROCESSED);
  }

  public static AttachmentProcessedIntentHelper newUploadFailedIntent() {
    return new AttachmentProcessedIntentHelper(ACTION_ATTACHMENT_UPLOAD_FAILED);
  }



  /**
   * Created on the first call and reused after that, so every caller shares one queue manager.
   */
  public static UploadQueueManager getInstance() {
    if (instance == null) {
      instance = new UploadQueueManager();
    }
    return instance;
  }

  private static UploadQueueManager instance;

  protected UploadQueueManager() {
    super();
  }

  /**
   * The content keeps all three local ids, so processAttachmentItem can later reload the
   * attachment and report the visit and attachment in its broadcasts.
   */
  public void addAttachmentToQueue(Context context, long localAttachmentId, long localMessageId, long localVisitId, long conversationId) {
    addItemToQueue(new QueueItem(System.currentTimeMillis(), QueueItemType.ATTACHMENT_UPLOAD, new UploadAttachmentQueueItemContent(localAttachmentId, localMessageId, localVisitId), conversationId), context);
  }

  public void addMessageToQueue(Context context, long localMessageId, long conversationId) {
    addItemToQueue(new QueueItem(System.currentTimeMillis(), QueueItemType.MESSAGE, new MessageQueueItemContent(localMessageId), conversationId), context);
  }

  /**
   * Items of any type other than the two handled here are ignored.
   */
  @Override
  protected void processItem(Context context, QueueItem item) {
    if (item.getType().equals(QueueItemType.ATTACHMENT_UPLOAD)) {
      processAttachmentItem(context, item);
    }
    else if (item.getType().equals(QueueItemType.MESSAGE)) {
      processMessageItem(context, item);
    }
  }

  @Override
  protected Set<QueueItemType> getQueueItemTypes() {
    // The two types this manager claims from the shared queue; it must stay in step with the
    // branches in processItem.
    return new HashSet<QueueItemType>(Arrays.asList(new QueueItemType[] { QueueItemType.MESSAGE, QueueItemType.ATTACHMENT_UPLOAD }));
  }

  private void processAttachmentItem(Context context, QueueItem item) {
    try {
      UploadAttachmentQueueItemContent attachmentContent = (UploadAttachmentQueueItemContent)item.getContent();
      Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, attachmentContent.getLocalAttachmentId());
      // Decrypt our file for uploading, then delete the decrypted copy
      File file = null;
      try {
        // Produces a decrypted temporary copy; on failure the file stays null, so no upload is
        // tried, but the error status is still saved below.
        file = PMDUtils.decrypt(context, attachment.getFilepath());
      }
      catch (IOException e) {
        attachment.setStatus(AttachmentStatus.UPLOAD_ERROR);
        showNotificationForFailedUpload(context);
        PMDUtils.logError(e, "Unable to decrypt attachment: " + attachment.getId());
      }

      String conversationKey = "";
      // A zero or negative conversation id leaves the key empty, which later skips the cache
      // refresh.
      if (item.getConversationId() > 0) {
        long groupConversationId = DatabaseHelper.get().getMessages().getConversationIdsToGroupConversationIds(context).get(item.getConversationId());
        conversationKey = PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(item.getConversationId(), groupConversationId);
      }

      if (file != null) {
        try {
          MobileUploadUrlResponse uploadUrlResponse = getUploadUrl(context, attachment.getLocalId());
          // A positive attachmentId means the server returned a finished record, so its values are
          // copied and no bytes are sent.
          if (uploadUrlResponse.attachmentId > 0) {
            attachment.setFilename(uploadUrlResponse.filename);
            attachment.setId(uploadUrlResponse.attachmentId);
            attachment.setTimestamp(uploadUrlResponse.timestamp);
            attachment.setFilesize(uploadUrlResponse.size);
            attachment.setStatus(AttachmentStatus.UPLOAD_SUCCESSFUL);
          }
          else {
            // Conversation attachments send visit id 0; visit attachments send their local visit
            // id, e.g. conversation 42 gives 0, and conversation 0 with local visit 7 gives 7.
            long visitId = item.getConversationId() > 0 ? 0 : ((UploadAttachmentQueueItemContent)item.getContent()).getLocalVisitId();

            UploadResponse response = null;
            // Type 1 goes through the URL upload followed by a record call; any other type falls
            // back to the direct POST below.
            if (UPLOAD_URL_TYPE_S3 == uploadUrlResponse.type) {
              doS3Upload(uploadUrlResponse.url, file.getAbsolutePath());
              // The record call runs only after doS3Upload returns, because doS3Upload throws on
              // any non-200 reply, so a failed PUT is never recorded.
              response = recordS3Upload(context, attachment.getLocalId(), new RecordVisitAttachmentMobileUploadRequest(attachment.getFilename(), file.length(), uploadUrlResponse.uuid, visitId));
            }
            else {
              String fileHash = null;
              try {
                fileHash = PMDUtils.calculateMd5(file);
              }
              catch (IOException e) {
                attachment.setStatus(AttachmentStatus.UPLOAD_ERROR);
                showNotificationForFailedUpload(context);
                PMDUtils.logError(e, "Unable to decrypt attachment: " + attachment.getId());
              }

              // Without a hash no direct upload is attempted, and the status set above is kept.
              if (fileHash != null) {
                // Passes "visitId" as the identifier header name, so the server gets the visit id
                // in a header of that name.
                response = doSwiftUpload(context, file.getAbsolutePath(), attachment.getFilename(), attachment.getLocalId(), fileHash, file.length(), "visitId", visitId);
              }
            }

            if (response != null) {
              attachment.setFilename(response.filename);
              attachment.setId(response.attachmentId);
              attachment.setTimestamp(response.timestamp);
              attachment.setFilesize(response.size);
              attachment.setStatus(AttachmentStatus.UPLOAD_SUCCESSFUL);
            }
          }
        }
        catch(Exception e) {
          e.printStackTrace();
          showNotificationForFailedUpload(context);
          attachment.setStatus(AttachmentStatus.UPLOAD_ERROR);
          PMDUtils.logError(e, "Unable to upload attachment");

          // The failed broadcast carries the conversation key, while the processed broadcast below
          // carries the raw conversation id.
          UploadQueueManager.newUploadFailedIntent().withConvoId(conversationKey).withVisitId(((UploadAttachmentQueueItemContent)item.getContent()).getLocalVisitId()).sendBroadcast(context);
        }
        finally {
          // Deletes the decrypted copy whether the upload succeeded or threw.
          file.delete();
        }
      }

      // Runs on every path that reaches it, so success and error statuses are both written back,
      // keyed by local id.
      DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(attachment);

      if (StringUtils.isNotEmpty(conversationKey)) {
        DatabaseHelper.get().getMessages().refreshCache(context, conversationKey);
      }

      // Sent even after a failed upload or decryption, so listeners see every attachment item that
      // reaches this point.
      UploadQueueManager.newUploadProcessedIntent().withConvoId(Long.toString(item.getConversationId())).withVisitId(((UploadAttachmentQueueItemContent)item.getContent()).getLocalVisitId()).withAttachmentId(attachmentContent.getLocalAttachmentId()).sendBroadcast(context);
    }
    catch (Exception e) {
      // Catches failures outside the inner handlers, such as the database lookups; nothing is
      // broadcast or saved then.
      PMDUtils.logError(e, "Unable to process attachment queue item");
    }
  }

  public static void showNotificationForFailedUpload(Context context) {
    // Shown only while the app is not in the foreground.
    if (!PMDUtils.isPMDOnTop(context)) {
      String title = null;
      String message = "A file failed to upload";

      Intent displayIntent = MainActivity.newIntent(context, NavLocation.MESSAGES).getIntent();
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "pMDChannel").setAutoCancel(true);
      PMDUtils.setPMDNotification(context, notificationBuilder, title, message);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code 0, so
      // the tap always opens the current messages screen.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, displayIntent, PendingIntent.FLAG_CANCEL_CURRENT | PMDUtils.getMutableFlag());
      notificationBuilder.setContentIntent(pendingIntent);
      Notification notification = notificationBuilder.build();
      NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Every failure uses notification id 0, so a later failure replaces the earlier notification
      // rather than adding another.
      manager.notify(0, notification);
    }
  }

  private void processMessageItem(Context context, QueueItem item) {
    try {
      MessageQueueItemContent messageContent = (MessageQueueItemContent)item.getContent();
      PMDMessage message = DatabaseHelper.get().getMessages().getByLocalId(context, messageContent.getLocalMessageId());
      // Don't process a message until it has content or an attachment has been uploaded
      if (StringUtils.isNotEmpty(message.getBody(context, false).text) || hasUploadedAttachment(message)) {
        try {
          PMDMessageUpdatedChange change = new PMDMessageUpdatedChange(message, context, LocalChange.MESSAGE_COMPOSED);
          // The local change is stored before syncNow, so the sync has the composed message to
          // send.
          DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(change);

          SyncActions.syncNow(context);
          DatabaseHelper.get().getMessages().refreshCache(context, message.getGroupConvoOrRegularConvoIdString());
        }
        catch (IOException e) {
          PMDUtils.logError(e, "Unable to sync message");
        }
      }
    }
    catch (Exception e) {
      PMDUtils.logError(e, "Unable to process message queue item");
    }
  }

  /**
   * True as soon as any attachment has UPLOAD_SUCCESSFUL; an empty list or one with only pending
   * or failed attachments gives false.
   */
  private boolean hasUploadedAttachment(PMDMessage message) {
    if (!message.getAttachments().isEmpty()) {
      for (Attachment attachment : message.getAttachments()) {
        if (AttachmentStatus.UPLOAD_SUCCESSFUL.equals(attachment.getStatus())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Compared with MobileUploadUrlResponse.type to choose the URL-upload path.
   */
  static final public int UPLOAD_URL_TYPE_S3 = 1;

  /**
   * Parsed from the upload-URL reply. The inherited UploadResponse fields hold a finished record
   * when attachmentId is positive; otherwise type, url and uuid describe where to upload.
   */
  public class MobileUploadUrlResponse extends UploadResponse {
    final public int type;
    final public String url;
    final public String uuid;

    public MobileUploadUrlResponse(int type, String url, String uuid) {
      this.type = type;
      this.url = url;
      this.uuid = uuid;
    }
  }

  public static MobileUploadUrlResponse getUploadUrl(Context context, long localAttachmentId) throws IOException, EncryptionException {
    // A GET whose only parameters are the device id and local attachment id headers; a non-200
    // status becomes an IOException.
    HttpURLConnection connection = PMDUtils.connectToHttpGet(Connection.getClientApiUrl() + API_MOBILE_UPLOAD_URL_ENDPOINT);
    PMDUtils.addAuthenticationHeaders(context, connection);

    connection.setRequestProperty("fromDeviceId", ((Long)DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());
    connection.setRequestProperty("fromClientId", ((Long)localAttachmentId).toString());

    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      String responseJson = PMDUtils.readInputStream(connection.getInputStream());

      MobileUploadUrlResponse response = PMDUtils.getJSONParser().fromJson(responseJson, MobileUploadUrlResponse.class);
      return response;
    } else {
      throw new IOException("Unable to get upload url; status code: "+connection.getResponseCode());
    }
  }

  /**
   * Field names become the JSON keys when GSON serializes a request; subclasses add the id that
   * ties the upload to a patient or a visit.
   */
  static public abstract class RecordMobileUploadRequest {
    final public String filename;
    final public long fileSize;
    final public String uuid;

    public RecordMobileUploadRequest(String filename, long fileSize, String uuid) {
      this.filename = filename;
      this.fileSize = fileSize;
      this.uuid = uuid;
    }
  }

  static public class RecordPatientAttachmentMobileUploadRequest extends RecordMobileUploadRequest {
    final public long patientId;

    public RecordPatientAttachmentMobileUploadRequest(String filename, long fileSize, String uuid, long patientId) {
      super(filename, fileSize, uuid);

      this.patientId = patientId;
    }
  }

  static public class RecordVisitAttachmentMobileUploadRequest extends RecordMobileUploadRequest {
    final public long visitId;

    public RecordVisitAttachmentMobileUploadRequest(String filename, long fileSize, String uuid, long visitId) {
      super(filename, fileSize, uuid);

      this.visitId = visitId;
    }
  }

  /**
   * Posts the JSON request after a URL upload, echoing the uuid from getUploadUrl, and returns the
   * server's attachment record.
   */
  public static UploadResponse recordS3Upload(Context context, long localAttachmentId, RecordMobileUploadRequest request) throws IOException, EncryptionException {
    HttpURLConnection connection = PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + API_MOBILE_UPLOAD_RECORD_S3_UPLOAD_ENDPOINT);
    PMDUtils.addAuthenticationHeaders(context, connection);

    connection.setRequestProperty("fromDeviceId", ((Long)DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());
    connection.setRequestProperty("fromClientId", ((Long)localAttachmentId).toString());
    connection.setRequestProperty("Content-Type", "application/json");

    connection.setDoOutput(true);

    OutputStream out = connection.getOutputStream();
    try {
      // Reading the response code afterward sends the request, so the body must be fully written
      // before that check.
      out.write(GSON.toJson(request).getBytes());

      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        String responseJson = PMDUtils.readInputStream(connection.getInputStream());

        UploadResponse response = PMDUtils.getJSONParser().fromJson(responseJson, UploadResponse.class);
        return response;
      } else {
        throw new IOException("Unable to record S3 upload; status code: "+connection.getResponseCode());
      }
    }
    finally {
      // Closes the request stream even when the status check throws.
      out.close();
    }
  }

  /**
   * PUTs the raw file to the given URL and adds no authentication headers; the only extra header
   * asks for KMS server-side encryption.
   */
  public static void doS3Upload(String uploadUrl, String filename) throws IOException {
    URL url = new URL(uploadUrl);

    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

    connection.setDoOutput(true);
    connection.setRequestMethod("PUT");
    connection.setRequestProperty("x-amz-server-side-encryption", "aws:kms");

    File file = new File(filename);
    // Fixed-length mode sends the file's length up front, so exactly that many bytes must be
    // written.
    connection.setFixedLengthStreamingMode(file.length());

    DataOutputStream request = new DataOutputStream(connection.getOutputStream());

    FileInputStream fileInputStream = new FileInputStream(file);
    try {
      int bytesRead = -1;

      byte[] buffer = new byte[32 * 1024];
      // Copies in 32 KiB chunks until read returns -1 at end of file.
      while((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
        request.write(buffer, 0, bytesRead);
      }
    }
    finally {
      fileInputStream.close();
      // Closing the output stream finishes the body before the response code is read below.
      request.close();
    }

    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Unable to upload file to S3; status code: "+connection.getResponseCode());
    }
  }

  /**
   * Sends the file as the raw POST body and the metadata as headers. The caller picks the
   * identifier header's name and value.
   */
  public static UploadResponse doSwiftUpload(Context context, String filename, String uploadFilename, long localAttachmentId, final String fileHash, long fileSize, String identifierHeader, long identifierValue) throws EncryptionException, ClientProtocolException, IOException {
    URL url = new URL(Connection.getClientApiUrl() + API_MOBILE_UPLOAD_ENDPOINT);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

    PMDUtils.addAuthenticationHeaders(context, connection);

    connection.setRequestMethod("POST");

    UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(context);

    connection.setRequestProperty("filename", uploadFilename);
    connection.setRequestProperty("fromDeviceId", ((Long)userInfo.getDeviceId()).toString());
    connection.setRequestProperty("fromClientId", ((Long)localAttachmentId).toString());
    connection.setRequestProperty("fileMd5Hash", fileHash);
    connection.setRequestProperty("fileSizeInBytes", ((Long)fileSize).toString());
    connection.setRequestProperty(identifierHeader, ((Long)identifierValue).toString());

    connection.setDoOutput(true);

    // Streams the body in 32 KiB chunks instead of buffering the whole file in memory.
    connection.setChunkedStreamingMode(32 * 1024);

    File file = new File(filename);
    connection.setRequestProperty("Content-Length", String.valueOf(file.length()));
    connection.setRequestProperty("Content-Type", "application/octet-stream");

    DataOutputStream request = new DataOutputStream(connection.getOutputStream());

    FileInputStream fileInputStream = new FileInputStream(file);
    // The buffer is sized from available() at the start, so it never needs more than 32 KiB; an
    // empty file gives a zero-length buffer and nothing is written.
    int bytesAvailable = fileInputStream.available();

    int maximumReadSize = Math.min(bytesAvailable, 32 * 1024);
    byte[] buffer = new byte[maximumReadSize];
    int bytesRead = fileInputStream.read(buffer, 0, maximumReadSize);
    // A 100,000-byte file is read as 32768, 32768, 32768 and then 1696 bytes; available() then
    // returns 0, the read of length 0 returns 0, and the loop ends.
    while (bytesRead > 0) {
      request.write(buffer, 0, bytesRead);
      bytesAvailable = fileInputStream.available();
      maximumReadSize = Math.min(bytesAvailable, 32 * 1024);
      bytesRead = fileInputStream.read(buffer, 0, maximumReadSize);
    }

    fileInputStream.close();
    request.close();

    int responseCode = connection.getResponseCode();
    // Only a 200 reply is parsed into an UploadResponse; any other code becomes an IOException
    // that carries it.
    if (responseCode == HttpURLConnection.HTTP_OK) {
      String responseBody = null;
      InputStream responseStream = connection.getInputStream();

      responseBody = PMDUtils.readInputStream(responseStream);

      UploadResponse response = PMDUtils.getJSONParser().fromJson(responseBody, UploadResponse.class);
      return response;
    }
    else {
      throw new IOException("Unable to upload image; status code: "+responseCode);
    }
  }

  /**
   * Attachment fields returned by the server; processAttachmentItem copies all four onto the local
   * attachment when a response arrives.
   */
  public static class UploadResponse {
    public long attachmentId;
    public long size;
    public long timestamp;
    public String filename;
  }
}
