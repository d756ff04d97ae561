/*
 * Downloads attachments through a persistent worker queue. The two add methods store
 * ATTACHMENT_DOWNLOAD items, and the QueueManager base later calls processItem on each one in
 * order. processItem loads the attachment and checks free space and size. It then asks the server
 * for a download descriptor and fetches the bytes either from the returned S3 URL or from the
 * client API endpoint. The stream passes through a cipher into a new local file. Status, filepath
 * and timestamp are then written back to the database, and a processed broadcast goes out carrying
 * conversation, visit or patient details. The static helpers let receivers register for, detect
 * and parse that broadcast.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.QueueItem;
import com.fenrolio.android.data.QueueItemType;
import com.fenrolio.android.data.json.DownloadAttachmentQueueItemContent;
import com.fenrolio.android.database.CipherException;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

public class DownloadQueueManager extends QueueManager {

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "DownloadQueueManager");

    /**
     * Filled by getDownloadUrl from the server's JSON reply. type selects the download path, and
     * url is used only when type is S3.
     */
    public static class MobileDownloadUrlResponse {
        public int type;
        public String url;
    }

    /**
     * The same string goes into the intent filter, the outgoing intent and the
     * isDownloadProcessedBroadcast check, so receivers only match if all three agree.
     */
    private static final String ACTION_ATTACHMENT_DOWNLOAD_PROCESSED = "pmdAttachmentDownloadProcessed";

    /**
     * The attachment's server id is appended directly after the trailing slash.
     */
    private static final String API_MOBILE_DOWNLOAD_URL_ENDPOINT = "/file/v2/mobiledownload/url/";

    /**
     * Used by doSwiftDownload with the attachment's server id appended.
     */
    private static final String API_MOBILE_DOWNLOAD_ENDPOINT = "/file/mobiledownload/";

    /**
     * processItem compares against this value; any other type, including a default 0 from a reply
     * without a type field, takes the doSwiftDownload path.
     */
    public static final int DOWNLOAD_URL_TYPE_S3 = 1;

    /**
     * Attachments under the threshold will be automatically downloaded.
     * Larger ones are marked as too large unless the download is a retry.
     */
    public static final long MAX_FILESIZE = 100000000L;

    public static void addDownloadProcessedToFilter(
            IntentFilter filter) {
        filter.addAction(ACTION_ATTACHMENT_DOWNLOAD_PROCESSED);
    }

    public static boolean isDownloadProcessedBroadcast(Intent intent) {
        return ACTION_ATTACHMENT_DOWNLOAD_PROCESSED.equals(intent.getAction());
    }

    /**
     * The intent's action is not checked here, so callers should test isDownloadProcessedBroadcast
     * first.
     */
    public static AttachmentProcessedIntentHelper parseDownloadProcessedBroadcast(Intent intent) {
        return new AttachmentProcessedIntentHelper(intent);
    }

    public static AttachmentProcessedIntentHelper newDownloadProcessedIntent() {
        return new AttachmentProcessedIntentHelper(
                ACTION_ATTACHMENT_DOWNLOAD_PROCESSED);
    }

    private static DownloadQueueManager instance = null;

    /**
     * Created on first call and reused afterwards, so all callers share one mutex and running flag
     * in the base class.
     */
    public static DownloadQueueManager getInstance() {
        if (instance == null) {
            instance = new DownloadQueueManager();
        }

        return instance;
    }

    /**
     * Passes 0 for the patient id and sets the conversation id on the queue item, so processItem
     * takes the conversation broadcast branch when that id is above 0.
     */
    public void addAttachmentToQueue(Context context, long localAttachmentId, long visitId, long conversationId, boolean retry) {
        addItemToQueue(new QueueItem(System.currentTimeMillis(), QueueItemType.ATTACHMENT_DOWNLOAD, new DownloadAttachmentQueueItemContent(localAttachmentId, visitId, 0L, 0L, retry), conversationId), context);
    }

    /**
     * Passes 0 as the conversation id, so processItem broadcasts with the visit id, or with the
     * patient id when the visit id is not above 0.
     */
    public void addVisitAttachmentToQueue(Context context, long localAttachmentId, long visitId, long patientId, boolean retry) {
        addItemToQueue(new QueueItem(System.currentTimeMillis(), QueueItemType.ATTACHMENT_DOWNLOAD, new DownloadAttachmentQueueItemContent(localAttachmentId, visitId, patientId, 0L, retry), 0L), context);
    }

    @Override
    protected void processItem(Context context, QueueItem item) {
        // Items of any other type are ignored here, and the base class still deletes them after
        // this returns.
        if (item.getType().equals(QueueItemType.ATTACHMENT_DOWNLOAD)) {
            DownloadAttachmentQueueItemContent content = (DownloadAttachmentQueueItemContent) item.getContent();
            Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(context, content.getLocalAttachmentId());
            if (attachment != null) {
                // The space check comes first, so a retry still fails with DOWNLOAD_ERROR when
                // storage is short. Retry only waives the MAX_FILESIZE limit.
                if (!PMDUtils.hasEnoughSpaceForAttachment(context, attachment.getFilesize())) {
                    attachment.setStatus(AttachmentStatus.DOWNLOAD_ERROR);
                } else if (attachment.getFilesize() > MAX_FILESIZE && !content.getRetry()) {
                    attachment.setStatus(AttachmentStatus.TOO_LARGE);
                } else {
                    try {
                        // Two authenticated requests in sequence: the descriptor first, then the
                        // bytes. A non-200 reply from either step throws and ends in the catch
                        // below.
                        MobileDownloadUrlResponse downloadUrl = getDownloadUrl(context, attachment.getId());
                        String attachmentFilepath;

                        if (DOWNLOAD_URL_TYPE_S3 == downloadUrl.type) {
                            attachmentFilepath = doS3Download(context, downloadUrl.url, attachment.getFilename(), attachment.getFilesize());
                        } else {
                            attachmentFilepath = doSwiftDownload(context, attachment.getId(), attachment.getFilename(), attachment.getFilesize());
                        }

                        attachment.setStatus(AttachmentStatus.DOWNLOAD_SUCCESSFUL);
                        attachment.setFilepath(attachmentFilepath);
                    } catch (Exception e) {
                        attachment.setStatus(AttachmentStatus.DOWNLOAD_ERROR);
                        PMDUtils.logError(e, "Unable to download attachment: " + attachment.getId());
                    }
                }

                // The timestamp is set on every outcome, including errors and TOO_LARGE, before
                // the row is updated by local id.
                attachment.setTimestamp(System.currentTimeMillis());

                PMDUtils.logComment("inside DownloadQueueManager, about to update attachment in DB: " + attachment);
                DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(attachment);
            }

            // Only one broadcast is sent, with conversation taking priority over visit and visit
            // over patient. For example, an item with conversation id 0, visit id 7 and patient id
            // 3 broadcasts only visit id 7. A conversation item whose attachment row is missing
            // sends nothing, while the visit and patient branches broadcast even without a row.
            if (item.getConversationId() > 0) {
                if (attachment != null) {
                    newDownloadProcessedIntent()
                            .withAttachmentFilepath(attachment.getFilepath())
                            .withAttachmentFilename(attachment.getFilename())
                            .withAttachmentFilesize(attachment.getFilesize())
                            .withAttachmentId(attachment.getLocalId())
                            .withConvoId(Long.toString(item.getConversationId()))
                            .sendBroadcast(context);
                }
            } else if (((DownloadAttachmentQueueItemContent) item.getContent()).getVisitId() > 0) {
                newDownloadProcessedIntent()
                        .withVisitId(((DownloadAttachmentQueueItemContent) item.getContent()).getVisitId())
                        .sendBroadcast(context);
            } else if (((DownloadAttachmentQueueItemContent) item.getContent()).getPatientId() > 0) {
                newDownloadProcessedIntent()
                        .withPatientId(((DownloadAttachmentQueueItemContent) item.getContent()).getPatientId())
                        .sendBroadcast(context);
            }

        }
    }

    @Override
    protected Set<QueueItemType> getQueueItemTypes() {
        // Restricts the base class's queue lookup to download items, so other managers' items in
        // the shared worker table are left alone.
        Set<QueueItemType> types = new HashSet<QueueItemType>(Arrays.asList(QueueItemType.ATTACHMENT_DOWNLOAD));
        return types;
    }

    /**
     * Plain GET with no authentication headers, because the URL comes from the server's
     * descriptor. The local file is created only after a 200 reply. What lands on disk is the
     * output of a CipherInputStream built from getAttachmentEncrypter, not the raw response body.
     * A thumbnail is added only when there is enough memory and the path is a viewable type. The
     * returned absolute path becomes the attachment's filepath.
     */
    public static String doS3Download(Context context, String urlString, String filename, long filesize) throws IOException,
            EncryptionException, IllegalStateException, CipherException {

        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setRequestMethod("GET");

        if (urlConnection.getResponseCode() != 200) {
            throw new IOException("Unable to download image from S3; status code: " + urlConnection.getResponseCode());
        }

        File attachmentFile = createFile(context, filename);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(attachmentFile.getAbsolutePath()));

        try {
            IOUtils.copy(new CipherInputStream(urlConnection.getInputStream(), PMDUtils.getAttachmentEncrypter(context)), output);
        } finally {
            // Closing in finally flushes the buffered stream and releases the file even when the
            // copy throws.
            output.close();
        }

        if (
            PMDUtils.hasEnoughMemoryForImageThumbnails() &&
            PMDUtils.isAttachmentFilepathPresentAndIsViewableType(attachmentFile.getAbsolutePath())
        ) {
            PMDUtils.createEncryptedThumbnail(
                context,
                attachmentFile.getAbsolutePath(),
                true
            );
        }

        return attachmentFile.getAbsolutePath();
    }

    /**
     * Follows the same sequence as doS3Download, but requests the client API endpoint with
     * authentication headers and a fromDeviceId header taken from the stored user info.
     */
    public static String doSwiftDownload(Context context, long attachmentId, String filename, long filesize) throws IOException, EncryptionException,
            IllegalStateException, CipherException {

        HttpURLConnection connection = PMDUtils.connectToHttpGet(Connection
                .getClientApiUrl()
                + API_MOBILE_DOWNLOAD_ENDPOINT + String.valueOf(attachmentId));
        PMDUtils.addAuthenticationHeaders(context, connection);
        connection.setRequestProperty("fromDeviceId", Long.valueOf(
                DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());

        if (connection.getResponseCode() != 200) {
            throw new IOException("Unable to download image; status code: " + connection.getResponseCode());
        }

        File attachmentFile = createFile(context, filename);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(attachmentFile.getAbsolutePath()));

        try {
            IOUtils.copy(new CipherInputStream(connection.getInputStream(), PMDUtils.getAttachmentEncrypter(context)), output);
        } finally {
            output.close();
        }

        if (
            PMDUtils.hasEnoughMemoryForImageThumbnails() &&
            PMDUtils.isAttachmentFilepathPresentAndIsViewableType(attachmentFile.getAbsolutePath())
        ) {
            PMDUtils.createEncryptedThumbnail(
                context,
                attachmentFile.getAbsolutePath(),
                true
            );
        }

        return attachmentFile.getAbsolutePath();
    }

    /**
     * Authenticated GET whose whole body is read as a string and parsed with the shared JSON
     * parser into MobileDownloadUrlResponse. A non-200 status throws before anything is read.
     */
    public static MobileDownloadUrlResponse getDownloadUrl(Context context, long attachmentId) throws IOException,
            EncryptionException {

        HttpURLConnection connection = PMDUtils.connectToHttpGet(Connection.getClientApiUrl() + API_MOBILE_DOWNLOAD_URL_ENDPOINT + attachmentId);
        PMDUtils.addAuthenticationHeaders(context, connection);
        connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());

        if (connection.getResponseCode() != 200) {
            throw new IOException("Unable to get download url; status code: " + connection.getResponseCode());
        }

        String jsonConfiguration = PMDUtils.readInputStream(connection.getInputStream());

        MobileDownloadUrlResponse url =
                PMDUtils
                        .getJSONParser()
                        .fromJson(
                                jsonConfiguration,
                                MobileDownloadUrlResponse.class
                        );

        return url;
    }

    /**
     * Builds only a File object. The file itself is created when FileOutputStream opens it, which
     * happens after the response status has been checked.
     */
    private static File createFile(Context context, String filename) throws IOException {
        // Unique file in the app's external files directory, keeping the original extension.
        return new File(context.getExternalFilesDir(null), PMDUtils.getUniqueFilename(PMDUtils.getFileExtension(filename)));
    }

}
