/*
 * Shows a list of attachments one at a time in a full-screen viewer. The user moves between them
 * by swiping, and a strip of navigation dots tracks the current one. A static factory builds the
 * launch intent with the starting index. onCreate reads that intent, renders the first attachment
 * and wires the gesture listeners and broadcast receivers. Every navigation goes through
 * renderPosition, which calls renderAttachment for the content and renderDots for the dots.
 * Upload, download and worker broadcasts update or remove entries in the same shared list and move
 * currentPosition. finish() returns the paths of deleted files, and onDestroy deletes every
 * exported temporary file.
 */
package com.fenrolio.android;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.ortiz.touchview.TouchImageView;
import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachable;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.AttachmentProcessedIntentHelper;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.pinchtozoomsupport.SwipeableScrollView;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.CleanupUtils;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Every listener created in onCreate closes over the one attachment list read from the intent.
 * Navigation, deletions and broadcast updates therefore all change that same list, and
 * currentPosition is an index into it.
 */
public class PmdAttachmentViewerScreen extends PMDActivity {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), PmdAttachmentViewerScreen.class.getSimpleName());
    /**
     * Key of the result extra that finish() fills. Its value is the list of file paths removed
     * while the screen was open.
     */
    public static final String INTENTDATA_DELETED_ATTACHMENT_FILEPATHS = "deletedAttachmentPositions";
    /**
     * Maps an attachment's stored filepath to the plain file exported for display. A second visit
     * to the same attachment reuses the file instead of decrypting it again, and onDestroy deletes
     * every file held here.
     */
    private final Map<String, File> decryptedTempFiles = new HashMap<>();
    /**
     * Playback positions in milliseconds, keyed by the absolute path of the exported media file.
     * renderAttachment saves an entry when it leaves a media attachment and reads it back when the
     * player becomes ready.
     */
    private final Map<String, Long> videoPlayPosition = new HashMap<>();
    /**
     * Appended to by handleDelete and handed back to the caller by finish().
     */
    private final ArrayList<String> deletedAttachmentFilepaths = new ArrayList<>();
    /**
     * Registered in onCreate for both upload and download broadcasts and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver attachmentProcessedReceiver;
    /**
     * Created and registered through PatientAttachmentUtils in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver attachmentWorkerUpdatedReceiver;

    /**
     * Index of the attachment on screen. It is changed by moveLeftward, moveRightward and
     * handleDelete, and read by dotToScrollTo and the broadcast update path.
     */
    private int currentPosition;
    /**
     * One player is reused for every audio or video attachment and released in onDestroy.
     * renderAttachment builds a new one itself if this is still null.
     */
    private ExoPlayer player;
    /**
     * Set only inside the player's ready callback. The next renderAttachment call uses it to save
     * the position of the media being left. It is not cleared when a non-media attachment is
     * shown.
     */
    private String currentVideoFilepath;

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypesToRefresh, boolean wasSuccessful) {
        // Do nothing. Required override.
    }

    /**
     * Scans the list in order and stops at the first entry whose filepath ends in the given name
     * after its last slash, or whose filename field equals it. If nothing matches, the viewer
     * starts at index 0. For example, with filepaths ".../a.jpg" and ".../b.jpg" and the name
     * "b.jpg", it starts at 1.
     */
    public static PmdAttachmentViewerScreenIntentHelper newIntent(final Context packageContext,
                                                                  final Patient patient,
                                                                  final String firstAttachmentFilename,
                                                                  final List<PatientAttachment> sortedPatientAttachmentsIncludingFirstAttachment) {
        // Figure out what position this sortedPatientAttachmentsIncludingFirstAttachment should start with.
        int attachmentPosition = 0;
        for (int i = 0; i < sortedPatientAttachmentsIncludingFirstAttachment.size(); i++) {
            final PatientAttachment patientAttachment = sortedPatientAttachmentsIncludingFirstAttachment.get(i);

            // A blank filepath skips the path test, so only the filename field is compared.
            // StringUtils.equals treats two nulls as equal, so a null name matches an entry whose
            // filename is null.
            if ((StringUtils.isNotBlank(patientAttachment.filepath) && StringUtils.equals(firstAttachmentFilename, StringUtils.substringAfterLast(patientAttachment.filepath, "/")))
                    || StringUtils.equals(firstAttachmentFilename, patientAttachment.filename)) {
                attachmentPosition = i;
                break;
            }
        }

        // The cast requires the caller's list to be an ArrayList at runtime. Any other List type
        // throws ClassCastException here.
        return new PmdAttachmentViewerScreenIntentHelper(packageContext)
                .withAttachmentPosition(attachmentPosition)
                .withPatient(patient)
                .withPatientAttachments((ArrayList<PatientAttachment>) sortedPatientAttachmentsIncludingFirstAttachment);
    }

    /**
     * Pass in list of attachments that aren't saved in DB (i.e. no PatientAttachmentId) and have no Patient relationship
     */
    public static PmdAttachmentViewerScreenIntentHelper newIntentNonPatientAttachments(final Context packageContext,
                                                                                       final Patient patient,
                                                                                       final String firstAttachmentFilename,
                                                                                       final List<Attachment> attachments,
                                                                                       final List<PMDAttachmentUtils.AttachmentData> attachmentDatas,
                                                                                       final MappingType mappingType,
                                                                                       final PMDMessage message) {
        // Builds one combined list: all Attachment entries first, then all AttachmentData entries.
        // The starting name is then looked up across both in that order, and a null input list
        // adds no entries.
        ArrayList<PatientAttachment> patientAttachments = new ArrayList<>();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                PatientAttachment patientAttachment = new PatientAttachment(attachment);
                // mappingType later decides whether renderAttachment shows a delete icon and what
                // renderNonDownloadedFile does on a tap.
                patientAttachment.mappingType = mappingType;
                patientAttachments.add(patientAttachment);
            }
        }
        if (attachmentDatas != null) {
            for (PMDAttachmentUtils.AttachmentData attachmentData : attachmentDatas) {
                PatientAttachment patientAttachment = new PatientAttachment(attachmentData);
                // Marking these entries unencrypted sends them straight to the export branch of
                // renderAttachment, whatever their status. It also makes the delete icon appear
                // for VISIT entries.
                patientAttachment.isUnencrypted = true;
                patientAttachment.mappingType = mappingType;
                patientAttachments.add(patientAttachment);
            }
        }

        // The message travels with the intent and is used when a MESSAGE attachment is downloaded
        // from the status view.
        return newIntent(packageContext, patient, firstAttachmentFilename, patientAttachments).withMessage(message);
    }

    /**
     * Adapts a parsed upload or download broadcast to Attachable, so
     * handleUploadedDownloadedOrDeletedAttachment can treat it like a worker update. The id, local
     * id and server id all return the broadcast's attachment id. A list entry therefore matches
     * only if its localId equals that id, and that same id is then copied into its
     * attachmentServerId.
     */
    private static Attachable toAttachable(final AttachmentProcessedIntentHelper attachmentProcessedIntentHelper) {
        return new Attachable() {
            @Override
            public long getId() {
                return attachmentProcessedIntentHelper.getAttachmentId();
            }

            @Override
            public long getLocalId() {
                return attachmentProcessedIntentHelper.getAttachmentId(); // Irrelevant in this case.
            }

            @Override
            public long getTimestamp() {
                return 0; // Irrelevant in this case.
            }

            @Override
            public long getServerId() {
                return attachmentProcessedIntentHelper.getAttachmentId(); // Irrelevant in this case.
            }

            @Override
            public String getFilepath() {
                return attachmentProcessedIntentHelper.getAttachmentFilepath();
            }

            @Override
            public String getFilename() {
                return attachmentProcessedIntentHelper.getAttachmentFilename();
            }

            @Override
            public long getFilesize() {
                return attachmentProcessedIntentHelper.getAttachmentFilesize();
            }

            // The fixed status lets the matched entry pass renderAttachment's status check, so it
            // is exported and displayed on re-render.
            @Override
            public AttachmentStatus getStatus() {
                return AttachmentStatus.DOWNLOAD_SUCCESSFUL;
            }

            // The adapter is read-only, so a status set on it is discarded and getStatus keeps
            // returning the fixed value.
            @Override
            public void setStatus(final AttachmentStatus attachmentStatus) {
                // Do nothing.
            }

            // The hash depends only on the filepath. The 29 and 43 are the builder's seed numbers.
            @Override
            public int hashCode() {
                return new HashCodeBuilder(29, 43)
                        .append(getFilepath())
                        .toHashCode();
            }

            // The text is built for log output. The file-existence part is added only when a
            // filepath exists and checks the disk on every call.
            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("attachmentServerId=").append(getServerId())
                        .append(",filename=").append(getFilename())
                        .append(",filepath=").append(getFilepath())
                        .append(",filesize=").append(getFilesize())
                        .append(",localId=").append(getLocalId())
                        .append(",status=").append(getStatus())
                        .append(",");

                final String filepath = getFilepath();
                if (filepath != null) {
                    builder.append(",file exist? ").append(new File(filepath).exists());
                }

                return builder.toString();
            }
        };
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The order below matters. setContentView must come before any findViewById, and the first
        // render happens before the player exists, which renderAttachment allows by checking for
        // null.
        super.onCreate(savedInstanceState);

        final PmdAttachmentViewerScreenIntentHelper intentHelper = new PmdAttachmentViewerScreenIntentHelper(getIntent());
        final List<PatientAttachment> patientAttachments = intentHelper.getPatientAttachments();
        final Patient patient = intentHelper.getPatient();
        PMDMessage message = intentHelper.getMessage();


        // The starting index chosen by newIntent. Later callers keep it in step with the list.
        currentPosition = intentHelper.getAttachmentPosition();
        setContentView(R.layout.attachment_viewer_screen);

        View dotsScrollView = findViewById(R.id.dotsScrollView);
        // Prevent HorizontalScrollView from being manually scrolled.
        dotsScrollView.setOnTouchListener((view, motionEvent) -> {
            // Returning true consumes every touch, so the dots strip scrolls only through
            // renderDots' programmatic smoothScrollTo calls.
            return true;
        });
        // An offset of 0 shows the first attachment in place, without a slide-in. renderDots then
        // treats this as a refresh and looks for off-screen dots in both directions.
        renderPosition(patientAttachments, patient, message, currentPosition, 0.f);

        final TextView doneTextView = findViewById(R.id.doneTextView);
        doneTextView.setOnClickListener(view -> {
            // Goes through the overridden finish(), so the deleted-file list is returned as the
            // result even when nothing was deleted.
            finish();
        });

        final PlayerView playerView = findViewById(R.id.playerView);
        // Each content view gets its own GestureDetector, so a horizontal fling anywhere on screen
        // changes the attachment.
        attachSwipeGestureListener(R.id.imageView, patientAttachments, patient, message, null);
        attachSwipeGestureListener(R.id.textViewContainer, patientAttachments, patient, message, null);
        attachSwipeGestureListener(R.id.contentContainer, patientAttachments, patient, message, null);
        attachSwipeGestureListener(R.id.filenameAndDotsContainer, patientAttachments, patient, message, null);
        // Touches on the player view go to the detector, so a confirmed single tap is mapped to
        // showController to bring up the playback controls.
        attachSwipeGestureListener(R.id.playerView, patientAttachments, patient, message, playerView::showController);
        attachSwipeGestureListener(R.id.nonRenderableContainer, patientAttachments, patient, message, null);
        ((SwipeableScrollView) findViewById(R.id.pdfPagingContainerScrollView))
                .setSwipeListener(new SwipeableScrollView.SwipeListener() {
                    // The PDF scroller reports swipes through its own listener. As in
                    // SwipeGestureListener, a right swipe goes to the previous attachment and a
                    // left swipe to the next.
                    @Override
                    public void onSwipeRight() {
                        moveLeftward(patientAttachments, patient, message);
                    }

                    @Override
                    public void onSwipeLeft() {
                        moveRightward(patientAttachments, patient, message);
                    }
                });

        // Built after the first render. Because the field is already set when a media attachment's
        // callbacks run, renderAttachment does not build a second player.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        attachmentProcessedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Upload-processed and upload-failed broadcasts are tested first, then
                // download-processed. Any other intent gives null and is ignored.
                final AttachmentProcessedIntentHelper intentHelper = UploadQueueManager.isUploadProcessedBroadcast(intent) || UploadQueueManager.isUploadFailedBroadcast(intent)
                        ? UploadQueueManager.parseUploadProcessedOrFailedBroadcast(intent)
                        : DownloadQueueManager.isDownloadProcessedBroadcast(intent) ? DownloadQueueManager.parseDownloadProcessedBroadcast(intent) : null;

                if (intentHelper != null) {
                    // Broadcasts for attachments not in the list are ignored by the local id lookup.
                    final Attachable attachable = toAttachable(intentHelper);
                    // Passed with isDeletion false, so a match only refreshes the entry's fields
                    // and never removes it.
                    handleUploadedDownloadedOrDeletedAttachment(patientAttachments, attachable, false, patient, message);
                }
            }
        };
        // The download filter and the upload filter are registered separately for the same
        // receiver instance. One unregisterReceiver call in onDestroy removes every filter
        // registered for it on this context.
        IntentFilter attachmentProcessedFilter = new IntentFilter();
        DownloadQueueManager.addDownloadProcessedToFilter(attachmentProcessedFilter);
        PMDUtils.registerReceiver(this, attachmentProcessedReceiver, attachmentProcessedFilter);

        // Upload processed and upload failed broadcasts go to the same receiver.
        IntentFilter attachmentProcessedFilter2 = new IntentFilter();
        UploadQueueManager.addUploadProcessedToFilter(attachmentProcessedFilter2);
        UploadQueueManager.addUploadFailedToFilter(attachmentProcessedFilter2);
        PMDUtils.registerReceiver(this, attachmentProcessedReceiver, attachmentProcessedFilter2);

        // attachmentWorkerUpdatedReceiver reacts to attachment updates and deletions reported by the worker
        attachmentWorkerUpdatedReceiver = PatientAttachmentUtils.createAndRegisterWorkerUpdatedReceiver(this,
                new PatientAttachmentsRepository(),
                (updatedPatientAttachment) -> {
                    // Without a patient, only attachments with patientId -1 are handled (a metadata
                    // fetch carries no attachment); with a patient, the update's patientId must
                    // equal the patient's id.
                    if ((patient == null && !updatedPatientAttachment.isMetadataFetch && updatedPatientAttachment.patientAttachment.patientId == -1) ||
                            (patient != null && patient.getId() == updatedPatientAttachment.patientId)) {
                        // The worker's isDeletion flag is passed through, so a deletion reported
                        // for this patient removes the entry from the list on screen.
                        handleUploadedDownloadedOrDeletedAttachment(patientAttachments, updatedPatientAttachment.patientAttachment, updatedPatientAttachment.isDeletion, patient, message);
                    }
                });
    }

    @Override
    public void finish() {
        final Intent returnIntent = new Intent();
        // The list may be empty. It also includes paths removed through the local delete icon, not
        // only those reported by the worker.
        returnIntent.putStringArrayListExtra(INTENTDATA_DELETED_ATTACHMENT_FILEPATHS, deletedAttachmentFilepaths);
        // RESULT_OK is set on every exit from this screen, including the automatic close after the
        // last deletion.
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    /**
     * Connects one view to a new GestureDetector backed by a SwipeGestureListener.
     * onSingleTapConfirmed may be null, in which case taps do nothing.
     */
    private void attachSwipeGestureListener(final int resId,
                                            final List<PatientAttachment> patientAttachments,
                                            final Patient patient,
                                            PMDMessage message,
                                            final Runnable onSingleTapConfirmed) {
        final View view = findViewById(resId);
        final SwipeGestureListener swipeGestureListener = new SwipeGestureListener(patientAttachments, patient, message, onSingleTapConfirmed);
        final GestureDetector detector = new GestureDetector(this, swipeGestureListener);
        // When the detector reports an event as handled, the listener returns true and the view's
        // own onTouchEvent is skipped for that event. onDown always returns true, so every
        // ACTION_DOWN is taken this way.
        view.setOnTouchListener((view1, motionEvent) -> detector.onTouchEvent(motionEvent));
    }

    /**
     * Finds the first entry whose localId equals the incoming one. A deletion removes that entry
     * and records its path. An update copies status, path, name, size and server id into it. The
     * screen is then refreshed: deletions go through handleDelete, and updates re-render only if
     * the changed entry is the one on screen. Other updated entries show their new data when the
     * user next navigates to them.
     */
    private void handleUploadedDownloadedOrDeletedAttachment(final List<PatientAttachment> patientAttachments,
                                                             final Attachable attachable,
                                                             final boolean isDeletion,
                                                             final Patient patient,
                                                             final PMDMessage message) {
        // Broadcast receivers and worker callbacks share the list and currentPosition.
        // Synchronizing on the activity keeps one caller's scan, removal and position change from
        // interleaving with another's.
        synchronized (this) {
            final int originalAttachmentSize = patientAttachments.size();
            // Both values are captured before any removal, because handleDelete needs the
            // pre-removal size and position to decide which way to move.
            final int originalCurrentPosition = this.currentPosition;
            int removeIndex = -1;
            String deletedAttachmentFilepath = null;
            for (int i = 0; i < originalAttachmentSize; i++) {
                final PatientAttachment patientAttachment = patientAttachments.get(i);
                // Matching is on local id only, and a null entry or null attachable never matches.
                if (attachable != null && patientAttachment != null && attachable.getLocalId() == patientAttachment.localId) {
                    removeIndex = i;
                    if (isDeletion) {
                        deletedAttachmentFilepath = patientAttachment.filepath;
                        patientAttachments.remove(removeIndex);
                    } else {
                        // Update the patientAttachment object with details from the updated attachment.
                        patientAttachment.setStatus(attachable.getStatus());
                        patientAttachment.filepath = attachable.getFilepath();
                        patientAttachment.filename = attachable.getFilename();
                        patientAttachment.filesize = attachable.getFilesize();
                        patientAttachment.attachmentServerId = attachable.getServerId();
                        // The updated entry is treated as stored encrypted. renderAttachment will
                        // then check its status and decrypt it, rather than copying it raw.
                        patientAttachment.isUnencrypted = false;
                    }
                    break;
                }
            }
            // Give user visual feedback.
            if (isDeletion) {
                handleDelete(patientAttachments, originalCurrentPosition, removeIndex, deletedAttachmentFilepath, originalAttachmentSize, patient, message);
            } else if (this.currentPosition == removeIndex) {
                // Re-renders in place with no slide. Example: in a list of three with index 1 on
                // screen, an update matching index 1 redraws index 1, while an update matching
                // index 2 only changes the data.
                renderAttachment(patientAttachments.get(this.currentPosition), patient, message, this.currentPosition, 0.f, patientAttachments);
            }
        }
    }

    /**
     * Expects the entry to be already removed from the list. It repositions and redraws after the
     * removal. Examples with three items: showing 2 and removing 2 moves to 1, which slides in
     * from the left (offset -1000). Showing 1 and removing 1 keeps index 1, now the old third
     * item, and slides it in from the right. Showing 2 and removing 0 only shifts currentPosition
     * to 1. Showing 0 and removing 2 changes nothing.
     */
    private void handleDelete(final List<PatientAttachment> patientAttachments,
                              final int originalCurrentPosition,
                              final int removeIndex,
                              final String deletedAttachmentFilepath,
                              final int originalSize,
                              final Patient patient,
                              final PMDMessage message) {
        // Recorded before the early return, so the last deleted path still reaches the result
        // returned by finish().
        deletedAttachmentFilepaths.add(deletedAttachmentFilepath);

        // Immediate close screen when the last attachment has been deleted
        if (patientAttachments.isEmpty()) {
            finish();
            // Returning here skips renderAttachment and renderDots, both of which index into the
            // list.
            return;
        }

        // Used as the slide-in offset when the visible item was removed. It is also passed to
        // renderDots, where a positive value means "scroll the dots forward".
        int offset = 1000;
        if (originalCurrentPosition == removeIndex) {
            final int newCurrentPosition;
            if (originalCurrentPosition == originalSize - 1) {
                // We removed the last element, so we're going to move backward.
                newCurrentPosition = --currentPosition;
                offset = -offset;
                renderAttachment(patientAttachments.get(newCurrentPosition), patient, message, newCurrentPosition, offset, patientAttachments);
            } else {
                renderAttachment(patientAttachments.get(currentPosition), patient, message, currentPosition, offset, patientAttachments);
            }
        } else {
            // Reached only when a different entry was removed. If that entry was before the
            // current one, every later index shifts down by one, so the field follows.
            if (removeIndex >= 0 && originalCurrentPosition >= removeIndex) {
                currentPosition--;
            }
        }
        // Update the currently-selected position in the miniature navigation dot display.
        renderDots(findViewById(R.id.dotsContainer), findViewById(R.id.dotsScrollView), patientAttachments.size(), currentPosition, offset);
    }

    /**
     * Requires a non-empty list and a position in range. It always redraws both the content and
     * the dots, using the same offset for both.
     */
    private void renderPosition(final List<PatientAttachment> patientAttachments,
                                final Patient patient,
                                PMDMessage message,
                                final int position,
                                final float initialTranslationX) {
        // get throws if position is out of range. The move methods and handleDelete check bounds
        // before calling.
        final PatientAttachment patientAttachment = patientAttachments.get(position);
        renderAttachment(patientAttachment, patient, message, position, initialTranslationX, patientAttachments);
        renderDots(findViewById(R.id.dotsContainer), findViewById(R.id.dotsScrollView), patientAttachments.size(), position, initialTranslationX);
    }

    /**
     * Rebuilds every dot in grey on each call. Dot positions are read only in callbacks posted 150
     * ms and then 100 ms later, not here, because the new dots are not yet laid out. A positive
     * offset looks ahead two dots, then one, and aligns that dot's right edge with the visible
     * right edge. A negative offset looks back the same way and aligns a dot's left edge. An
     * offset of 0 tries forward first, then backward.
     */
    private void renderDots(final ViewGroup container, final HorizontalScrollView containerScrollView, final int numDots, final int position, final float initialTranslationX) {
        container.removeAllViews();
        final View[] dots = new View[numDots];
        for (int i = 0; i < numDots; i++) {
            final View dot = makeDot();
            dots[i] = dot;
            container.addView(dot);
        }

        // The dots array belongs to this call. A callback still pending from an earlier call only
        // touches views already removed by removeAllViews.
        new Handler().postDelayed(() -> {
            View positionDot = null;
            final int maxPosition = numDots - 1;
            // Scroll the dots such as the current position dot is visible (i.e. in the screen real estate) in the scroll view
            final boolean previousAttachment = initialTranslationX > 0;
            final boolean nextAttachment = initialTranslationX < 0;
            boolean forwardTheScroll = true;
            if (!previousAttachment && !nextAttachment) {
                // Refreshing the screen: try forward first, then backward
                if ((positionDot = dotToScrollTo(2, dots, containerScrollView, pos -> pos <= maxPosition)) == null) {
                    positionDot = dotToScrollTo(1, dots, containerScrollView, pos -> pos <= maxPosition);
                    if (positionDot == null) {
                        if ((positionDot = dotToScrollTo(-2, dots, containerScrollView, pos -> pos >= 0)) == null) {
                            positionDot = dotToScrollTo(-1, dots, containerScrollView, pos -> pos >= 0);
                        }
                        // Set whenever the forward lookups fail, even if the backward lookups also
                        // find nothing, in which case no scroll happens anyway.
                        forwardTheScroll = false;
                    }
                }
            } else if (previousAttachment) {
                if ((positionDot = dotToScrollTo(2, dots, containerScrollView, pos -> pos <= maxPosition)) == null) {
                    positionDot = dotToScrollTo(1, dots, containerScrollView, pos -> pos <= maxPosition);
                }
            } else {
                if ((positionDot = dotToScrollTo(-2, dots, containerScrollView, pos -> pos >= 0)) == null) {
                    positionDot = dotToScrollTo(-1, dots, containerScrollView, pos -> pos >= 0);
                }
                forwardTheScroll = false;
            }
            if (positionDot != null) {
                final boolean finalForwardTheScroll = forwardTheScroll; // Lambda function needs a final variable
                final View finalPositionDot = positionDot; //Lambda function needs a final variable
                new Handler().postDelayed(() -> {
                    if (finalForwardTheScroll) {
                        int viewRight = finalPositionDot.getRight();
                        int scrollViewRight = containerScrollView.getWidth();
                        // Aligns the chosen dot's right edge with the visible right edge. For
                        // example, a dot ending at 700 px in a 600 px wide scroll view gives a
                        // scroll of 100.
                        int scrollAmount = viewRight - scrollViewRight;
                        containerScrollView.smoothScrollTo(scrollAmount, 0);
                    } else {
                        // Backward scrolling puts the chosen dot's left edge at the visible left
                        // edge.
                        containerScrollView.smoothScrollTo(finalPositionDot.getLeft(), 0);
                    }
                }, 100);
            }

            new Handler().postDelayed(() -> {
                // Uses the position argument, so it needs position < numDots. The selected dot is
                // marked by tinting its grey background white.
                final View dot = dots[position];
                final int selectedColor = ContextCompat.getColor(this, R.color.white);

                dot.setBackgroundTintList(ColorStateList.valueOf(selectedColor));
            }, 150);
        }, 150);
    }


    /**
     * The lookup reads the field currentPosition rather than renderDots' position argument. Each
     * caller sets the field to that same value first. The predicate is checked first, and &&
     * short-circuits, so an out-of-range index is never read. It returns null when the target is
     * out of range or already fully visible.
     */
    private View dotToScrollTo(final int delta, final View[] dots, final HorizontalScrollView containerScrollView, final IntToBooleanFunction positionPredicate) {
        final int position = currentPosition + delta;
        return positionPredicate.apply(position) && !PMDUtils.isViewVisibleInHorizontalScrollView(dots[position], containerScrollView) ? dots[position] : null;
    }

    /**
     * Each dot is 6 dp square with 4 dp on each side, so it takes 14 dp of the strip's width after
     * conversion to pixels. It starts grey, and renderDots tints the selected one.
     */
    private View makeDot() {
        final View dot = new View(this);
        int dotDiameterAndHeight = 6;
        int dotMargin = 4;
        dotDiameterAndHeight = PMDUtils.toPixels(dotDiameterAndHeight, this);
        dotMargin = PMDUtils.toPixels(dotMargin, this);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotDiameterAndHeight, dotDiameterAndHeight);
        layoutParams.setMargins(dotMargin, 0, dotMargin, 0);
        dot.setLayoutParams(layoutParams);
        dot.setBackground(AppCompatResources.getDrawable(this, R.drawable.light_grey_dot));
        return dot;
    }

    /**
     * Sets the filename and delete icon, hides every content view, shows the progress bar, and
     * saves the position of any media being left. Then it shows either a status view for an
     * encrypted file not yet transferred, or exports the file off the main thread and picks a
     * renderer by file type. Tags are bound straight away, before the export finishes.
     */
    private void renderAttachment(final PatientAttachment patientAttachment,
                                  final Patient patient,
                                  PMDMessage message,
                                  final int position,
                                  final float initialTranslationX,
                                  final List<PatientAttachment> patientAttachments) {

        // Display the filename in the viewer attachment UI.
        final TextView filenameTextView = findViewById(R.id.imageNameTextView);
        filenameTextView.setVisibility(View.VISIBLE);
        filenameTextView.setText(patientAttachment.filename);

        final ImageView deleteIcon = findViewById(R.id.deleteIcon);
        final View contentContainer = findViewById(R.id.contentContainer);

        // Patient attachments are deleted through the shared delete menu. Its callback only
        // redraws this same position with no slide.
        if (patientAttachment.mappingType == MappingType.PATIENT) {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(v -> {
                PatientAttachmentUtils.deleteMenuHandler(PmdAttachmentViewerScreen.this, patientAttachment, patient, new PatientAttachmentsRepository(), () -> renderAttachment(patientAttachment, patient, message, position, 0.f, patientAttachments));
            });
        } else if (patientAttachment.mappingType == MappingType.MESSAGE_COMPOSE || (patientAttachment.mappingType == MappingType.VISIT && patientAttachment.isUnencrypted)) {
            // These entries are deleted here, without the repository. The entry is removed at the
            // position captured when this render ran, the screen moves on through handleDelete,
            // and then the file is removed from disk.
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(v -> {
                final int originalAttachmentSize = patientAttachments.size();
                patientAttachments.remove(position);
                handleDelete(patientAttachments, position, position, patientAttachment.filepath, originalAttachmentSize, patient, message);

                // File deletion runs off the main thread, and a false result from delete() is not
                // checked.
                Threading.runBackgroundWork(() -> {
                    // delete file
                    File attachedFile = new File(patientAttachment.filepath);
                    attachedFile.delete();
                });
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's layout space, so the header does not
            // shift between attachment types.
            deleteIcon.setVisibility(View.INVISIBLE);
            deleteIcon.setOnClickListener(null);
        }

        final ViewGroup nonRenderableContainer = findViewById(R.id.nonRenderableContainer);
        final TouchImageView imageView = findViewById(R.id.imageView);
        final ImageView svgImageView = findViewById(R.id.svgImageView);
        final PlayerView playerView = findViewById(R.id.playerView);
        final ImageView gifImageView = findViewById(R.id.gifImageView);
        final ScrollView textViewContainer = findViewById(R.id.textViewContainer);
        final TextView textView = findViewById(R.id.textView);
        final SwipeableScrollView pdfScrollView = findViewById(R.id.pdfPagingContainerScrollView);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final ImageView shareIcon = findViewById(R.id.shareIcon);

        // Clears what the previous attachment showed. The progress bar stays visible until a
        // renderer's callback hides it.
        imageView.setVisibility(View.GONE);
        svgImageView.setVisibility(View.GONE);
        gifImageView.setVisibility(View.INVISIBLE);
        textViewContainer.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        pdfScrollView.setVisibility(View.GONE);
        nonRenderableContainer.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Null only before onCreate builds the player, so the first render skips pausing and
        // saving.
        if (player != null) {
            // Pause video if it was changed
            player.pause();

            // Update information of the video play position
            if (StringUtils.isNotBlank(currentVideoFilepath)) {
                // This local variable shadows the field of the same name. It holds the player's
                // playback position in milliseconds, not a list index.
                long currentPosition = player.getCurrentPosition();
                videoPlayPosition.put(currentVideoFilepath, currentPosition);
            }
        }

        // Entries flagged unencrypted always take the export branch. Encrypted ones need
        // DOWNLOAD_SUCCESSFUL or UPLOAD_SUCCESSFUL before the file is read.
        if (!patientAttachment.isUnencrypted && patientAttachment.getStatus() != AttachmentStatus.DOWNLOAD_SUCCESSFUL && patientAttachment.getStatus() != AttachmentStatus.UPLOAD_SUCCESSFUL) { // Display button to re-download or re-upload attachment
            contentContainer.setBackgroundColor(Color.BLACK);
            progressBar.setVisibility(View.GONE);
            renderNonDownloadedFile(this, nonRenderableContainer, patientAttachment, patient, message, position);
            // The status view slides in with the same offset as rendered content, so navigation
            // looks the same either way.
            animateViewEntrance(contentContainer, initialTranslationX);
        } else {
            // Decryption and copying run off the main thread, and every view change happens in the
            // runOnUiThread callback.
            Threading.runBackgroundWork(() -> {
                File nonEncryptedFile = decryptIfNeededAndExportFile(patientAttachment);
                Threading.runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (nonEncryptedFile == null) {
                        // Shows the failure state and sets the entry's status to ENCRYPT_ERROR. A
                        // later render of an encrypted entry then goes to the status view instead
                        // of trying to decrypt again.
                        renderNullFile(nonRenderableContainer, patientAttachment, progressBar);
                    } else {
                        shareIcon.setVisibility(View.VISIBLE);
                        shareIcon.setOnClickListener((v) -> {
                            // Shares the exported plain file, not the stored one, through the
                            // FileProvider authority that must be declared for this app.
                            final Uri uri = FileProvider.getUriForFile(this, "com.fenrolio.android.provider", nonEncryptedFile);
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is guessed from the extension of the stored filepath,
                            // and the same type labels both the ClipData and the intent.
                            final String[] mimeTypesArray = new String[]{URLConnection.guessContentTypeFromName(patientAttachment.filepath)};
                            // Attach the file as ClipData as well as EXTRA_STREAM
                            shareIntent.setClipData(new ClipData("Attachment file", mimeTypesArray, new ClipData.Item(uri)));
                            shareIntent.setType(mimeTypesArray[0]);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Grant read access to the shared file
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // FLAG_GRANT_READ_URI_PERMISSION, added above, lets the chosen app
                            // read the content URI without access to app storage.
                            startActivity(Intent.createChooser(shareIntent, "Share file via"));
                        });

                        // Black is the default background. The text and PDF branches below switch
                        // it to white.
                        contentContainer.setBackgroundColor(Color.BLACK);
                        // Type checks run in this order, and the first match wins. Anything
                        // unmatched goes to renderOtherFile.
                        if (PMDAttachmentUtils.isImageFile(patientAttachment.filepath)) {
                            PMDAttachmentUtils.renderImageFile(this, nonEncryptedFile, imageView, () -> progressBar.setVisibility(View.GONE));
                        } else if (PMDAttachmentUtils.isTextFile(patientAttachment.filepath)) {
                            // The text is shown in a scrolling container, and the progress bar is
                            // hidden through the completion callback.
                            PMDAttachmentUtils.renderTextFile(nonEncryptedFile, textViewContainer, textView, () -> progressBar.setVisibility(View.GONE));
                            // Make the background white for better text readability
                            contentContainer.setBackgroundColor(Color.WHITE);
                        } else if (PMDAttachmentUtils.isVideoFile(patientAttachment.filepath) || PMDAttachmentUtils.isAudioFile(patientAttachment.filepath)) {
                            progressBar.setVisibility(View.VISIBLE); // This will only be disabled when video is ready
                            // Covers the case where the first render's export finishes before
                            // onCreate has built the player.
                            if (player == null) {
                                player = new ExoPlayer.Builder(this).build();
                            }
                            // The ready callback looks up the saved position by the exported
                            // file's absolute path. The cache in decryptedTempFiles returns the
                            // same file on a later visit, so a video left at 12000 ms resumes
                            // there.
                            PMDAttachmentUtils.renderVideoOrAudioFile(player, nonEncryptedFile, playerView, () -> {
                                // Onready handler
                                progressBar.setVisibility(View.GONE);
                                // Retrieve the last play position and resume playback
                                String filepath = nonEncryptedFile.getAbsolutePath();
                                if (videoPlayPosition.containsKey(filepath)) {
                                    long seekTo = videoPlayPosition.get(filepath);
                                    player.seekTo(seekTo);
                                }
                                // Recorded only once the media is ready. The next renderAttachment
                                // call saves the position under this path.
                                currentVideoFilepath = nonEncryptedFile.getAbsolutePath();
                            });
                        } else if (PMDAttachmentUtils.isGifFile(patientAttachment.filepath)) {
                            // The GIF view is made visible before loading, and the progress bar
                            // stays up until the fallback hides it.
                            gifImageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            // The first callback shows the GIF on success. The second hides it and
                            // falls back to the generic file display.
                            PMDAttachmentUtils.renderGifFile(this, nonEncryptedFile, gifImageView, () -> gifImageView.setVisibility(View.VISIBLE), () -> {
                                // If the GIF can't be rendered, fall back to the generic file display
                                gifImageView.setVisibility(View.INVISIBLE);
                                PMDAttachmentUtils.renderOtherFile(this, nonRenderableContainer, nonEncryptedFile, true, () -> progressBar.setVisibility(View.GONE));
                            });
                        } else if (PMDAttachmentUtils.isSvgFile(patientAttachment.filepath)) {
                            progressBar.setVisibility(View.VISIBLE);
                            // On success the progress bar is hidden and the SVG shown. On failure
                            // the view is removed from layout and the generic display takes over.
                            PMDAttachmentUtils.renderSvgFile(this, nonEncryptedFile, svgImageView, () -> {
                                        progressBar.setVisibility(View.GONE);
                                        svgImageView.setVisibility(View.VISIBLE);
                                    },
                                    () -> {
                                        svgImageView.setVisibility(View.GONE);
                                        PMDAttachmentUtils.renderOtherFile(this, nonRenderableContainer, nonEncryptedFile, true, () -> progressBar.setVisibility(View.GONE));
                                    });
                        } else if (patientAttachment.filepath.toLowerCase().endsWith(".pdf")) {
                            // Matched by a case-insensitive .pdf extension, so "report.PDF" is
                            // paged here too.
                            progressBar.setVisibility(View.VISIBLE);
                            pdfScrollView.setVisibility(View.VISIBLE);
                            pdfScrollView.setBackgroundColor(Color.TRANSPARENT);
                            // The pages go into pdfPagesContainer inside the swipeable scroller.
                            // The non-renderable container is handed over as well.
                            PMDAttachmentUtils.renderPdfFile(this, findViewById(R.id.pdfPagesContainer), nonEncryptedFile, pdfScrollView, nonRenderableContainer, () -> progressBar.setVisibility(View.GONE));
                            contentContainer.setBackgroundColor(Color.WHITE); // we need to alter the color so the background does not distract from the page we're displaying.
                        } else {
                            PMDAttachmentUtils.renderOtherFile(this, nonRenderableContainer, nonEncryptedFile, true, () -> progressBar.setVisibility(View.GONE));
                        }

                        // Runs only after a file has been chosen for display. The null-file path
                        // has no entrance animation.
                        animateViewEntrance(contentContainer, initialTranslationX);
                    }
                });
            });
        }

        ViewGroup tagContainer = findViewById(R.id.attachment_tags_container);
        // Bound for every attachment, including those shown only as a status icon.
        PatientAttachmentUtils.bindAttachmentTags(tagContainer, patientAttachment, false, R.layout.attachment_tag, this);
    }

    /**
     * Puts the view at the given horizontal offset and animates it back to 0 over 125 ms. An
     * offset of 1000 slides in from the right, -1000 from the left, and 0 shows no movement.
     */
    private void animateViewEntrance(final View view, final float initialTranslationX) {
        view.setTranslationX(initialTranslationX);
        final ObjectAnimator xTransition = ObjectAnimator.ofFloat(view, "translationX", 0.f);
        xTransition.setDuration(125);
        xTransition.start();
    }

    /**
     * Runs on a background thread. It first returns any file already exported for this filepath.
     * Otherwise it decrypts into the export directory under the attachment's filename and caches
     * the result. Null reaches the caller only if decryptToDirectory returns null without
     * throwing.
     */
    private File decryptIfNeededAndExportFile(final PatientAttachment patientAttachment) {
        File nonEncryptedFile;
        try {
            nonEncryptedFile = decryptedTempFiles.get(patientAttachment.filepath); // Check to see if we already have this one decrypted
            if (nonEncryptedFile == null) {
                nonEncryptedFile = PMDUtils.decryptToDirectory(getApplicationContext(), patientAttachment.filepath, getExportDirectory(), patientAttachment.filename);
                // Cached even though it is temporary, so onDestroy can find it and delete it.
                decryptedTempFiles.put(patientAttachment.filepath, nonEncryptedFile); // We still store it so we can delete the temp file when the screen is destroyed.
            }
        } catch (final Exception e) {
            // On any decryption exception, the stored bytes are copied unchanged to the same
            // target name in the export directory.
            nonEncryptedFile = new File(getExportDirectory(), patientAttachment.filename);
            try {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(patientAttachment.filepath));
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(nonEncryptedFile));
                try {
                    IOUtils.copy(inputStream, outputStream);
                    decryptedTempFiles.put(patientAttachment.filepath, nonEncryptedFile); // We still store it so we can delete the temp file when the screen is destroyed.
                } finally {
                    // Both streams are closed whether or not the copy succeeded.
                    CleanupUtils.cleanUp(outputStream, inputStream);
                }
            } catch (final IOException ioException) {
                // A failed copy is only logged, and the File object for the target is still
                // returned.
                PMDUtils.logError(ioException);
            }
        }

        return nonEncryptedFile;
    }

    /**
     * Shows a toast and the status icon for ENCRYPT_ERROR, which is written into the in-memory
     * entry. It also hides the cannot-preview part of the non-renderable container.
     */
    private void renderNullFile(final ViewGroup nonRenderableContainer,
                                final PatientAttachment patientAttachment,
                                final ProgressBar progressBar) {
        Toast.makeText(this, R.string.message_attachment_file_fail, Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        nonRenderableContainer.setVisibility(View.VISIBLE);
        patientAttachment.setStatus(AttachmentStatus.ENCRYPT_ERROR);
        final ImageView imageView = nonRenderableContainer.findViewById(R.id.imageViewNonRenderable);
        Drawable drawable = AppCompatResources.getDrawable(this, PatientAttachmentUtils.getNonLocalStatusIcon(patientAttachment.getStatus()));
        imageView.setImageDrawable(drawable);
        nonRenderableContainer.findViewById(R.id.cannotPreviewContainer).setVisibility(View.GONE);
    }

    /**
     * Shows the entry's status icon in place of content and makes it tappable. Patient and visit
     * entries go through the shared click handler. Message entries start their own download after
     * a free-space check and, above 100,000,000 bytes, a confirmation dialog.
     */
    private void renderNonDownloadedFile(final Context context,
                                         final ViewGroup nonRenderableContainer,
                                         final PatientAttachment patientAttachment,
                                         final Patient patient,
                                         final PMDMessage message,
                                         final int position) {
        nonRenderableContainer.setVisibility(View.VISIBLE);
        nonRenderableContainer.findViewById(R.id.cannotPreviewContainer).setVisibility(View.GONE);
        final ImageView imageView = nonRenderableContainer.findViewById(R.id.imageViewNonRenderable);

        // Display status icon in the viewer UI.
        Drawable drawable = AppCompatResources.getDrawable(this, (PatientAttachmentUtils.getNonLocalStatusIcon(patientAttachment.getStatus())));
        imageView.setImageDrawable(drawable);

        // Patient and visit attachments use the regular attachment click handling
        if (patientAttachment.mappingType == MappingType.PATIENT || patientAttachment.mappingType == MappingType.VISIT) {
            imageView.setOnClickListener(v -> {
                // Passes the current list position and true to the shared handler for this entry.
                PatientAttachmentUtils.handleAttachmentClick(this, patientAttachment, patient, new PatientAttachmentsRepository(), position, null, true);
            });
        } else if (patientAttachment.mappingType == MappingType.MESSAGE) {
            // try to download the attachment
            imageView.setOnClickListener(v -> {
                // The space check comes first, so a large file on a nearly full device only gets
                // the free-space notice, never the size warning.
                if (!PMDUtils.hasEnoughSpaceForAttachment(context, patientAttachment.getFilesize())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.message_attachment_free_space)
                            .setCancelable(true)
                            .setNeutralButton("OK", (dialog, which) -> {
                            });

                    // The single OK button only closes the dialog, and nothing is downloaded.
                    builder.show();
                } else if (patientAttachment.getFilesize() > 100_000_000) {
                    // Reached for sizes above 100,000,000 bytes. For example, 150,000,000 bytes
                    // shows the warning with a readable size string, and the download waits for
                    // the positive button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String message2 = context.getString(R.string.attachment_video_download_too_large_warning, PMDUtils.getFileSizeString(patientAttachment.getFilesize()));
                    builder.setMessage(message2)
                            .setCancelable(true)
                            .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setPositiveButton(context.getString(R.string.download_now), (dialog, which) -> {
                                // The status and icon switch to in-progress before the download
                                // starts, so the icon updates at once on screen.
                                patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_IN_PROGRESS);
                                imageView.setImageDrawable(AppCompatResources.getDrawable(this, (
                                        PatientAttachmentUtils.getNonLocalStatusIcon(patientAttachment.getStatus())
                                )));
                                PMDAttachmentUtils.downloadMessageAttachment(patientAttachment, message, true, this);
                            });

                    builder.show();
                } else {
                    // Files up to the size limit download right away, with the same status and
                    // icon change as the confirmed path.
                    patientAttachment.setStatus(AttachmentStatus.DOWNLOAD_IN_PROGRESS);
                    imageView.setImageDrawable(AppCompatResources.getDrawable(this, (
                            PatientAttachmentUtils.getNonLocalStatusIcon(patientAttachment.getStatus())
                    )));
                    // try to download the attachment
                    PMDAttachmentUtils.downloadMessageAttachment(patientAttachment, message, true, this);
                }
            });
        }
    }


    @Override
    public final void onDestroy() {
        // Releases the single player built in onCreate or renderAttachment.
        if (player != null) {
            player.release();
        }
        // Both receivers are unregistered here. The processed receiver was registered with two
        // filters, and this one call removes both.
        unregisterReceiver(this.attachmentWorkerUpdatedReceiver);
        unregisterReceiver(this.attachmentProcessedReceiver);

        // Deletes every exported plain file on a background thread, including files from the
        // raw-copy fallback.
        Threading.runBackgroundWork(() -> {
            // Delete any decrypted temp files used to store things.
            final Collection<File> files = decryptedTempFiles.values();
            for (final File file : files) {
                file.delete();
            }
        });

        // Called last, after this screen's own cleanup.
        super.onDestroy();
    }

    /**
     * Goes to the previous attachment. Nothing happens at index 0, since -1 fails the check. The
     * field is updated inside the call's arguments, and -1000 slides the content in from the left.
     */
    private void moveLeftward(final List<PatientAttachment> patientAttachments,
                              final Patient patient,
                              PMDMessage message) {
        final int newPosition = currentPosition - 1;
        if (newPosition >= 0) {
            renderPosition(patientAttachments, patient, message, currentPosition = newPosition, -1000.f);
        }
    }

    /**
     * Goes to the next attachment. The upper bound is the list size at call time, so earlier
     * deletions shrink the range, and 1000 slides the content in from the right.
     */
    private void moveRightward(final List<PatientAttachment> patientAttachments,
                               final Patient patient,
                               PMDMessage message) {
        final int newPosition = currentPosition + 1;
        if (newPosition < patientAttachments.size()) {
            renderPosition(patientAttachments, patient, message, currentPosition = newPosition, 1000.f);
        }
    }


    /**
     * Turns fling and tap events on one content view into navigation. It keeps the shared list,
     * patient and message, so moves act on the same list as the rest of the screen.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final List<PatientAttachment> patientAttachments;
        private final Patient patient;
        private final PMDMessage message;
        private final Runnable onSingleTapConfirmed;

        public SwipeGestureListener(final List<PatientAttachment> patientAttachments, final Patient patient, final PMDMessage message, final Runnable onSingleTapConfirmed) {
            this.patientAttachments = patientAttachments;
            this.patient = patient;
            this.message = message;
            this.onSingleTapConfirmed = onSingleTapConfirmed;
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            // Always claiming ACTION_DOWN makes the touch listener report the start of each
            // gesture as handled.
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Copied to a local before the null check. Returns true whether or not a callback
            // exists.
            final Runnable onSingleTapConfirmed = this.onSingleTapConfirmed;
            if (onSingleTapConfirmed != null) {
                onSingleTapConfirmed.run();
            }
            return true;
        }

        @Override
        public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Either event can be null when the detector did not see the down event. Such flings
            // are not handled.
            if (e1 != null && e2 != null) {
                final float deltaX = e2.getX() - e1.getX();
                final float deltaY = e2.getY() - e1.getY();

                // Verify that the items are in a basically horizontal line and not VERY far apart
                if (Math.abs(e1.getY() - e2.getY()) > PMDUiUtils.SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // Drag horizontal if it is more significant than dragging vertically
                // Then see if it was more than 'touch slop'
                // Notified of fling, if it was horizontal and sufficiently fast
                if (Math.abs(deltaX) > Math.abs(deltaY)
                        && Math.abs(deltaX) > PMDUiUtils.SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > PMDUiUtils.SWIPE_THRESHOLD_VELOCITY) {
                    // Move to previous or next screen based on deltaX
                    if (deltaX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * A finger moving right shows the previous attachment.
         */
        public void onSwipeRight() {
            moveLeftward(patientAttachments, patient, message);
        }

        /**
         * A finger moving left shows the next attachment.
         */
        public void onSwipeLeft() {
            moveRightward(patientAttachments, patient, message);
        }
    }

    private static class IntentHelperStub {
        ArrayList<PatientAttachment> patientAttachments;
        Patient patient;
        int attachmentPosition;
        PMDMessage message;
    }

    @FunctionalInterface
    private interface IntToBooleanFunction {
        boolean apply(int value);
    }
}
