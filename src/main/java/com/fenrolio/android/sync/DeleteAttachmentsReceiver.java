/*
 * Deletes the stored files of attachments older than ten days and removes their visit links, but
 * only once initial sync has completed. It keeps every attachment linked to one of the current
 * user's draft visits. The work runs inside a lambda handed to Threading.runIoWork. It first
 * collects the attachment ids of all draft visits into a set, then skips every old attachment
 * whose local id is in that set. For each remaining attachment it deletes the files and then each
 * visit-attachment row that points to it. Any exception aborts the rest of the pass and is wrapped
 * and passed to PMDUtils.logErrorOnProdButCrashDebug.
 */
package com.fenrolio.android.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.VisitAttachmentTuple;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.Threading;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DeleteAttachmentsReceiver extends BroadcastReceiver {

    /**
     * Returns a helper whose intent targets this receiver, so callers can trigger a cleanup pass
     * without naming the class.
     */
    public static InternalBroadcastIntentHelper newBroadcastIntent(Context context) {
        return new InternalBroadcastIntentHelper<>(context, DeleteAttachmentsReceiver.class);
    }

    @Override
    public final void onReceive(final Context context, final Intent receiveIntent) {
        Threading.runIoWork(() -> {
            // Before initial sync completes, the draft visits and their links may not be stored
            // locally yet, so nothing is deleted.
            if (!DatabaseHelper.get().getSyncStatus().isInitialSyncCompleted(context)) {
                return;
            }
            try {
                // 864000000 ms = 10 days
                long tenDaysAgoMillis = (new Date(System.currentTimeMillis() - 864000000L)).getTime();

                // A null list is tolerated by the check further down, and the pass then deletes
                // nothing.
                List<Attachment> attachments = DatabaseHelper.get().getAttachments().getAttachmentsOlderThan(context, tenDaysAgoMillis);

                long currentUserId = DatabaseHelper.get().getUniqueIds().getUserId(context);
                List<Visit> draftVisits = DatabaseHelper.get().getVisits().getDraftVisitsForUserUnsorted(currentUserId, context);
                // A set, so an attachment linked to several drafts is stored once and each lookup
                // is constant time.
                Set<Long> draftVisitAttachmentsIds = new HashSet<>();
                for (Visit parentVisit : draftVisits) {
                    draftVisitAttachmentsIds.addAll(DatabaseHelper.get().getVisitAttachments().getByVisitId(context, parentVisit.getId()));
                }

                if (attachments != null) {
                    for (Attachment attachment : attachments) {
                        if (!draftVisitAttachmentsIds.contains(attachment.getLocalId())) {

                            // Files are deleted before the link rows, so if a link deletion
                            // throws, the files are already gone while some link rows remain.
                            attachment.deleteFilesAndUpdateState(context);

                            List<Long> visitIds = DatabaseHelper.get().getVisitAttachments().getVisitIdsByAttachmentId(context, attachment.getLocalId());
                            if (!CollectionUtils.isNullOrEmpty(visitIds)) {
                                for (Long visitId : visitIds) {
                                    VisitAttachmentTuple tuple = VisitAttachmentTuple.createFromValues(visitId, attachment.getLocalId());
                                    DatabaseHelper.get().getVisitAttachments().getBulkInserter(context).deleteSingleRecord(tuple);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                PMDUtils.logErrorOnProdButCrashDebug(new RuntimeException("Failed to cleanup old attachments", e));
            }
        });
    }
}
