/*
 * Supplies the rows of a chat-style message list. Each PMDMessage becomes a date header row, an
 * audio row when its only attachment is an audio file, or a standard bubble row. Binding sets the
 * bubble, sender details, arrows, read-by line, membership notes, call status, timestamp, body and
 * attachments, and reads the shared conversation field. Attachment views are picked by
 * AttachmentStatus: thumbnails are loaded through the handler passed in, and retries run from
 * click handlers. Audio rows share players kept by PlaybackHelperManager, which pauses the other
 * players whenever one starts.
 */
package com.fenrolio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;

import com.fenrolio.android.common.PMDAttachmentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.ConversationParticipants;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.MessageMetadata;
import com.fenrolio.android.data.MissedCallMessageMetadata;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.messaging.AudioPlaybackHelper;
import com.fenrolio.android.messaging.MessagingCacheHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.UploadQueueManager;
import com.fenrolio.android.ui.AudioPlaybackView;
import com.fenrolio.android.ui.MediaPreviewImageView;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;
import com.raizlabs.coreutils.view.ViewUtils;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.ItemClickedListener;
import com.raizlabs.universaladapter.converter.ItemLongClickedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Abstract because subclasses must supply showDialog. Items are PMDMessage objects and rows are
 * the inner ViewHolder, which reads this adapter's conversation, highlight id and layout set
 * directly.
 */
@SuppressWarnings("EnumSwitchStatementWhichMissesCases")
public abstract class MessagesAdapter extends ListBasedAdapter<PMDMessage, MessagesAdapter.ViewHolder> {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MessagesAdapter");

    /*
     * Message Views
     */
    private static final int ATTACHMENT_TEXT_HEIGHT = 175;

    /*
     * View Types
     */
    static final int VIEW_TYPE_STANDARD = 0;
    /**
     * All three values must stay below the 3 returned by getItemViewTypeCount. VIEW_TYPE_STANDARD
     * is package-visible, while these two are private.
     */
    private static final int VIEW_TYPE_AUDIO = 1;
    private static final int VIEW_TYPE_DATE_HEADER = 2;

    /**
     * Holds the server message ids for which a holder has called setDidLayout. It lives on the
     * adapter, so a mark outlives the recycling of the holder that made it. Nothing here removes
     * entries.
     */
    private final Set<Long> didLayouts = new HashSet<>();
    /**
     * One shared instance is installed on several views of every row.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnLongClickListener doNothingOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Returning true marks the long press as consumed, so long presses on these views do
            // nothing else.
            return true;
        }
    };

    /**
     * Receives a Message whose obj is a DataPackageAttachment for every thumbnail missing from the
     * cache. The load work runs wherever this handler's looper runs.
     */
    private final Handler messageLoadAttachmentsHandler;
    private final Context context;
    /**
     * Owns every audio player for the adapter's lifetime. It is created once in the constructor
     * and emptied by cleanup.
     */
    private final PlaybackHelperManager playbackHelperManager;

    /**
     * Optional row callbacks. Each is invoked with null parent, view and item and only the adapter
     * position, so handlers must look up the message themselves.
     */
    private ItemClickedListener messageBodyOnClickListener;
    private ItemLongClickedListener messageBodyOnLongClickListener;
    private ItemClickedListener messageBodyShowMoreOnClickListener;

    /**
     * Shared by every holder to choose arrows, bubbles and closed or access notices, and replaced
     * by underlyingDataChanged. A null value is logged but still stored.
     */
    private Conversation conversation;
    /**
     * Server id of the message drawn with the search-match bubble and arrows; null highlights
     * nothing. It is public so the owner can change it before rebinding.
     */
    public Long messageIdToHighlight;

    /**
     * items becomes the backing list. A null conversation is logged with a fresh
     * NullPointerException, but construction continues.
     */
    public MessagesAdapter(final Context context, final Conversation conversation, final List<PMDMessage> items, final Handler messageLoadAttachmentsHandler, final Long messageIdToHighlight) {
        super(items);
        this.context = context;
        this.messageLoadAttachmentsHandler = messageLoadAttachmentsHandler;
        this.conversation = conversation;

        if (conversation == null) {
            PMDUtils.logError(new NullPointerException(), "Conversation is NULL in MessagesAdapter.java");
        }

        this.playbackHelperManager = new PlaybackHelperManager();
        this.messageIdToHighlight = messageIdToHighlight;
    }

    public void setMessageBodyOnClickListener(ItemClickedListener messageBodyOnClickListener) {
        this.messageBodyOnClickListener = messageBodyOnClickListener;
    }

    public void setMessageBodyOnLongClickListener(ItemLongClickedListener messageBodyOnLongClickListener) {
        this.messageBodyOnLongClickListener = messageBodyOnLongClickListener;
    }

    public void setMessageBodyShowMoreOnClickListener(ItemClickedListener messageBodyShowMoreOnClickListener) {
        this.messageBodyShowMoreOnClickListener = messageBodyShowMoreOnClickListener;
    }

    /**
     * Passed straight to the playback manager, which reports to it whenever any audio row starts
     * playing.
     */
    public void setListener(final Listener listener) {
        playbackHelperManager.setListener(listener);
    }

    @Override
    public final long getItemId(final int position) {
        // A position past the end, or a null item, yields -1 instead of an exception. Otherwise
        // the row id is the message's local database id.
        if (position >= size()) return -1L;

        final PMDMessage item = get(position);
        return item == null ? -1L : item.getLocalMessageID();
    }

    /**
     * The checks run in order: a date header wins even if the item has attachments, and audio is
     * chosen only for exactly one attachment that is an audio file. For example, an audio file
     * plus an image gives the standard type. The attachment list is read without a null check, so
     * getAttachments must return a list, possibly empty.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position < size()) {
            final PMDMessage item = get(position);

            if (item != null) {
                if (item.dateHeader != null) return VIEW_TYPE_DATE_HEADER;

                // if there's one item, that is audio, show the audio display type
                final List<Attachment> attachments = item.getAttachments();
                if (attachments.size() == 1 && PMDAttachmentUtils.isAudioFile(attachments.get(0).getFilename())) {
                    return VIEW_TYPE_AUDIO;
                }
            }
        }

        return VIEW_TYPE_STANDARD;
    }

    /**
     * Must equal the number of VIEW_TYPE constants declared above.
     */
    @Override
    public int getItemViewTypeCount() {
        return 3;
    }

    @Override
    protected ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The holder stores viewType, and onBindViewHolder branches on that stored value rather
        // than re-reading the item.
        return new ViewHolder(parent, viewType);
    }

    /**
     * The stable ids are the local message ids returned by getItemId.
     */
    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Holders are reused, so every view this method can change is set on both sides of each
     * condition; otherwise a row would keep the previous message's state. Order: header, read-by
     * line, membership notes, closed notices, sender layout, call action, spacer, timestamp, body,
     * then either audio or the attachment list.
     */
    @Override
    protected void onBindViewHolder(final ViewHolder holder, final PMDMessage item, final int position) {
        // Stored first because holder helpers called below, such as setDisplayReceivedMessages and
        // isSearchResult, read the holder's message.
        holder.setMessage(item);

        // Header rows hide every other section and return before reading any other message field,
        // so a header item needs only dateHeader.
        if (holder.viewType == VIEW_TYPE_DATE_HEADER) {
            holder.dateHeaderTextView.setVisibility(View.VISIBLE);
            holder.dateHeaderTextView.setText(holder.message.dateHeader);
            holder.container.setVisibility(View.GONE);
            holder.membershipJoinedLeftContainer.setVisibility(View.GONE);
            holder.closedByContainer.setVisibility(View.GONE);
            holder.endConversationContainer.setVisibility(View.GONE);

            return;
        } else {
            // Non-header rows re-show the containers that a previous header bind on this holder
            // may have hidden.
            holder.dateHeaderTextView.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);
            holder.membershipJoinedLeftContainer.setVisibility(View.VISIBLE);
            holder.closedByContainer.setVisibility(View.VISIBLE);
            holder.endConversationContainer.setVisibility(View.VISIBLE);
        }

        if (item.getDisplayInfo().isLastMessageFromMeInConversation) {
            holder.showPeopleWhoReadMessage(holder.message.getParticipants());
        } else {
            holder.hidePeopleWhoReadMessage();
        }

        // Reset on every bind; only the meeting metadata branch below can show either view again.
        holder.messagesActionText.setVisibility(View.GONE);
        holder.messagesActionButton.setVisibility(View.GONE);

        // When either list has names, both show methods run, and each hides its own view if its
        // list is empty. For example, one joined name and no left names shows only the joined
        // line.
        if (item.getDisplayInfo().leftInits.isEmpty() && item.getDisplayInfo().joinedInits.isEmpty()) {
            holder.hideMembershipJoined();
            holder.hideMembershipLeft();
            holder.hideMembershipChangedContainer();
        } else {
            holder.showMembershipLeft(item.getDisplayInfo().leftInits);
            holder.showMembershipJoined(item.getDisplayInfo().joinedInits);
            holder.showMembershipChangedContainer();
        }

        // closeAccessToConversation runs after showOpenCloseConversation, so its no-access notice
        // overwrites any closed-by text.
        if (item.getDisplayInfo().isLastMessageInConversation) {
            holder.showOpenCloseConversation();
            holder.closeAccessToConversation();
        } else {
            holder.hideOpenCloseConversation();
        }

        // Sent messages never show initials or a sender name. The right arrow appears only on the
        // last message of the current block.
        if (item.isFromMe()) {
            holder.hideInitials();
            holder.senderDisplayNameView.setVisibility(View.GONE);
            holder.setDisplaySentMessages();

            if (item.getDisplayInfo().isLastMessageOfCurrentBlock) {
                holder.showRightChatArrow();
            } else {
                holder.hideAllChatArrows();
            }
        } else {
            // For received messages, the name goes on the first message of a block and the
            // initials plus left arrow on the last. A one-message block therefore shows both.
            if (item.getDisplayInfo().isFirstMessageOfCurrentBlock) {
                holder.senderDisplayNameView.setVisibility(View.VISIBLE);
                holder.senderDisplayNameView.setText(item.fromName);
            } else {
                holder.senderDisplayNameView.setVisibility(View.GONE);
            }

            if (item.getDisplayInfo().isLastMessageOfCurrentBlock) {
                holder.showInitials();
                // The arrow's shade follows read state, and its tint follows whether the sender's
                // messaging id is the conversation's patient.
                holder.showLeftChatArrow(item.isRead(), conversation.isMessagingIdOfPatient(item.fromMessagingId));
                holder.senderInitialsView.setText(item.fromInitials);
                holder.rowSpacerView.setVisibility(View.VISIBLE);
            } else {
                holder.hideInitials();
                holder.hideAllChatArrows();
            }

            holder.setDisplayReceivedMessages();
        }

        // Only MEETING_STARTED changes the row. Other metadata types fall through the switch and
        // leave both action views hidden.
        final MessageMetadata metadata = item.getMetadata();
        if (metadata != null) {
            switch (metadata.getType()) {
                case MEETING_STARTED:
                    // The cast relies on MEETING_STARTED metadata always being a
                    // MissedCallMessageMetadata.
                    final MissedCallMessageMetadata callMetadata = (MissedCallMessageMetadata) metadata;
                    // Three cases, in order: an active and connected call shows the in-meeting
                    // text; an active call with both access token and room name shows a join
                    // button; anything else shows an ended or missed status.
                    if (callMetadata.isCallIsActive() && callMetadata.isConnectedState()) {
                        holder.messagesActionText.setVisibility(View.VISIBLE);
                        holder.messagesActionText.setText(R.string.Calling_Status_InTheMeeting);
                        holder.messagesActionButton.setVisibility(View.GONE);
                    } else if (callMetadata.isCallIsActive() && !StringUtils.isBlank(callMetadata.getAccessToken()) && !StringUtils.isBlank(callMetadata.getRoomName())) {
                        holder.messagesActionText.setVisibility(View.GONE);
                        // The listener is replaced on every bind, so a reused button joins the
                        // call of the message it now shows.
                        holder.messagesActionButton.setOnClickListener(v -> {
                            joinCall(callMetadata, item.fromName);
                        });
                        holder.messagesActionButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.messagesActionText.setVisibility(View.VISIBLE);
                        // A duration wins when present and allowed to be shown. Otherwise the
                        // caller sees that the other side missed the meeting, and the other party
                        // sees that they missed it.
                        if (!StringUtils.isBlank(callMetadata.getParticipantDuration()) && callMetadata.getShowParticipantDuration()) {
                            holder.messagesActionText.setText(holder.getContext().getString(R.string.Calling_Status_Ended, callMetadata.getParticipantDuration()));
                        } else if (callMetadata.getAmCaller()) {
                            holder.messagesActionText.setText(R.string.Calling_Status_TheyMissedMeeting);
                        } else {
                            holder.messagesActionText.setText(R.string.Calling_Status_YouMissedMeeting);
                        }
                        holder.messagesActionButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        // This runs after the sender branch, so it decides the spacer's final visibility for every
        // non-header row.
        if (item.getDisplayInfo().isFirstMessageOfCurrentBlock) {
            holder.rowSpacerView.setVisibility(View.VISIBLE);
        } else {
            holder.rowSpacerView.setVisibility(View.GONE);
        }

        // Formats the creation time as a 12-hour time with AM/PM; for example, 14:05 becomes
        // 02:05PM.
        String dateDisplay = PMDUtils.convertDateString(new LocalDateTime(item.getCreateTime()), DateTimeFormat.forPattern("hh:mma"));

        // An id of zero or less means the server has not yet accepted the message. The time is
        // then replaced by a red sending or failure notice.
        if (item.getId() <= 0) {
            int numberAttachmentFailures = 0;
            for (Attachment attachment : item.getAttachments()) {
                if (attachment.getStatus() == AttachmentStatus.UPLOAD_ERROR || attachment.getStatus() == AttachmentStatus.ENCRYPT_ERROR) {
                    numberAttachmentFailures++;
                }
            }

            // Only upload and encrypt errors are counted. For example, two failures give "2
            // attachments failed to send" and one gives "1 attachment failed to send".
            if (numberAttachmentFailures > 0) {
                dateDisplay = numberAttachmentFailures + " attachment"
                        + (numberAttachmentFailures > 1 ? "s" : "") + " failed to send";
            } else {
                dateDisplay = "ATTEMPTING TO SEND";
            }

            holder.timeDisplayView.setText(dateDisplay);
            holder.timeDisplayView.setTextColor(ContextCompat.getColor(holder.getContext(), R.color.nicered_opaque));
        } else {
            holder.timeDisplayView.setText(dateDisplay);
            // The colour is set on this branch too, because a reused holder may still carry the
            // red colour.
            holder.timeDisplayView.setTextColor(holder.getContext().getColor(R.color.Messages_Timestamp));
        }

        // The returned body may be truncated, and isTruncated decides whether the show-more
        // control appears.
        final PMDMessage.Body body = item.getBody(holder.getContext(), true);
        final String messageText = body.text;

        if (body.isTruncated) {
            holder.messageBodyViewShowMoreButton.setVisibility(View.VISIBLE);
            // The lambda captures the position at bind time, so a click reports the position this
            // row had when it was last bound.
            holder.messageBodyViewShowMoreButton.setOnClickListener((v) ->
                    messageBodyShowMoreOnClickListener.onItemClicked(null, null, null, position)
            );
        } else {
            holder.messageBodyViewShowMoreButton.setVisibility(View.GONE);
        }


        // Empty text hides the body view entirely rather than leaving an empty line in the bubble.
        ViewUtils.setVisibleOrGone(holder.messageBodyView, !TextUtils.isEmpty(messageText));
        holder.messageBodyView.setText(messageText);
        // Both body callbacks receive only the bound position, with null for the other arguments.
        if (messageBodyOnClickListener != null) {
            holder.messageBodyView.setOnClickListener(v -> messageBodyOnClickListener.onItemClicked(
                    null, null, null, position
            ));
        }
        if (messageBodyOnLongClickListener != null) {
            holder.messageBodyView.setOnLongClickListener(v -> messageBodyOnLongClickListener.onItemLongClicked(
                    null, null, null, position
            ));
        }

        //Dynamically adjusting background padding, so no content loads if message is empty
        final int padding_10dp = (int) (10 * holder.getContext().getResources().getDisplayMetrics().density + 0.5f);
        // 10 dp is converted to pixels and rounded to the nearest whole pixel: at density 2.0 this
        // is (int)(20 + 0.5) = 20, and at 1.5 it is (int)(15.5) = 15. Blank text keeps the side
        // padding but drops the vertical padding.
        if (StringUtils.isBlank(messageText)) {
            holder.messageBodyView.setPadding(padding_10dp, 0, padding_10dp, 0);
        } else {
            holder.messageBodyView.setPadding(padding_10dp, padding_10dp, padding_10dp, padding_10dp);
        }

        //remove all attachments from the view and clear attachment height (if set)
        //We do this here because views get recycled, so we must clear sizing each time to make sure it's not the default
        holder.messageAttachmentsView.setVisibility(View.GONE);
        holder.messageAttachmentsView.removeAllViews();
        // Changing the existing LayoutParams object resets any fixed height left over from an
        // earlier bind of this holder.
        holder.messageAttachmentsView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final List<Attachment> attachments = item.getAttachments();

        // if this is an audio message display, add the audio view
        if (holder.viewType == VIEW_TYPE_AUDIO && !ListUtils.isEmpty(attachments)) {
            // Only the first attachment matters for an audio row. The inline player is used only
            // once that attachment has uploaded or downloaded successfully; otherwise the normal
            // attachment path below handles it.
            final Attachment attachment = attachments.get(0);
            if (AttachmentStatus.UPLOAD_SUCCESSFUL.equals(attachment.getStatus())
                    || AttachmentStatus.DOWNLOAD_SUCCESSFUL.equals(attachment.getStatus())) {

                // getAudioPlaybackView inflates the stub on first use, so a holder that never
                // shows audio never inflates it.
                holder.getAudioPlaybackView().setVisibility(View.VISIBLE);
                // The manager keys players by message id and file path, so rebinding the same
                // message reuses the existing player.
                playbackHelperManager.bind(item, attachment.getFilepath(), holder.getAudioPlaybackView(),
                        new AudioPlaybackHelper.ErrorHandler() {
                            @Override
                            public void onLoadError(final File file, final com.fenrolio.android.ui.AudioPlaybackView view) {
                                // only fall back if the view is still the one that triggered the error
                                if (view == holder.getAudioPlaybackView()) {
                                    // The view changes are posted to the UI thread. The player is
                                    // hidden, and attachment 0 is drawn through the regular
                                    // attachment path instead.
                                    Threading.runOnUiThread(() -> {
                                        holder.getAudioPlaybackView().setVisibility(View.GONE);
                                        holder.messageAttachmentsView.removeAllViews();
                                        loadAttachmentIntoView(holder, item, attachments, 0);
                                    });
                                }
                            }
                        });

                // don't do the normal attachment stuff if this is set to audio
                return;
            } else {
                // Audio is not ready yet, so the player is hidden and the code falls through to
                // show the attachment by its status like any other.
                holder.getAudioPlaybackView().setVisibility(View.GONE);
            }
        }

        //add all attachments to the view (or image loaders/placeholders for those attachments)
        final int numberOfAttachments = attachments.size();
        // Each attachment adds one child view to messageAttachmentsView, in list order.
        if (numberOfAttachments > 0) {
            for (int i = 0; i < numberOfAttachments; i++) {
                loadAttachmentIntoView(holder, item, attachments, i);
            }
        }
    }

    /**
     * Starts the call service in the foreground with the message's access token, room name and
     * entity id, as video or audio per the metadata, then opens the call screen.
     */
    private void joinCall(final MissedCallMessageMetadata metadata, final String fromName) {

        CallService.newJoinCallIntent(context,
                        metadata.getAccessToken(),
                        metadata.getRoomName(),
                        metadata.getEntityId(),
                        fromName)
                .asVideo(metadata.isVideoCall())
                .startForegroundService(context);

        CallActivity.newIntent(context).startActivity(context);
    }

    /**
     * Load an existing attachment onto the view, or a placeholder and an image loader
     */
    private void loadAttachmentIntoView(final ViewHolder holder, final PMDMessage item, final List<Attachment> attachments, final int i) {
        // Picks one view per attachment from two decision tables: one when thumbnails are possible
        // (enough memory and a viewable file path), the other otherwise. A second pass sets the
        // click action by status alone, independent of which view was chosen. Runs on the UI
        // thread, from binding and from the audio fallback.
        final Attachment attachment = attachments.get(i);
        final View attachmentViewToLoadOnUIThread;
        final boolean hasEnoughMemoryForImageThumbnails = PMDUtils.hasEnoughMemoryForImageThumbnails();
        final String filePathCreatedDateAppended = attachment.getFilepath();
        final boolean isAttachmentViewable = PMDUtils.isAttachmentFilepathPresentAndIsViewableType(filePathCreatedDateAppended);

        // Thumbnail table: downloads under way come first, then present files or pending downloads
        // by status, then missing files.
        if (hasEnoughMemoryForImageThumbnails && isAttachmentViewable) {
            // A download already queued or running shows the downloading placeholder, whatever
            // else is true.
            if (AttachmentStatus.DOWNLOAD_IN_PROGRESS.equals(attachment.getStatus()) || AttachmentStatus.DOWNLOAD_QUEUED.equals(attachment.getStatus())) {
                attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, false, true, false);
            } else {
                // PENDING_DOWNLOAD is let in even without a file. It matches none of the status
                // lists below and ends with a status text view reading "DOWNLOADING: " plus the
                // file name.
                if (attachment.fileExists() || AttachmentStatus.PENDING_DOWNLOAD.equals(attachment.getStatus())) {
                    if (AttachmentStatus.PENDING_UPLOAD.equals(attachment.getStatus())
                            || AttachmentStatus.UPLOAD_SUCCESSFUL.equals(attachment.getStatus())
                            || AttachmentStatus.UPLOAD_ERROR.equals(attachment.getStatus())
                            || AttachmentStatus.DOWNLOAD_SUCCESSFUL.equals(attachment.getStatus())) {
                        // A status of UPLOAD_SUCCESSFUL doesn't indicate the existence of the file, but it should always
                        // exist since we do not yet purge files properly.
                        attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, true, false, false, false);
                    } else if (AttachmentStatus.DOWNLOAD_ERROR.equals(attachment.getStatus()) || AttachmentStatus.ENCRYPT_ERROR.equals(attachment.getStatus())) {
                        // Errors get the retry placeholder, because every flag passed is false.
                        attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, false, false, false);
                    } else if (AttachmentStatus.MESSAGE_DELETED.equals(attachment.getStatus())) {
                        attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, true, false, false);
                    } else {
                        TextView tv = getAttachmentTextView(item.isFromMe(), holder.getContext());
                        attachmentViewToLoadOnUIThread = tv;
                        setAttachmentStatusText(tv, attachment, item);
                    }
                } else {
                    // A missing file with any other status shows the tap-to-download placeholder.
                    attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, true, false, false);
                }
            }
        } else {
            // No-thumbnail table: nothing is decoded, so each case shows a placeholder or a
            // loading row, or starts a download.
            if (AttachmentStatus.DOWNLOAD_IN_PROGRESS.equals(attachment.getStatus()) || AttachmentStatus.DOWNLOAD_QUEUED.equals(attachment.getStatus())) {
                attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, false, true, false);
            } else if (AttachmentStatus.PENDING_UPLOAD.equals(attachment.getStatus())) {
                attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, true, false, false, false, false);
            } else if (AttachmentStatus.PENDING_DOWNLOAD.equals(attachment.getStatus()) || AttachmentStatus.MESSAGE_DELETED.equals(attachment.getStatus())) {
                // Files below 100,000,000 bytes start downloading at once behind a loading row;
                // larger ones wait for a tap. For example, 99,999,999 bytes downloads
                // automatically and 100,000,000 does not.
                if (attachment.getFilesize() < 100000000L) {
                    attachmentViewToLoadOnUIThread = LayoutInflater.from(holder.getContext()).inflate(R.layout.messages_list_item_loading, null);
                    PMDAttachmentUtils.downloadMessageAttachment(attachment, item, true, context);
                } else {
                    attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, true, false, false);
                }
            } else if (AttachmentStatus.UPLOAD_ERROR.equals(attachment.getStatus()) || AttachmentStatus.DOWNLOAD_ERROR.equals(attachment.getStatus()) || AttachmentStatus.ENCRYPT_ERROR.equals(attachment.getStatus())) {
                attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, false, false, false);
            } else if (AttachmentStatus.TOO_OLD.equals(attachment.getStatus()) || !attachment.fileExists()) {
                // Reached by TOO_OLD or by a missing file whose status matched none of the earlier
                // checks. The size threshold matches the one above.
                if (attachment.getFilesize() < 100000000L) {
                    // only download automatically if the file is smaller than 100MB
                    attachmentViewToLoadOnUIThread = LayoutInflater.from(holder.getContext()).inflate(R.layout.messages_list_item_loading, null);
                    PMDAttachmentUtils.downloadMessageAttachment(attachment, item, true, context);
                } else {
                    attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, true, false, false);
                }
            } else {
                // Everything left, such as a present file whose path is not a viewable type or a
                // viewable file while memory is low, shows the non-renderable placeholder.
                attachmentViewToLoadOnUIThread = createImageViewAndSetPlaceholder(holder, item, attachment, false, false, false, false, true);
            }
        }

        // Click actions go by status, and a missing file also counts, regardless of which view was
        // chosen above.
        if (AttachmentStatus.PENDING_UPLOAD.equals(attachment.getStatus())) {
            if (item.getId() > 0) { // only add a click handler if the message has been sent
                addClickHandlerToRetryAttachmentUpload(attachmentViewToLoadOnUIThread, attachment, item, holder.getContext());
            }
        } else if (AttachmentStatus.UPLOAD_ERROR.equals(attachment.getStatus())) {
            addClickHandlerToRetryAttachmentUpload(attachmentViewToLoadOnUIThread, attachment, item, holder.getContext());
        } else if (AttachmentStatus.DOWNLOAD_ERROR.equals(attachment.getStatus())
                || AttachmentStatus.TOO_OLD.equals(attachment.getStatus())
                || AttachmentStatus.MESSAGE_DELETED.equals(attachment.getStatus())
                || !attachment.fileExists()) {
            // Any status not handled earlier whose file is missing also gets the download retry.
            addClickHandlerToRetryAttachmentDownload(attachmentViewToLoadOnUIThread, attachment, item);
        } else {
            // ENCRYPT_ERROR gets a retry that encrypts before uploading; every other status opens
            // the attachment viewer.
            if (AttachmentStatus.ENCRYPT_ERROR.equals(attachment.getStatus())) {
                addClickHandlerToRetryAttachmentEncryptAndUpload(attachmentViewToLoadOnUIThread, attachment, item);
            } else {
                addClickHandlerToViewAttachment(holder, attachmentViewToLoadOnUIThread, attachments, i, item);
            }
        }
        // The view is added after its listener is set, and the container becomes visible as soon
        // as any attachment is added.
        holder.messageAttachmentsView.addView(attachmentViewToLoadOnUIThread);
        holder.messageAttachmentsView.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates to the manager, which pauses every player it holds, playing or not.
     */
    public void pauseAllPlayback() {
        playbackHelperManager.pauseAllPlayback();
    }

    /**
     * Releases and forgets every player; later audio binds create new ones.
     */
    @Override
    public void cleanup() {
        // make sure we cleanup playback helpers
        playbackHelperManager.cleanup();
    }

    /**
     * Create an image view and set a placeholder on it that matches the attachment's state
     */
    private MediaPreviewImageView createImageViewAndSetPlaceholder(final ViewHolder holder,
                                                                   final PMDMessage message,
                                                                   final Attachment attachment,
                                                                   final boolean uploadInProgress,
                                                                   final boolean showThumbnail,
                                                                   final boolean largeDownload,
                                                                   final boolean downloading,
                                                                   final boolean notRenderable) {
        // The view is inflated against the row root without being attached, so the layout's
        // parameters apply while the caller adds it to the attachment list. The flags are tested
        // in a fixed order and the first true one wins; if all are false, the retry state is
        // shown.
        final MediaPreviewImageView attachmentImageView = (MediaPreviewImageView) LayoutInflater.from(holder.getContext()).inflate(R.layout.messages_list_image_preview, (ViewGroup) holder.getRootView(), false);
        //If the message is pending upload status, we just set an appropriate display (no need to load from cache)
        if (uploadInProgress) {
            attachmentImageView.showUploading();
        } else if (showThumbnail) {
            loadThumbnail(attachmentImageView, holder, message, attachment);
        } else if (largeDownload) {
            attachmentImageView.showTapToDownload();
        } else if (downloading) {
            attachmentImageView.showDownloading();
        } else if (notRenderable) {
            attachmentImageView.showNonRenderable(holder.getContext(), attachment.getFilepath());
        } else {
            attachmentImageView.showRetry();
        }
        return attachmentImageView;
    }

    /**
     * A cache hit draws the cached bitmap and status overlay at once. A miss shows a loading state
     * and posts a request to the load handler carrying the holder, view, path, cache, size and
     * status.
     */
    private void loadThumbnail(final MediaPreviewImageView mediaPreviewImageView, final ViewHolder holder, final PMDMessage message, final Attachment attachment) {
        final boolean isVideo = PMDAttachmentUtils.isVideoFile(attachment.getFilepath());
        // The cache is keyed by the attachment's file path.
        final Pair<Bitmap, String> thumbnailAndFilepath = MessagingCacheHelper.attachmentCache.get(attachment.getFilepath());
        if (thumbnailAndFilepath != null) {
            mediaPreviewImageView.loadImage(thumbnailAndFilepath);
            AttachmentFieldUpdater.updateStatus(mediaPreviewImageView, attachment.getStatus(), isVideo);
        } else {
            mediaPreviewImageView.showLoading();
            // Pairs the attachment's server id with the target view for the loader.
            final AttachmentViewHolder attachmentViewHolder = new AttachmentViewHolder(attachment.getId(), mediaPreviewImageView);
            final DataPackageAttachment data =
                    new DataPackageAttachment(attachment.getLocalId(), holder, message.getId(),
                            attachmentViewHolder,
                            attachment.getFilepath(), MessagingCacheHelper.attachmentCache,
                            attachment.getFilesize(), attachment.getStatus());
            // A new Message with only obj set; the handler identifies the request by its
            // DataPackageAttachment payload.
            final Message loadMessage = new Message();
            loadMessage.obj = data;
            messageLoadAttachmentsHandler.sendMessage(loadMessage);
        }
    }

    /**
     * Sets a status text on an attachment text view
     */
    private void setAttachmentStatusText(final TextView textView, final Attachment attachment, final PMDMessage item) {
        // Three statuses get a prefix before the file name; any other status shows the bare file
        // name.
        if (AttachmentStatus.PENDING_UPLOAD.equals(attachment.getStatus())) {
            textView.setText("UPLOADING: " + attachment.getFilename());
        } else if (AttachmentStatus.PENDING_DOWNLOAD.equals(attachment.getStatus())) {
            textView.setText("DOWNLOADING: " + attachment.getFilename());
        } else if (AttachmentStatus.TOO_LARGE.equals(attachment.getStatus())) {
            textView.setText("TOO LARGE TO DOWNLOAD: " + attachment.getFilename());
        } else {
            textView.setText(attachment.getFilename());
        }
    }

    /**
     * Builds a rounded, outlined box whose fill and border colours differ for sent and received
     * messages. The box is full width with a 10-pixel bottom margin and centred text.
     */
    private TextView getAttachmentTextView(final boolean sentByMe, final Context context) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(5);
        if (sentByMe) {
            gradientDrawable.setColor(0xFFF6F7FF);
            gradientDrawable.setStroke(1, 0xFFB8BBD2);
        } else {
            gradientDrawable.setColor(0xFFF6F6F6);
            gradientDrawable.setStroke(1, 0xFFBEBEBE);
        }

        final TextView attachmentTV = new TextView(context);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        attachmentTV.setLayoutParams(lp);
        // Overwrites the WRAP_CONTENT height passed above with the fixed ATTACHMENT_TEXT_HEIGHT of
        // 175 raw pixels, which does not scale with density.
        attachmentTV.getLayoutParams().height = ATTACHMENT_TEXT_HEIGHT;
        attachmentTV.setBackgroundDrawable(gradientDrawable);
        attachmentTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        return attachmentTV;
    }

    /**
     * Inserts the message and stores the returned local id back on it. retryAttachmentUpload
     * relies on that id when it queues the new message.
     */
    private void saveInDatabase(final PMDMessage message, final Context context) {
        message.setLocalMessageID(DatabaseHelper.get().getMessages().getBulkInserter(context).insertSingleRecord(message));
    }

    /**
     * Add all click handlers to view the attachment that has been fully downloaded to the phone
     */
    private void addClickHandlerToViewAttachment(final ViewHolder holder, final View attachmentView, final List<Attachment> attachments, final int i, final PMDMessage item) {
        // A tap opens the viewer at this attachment, and a long press is forwarded to the whole
        // row so it acts like a long press on the message.
        attachmentView.setOnClickListener(v -> onClickView(v, attachments, i, item));
        attachmentView.setOnLongClickListener(v -> {
            holder.itemView.performLongClick();
            return true;
        });
    }

    /**
     * Opens the viewer with the full attachment list and the part of the tapped file's path after
     * the last slash; for example, "dir/sub/b.jpg" gives "b.jpg".
     */
    private void onClickView(View v, List<Attachment> attachments, int i, PMDMessage item) {
        Context context = v.getContext();
        PmdAttachmentViewerScreen
                .newIntentNonPatientAttachments(context,
                        null,
                        StringUtils.substringAfterLast(
                                attachments.get(i).getFilepath(), "/"),
                        attachments,
                        null,
                        MappingType.MESSAGE,
                        item)
                .startActivity(context);
    }

    /**
     * Add all click handlers to retry downloading if download failed
     */
    private void addClickHandlerToRetryAttachmentDownload(final View attachmentView, final Attachment attachment, final PMDMessage item) {
        // Taps are ignored while a download is running. Otherwise free space is checked first,
        // then a confirmation is asked for sizes above 100,000,000 bytes, else the download starts
        // at once. Exactly 100,000,000 bytes downloads on tap without a prompt. Both download
        // paths first switch a MediaPreviewImageView to its downloading state.
        attachmentView.setOnClickListener(v -> {
            if (attachment.getStatus() == AttachmentStatus.DOWNLOAD_IN_PROGRESS) {
                return;
            }

            final Context context = v.getContext();
            if (!PMDUtils.hasEnoughSpaceForAttachment(context, attachment.getFilesize())) {
                // The subclass decides how this dialog is shown.
                showDialog(MessageScreen.DIALOG_NO_SPACE_ON_DEVICE);
            } else if (attachment.getFilesize() > 100000000L) {
                // prompt the user if the file is over 100MB
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.attachment_video_download_too_large_warning, PMDUtils.getFileSizeString(attachment.getFilesize())))
                        .setCancelable(true)
                        .setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dialog.dismiss()).
                        setPositiveButton(context.getString(R.string.download_now), (dialog, id) -> {
                            if (attachmentView instanceof MediaPreviewImageView) {
                                MediaPreviewImageView mediaPreviewImageView = (MediaPreviewImageView) attachmentView;
                                mediaPreviewImageView.showDownloading();
                            }
                            PMDAttachmentUtils.downloadMessageAttachment(attachment, item, true, context);
                        });
                builder.show();
            } else {
                if (attachmentView instanceof MediaPreviewImageView) {
                    MediaPreviewImageView mediaPreviewImageView = (MediaPreviewImageView) attachmentView;
                    mediaPreviewImageView.showDownloading();
                }
                PMDAttachmentUtils.downloadMessageAttachment(attachment, item, true, context);
            }
        });
    }

    /**
     * Add all click handlers to retry an attachment upload that failed
     */
    private void addClickHandlerToRetryAttachmentUpload(final View attachmentView, final Attachment attachment, final PMDMessage item, final Context context) {
        // The context used for the retry is the one passed in when the handler was attached, not
        // the tapped view's.
        attachmentView.setOnClickListener(v -> retryAttachmentUpload(attachment, item, context));
    }

    private void addClickHandlerToRetryAttachmentEncryptAndUpload(final View attachmentView, final Attachment attachment, final PMDMessage item) {
        // Encryption runs on a background thread with the application context. On failure the
        // status is saved as ENCRYPT_ERROR again and no upload is tried; on success the normal
        // upload retry follows.
        attachmentView.setOnClickListener(v -> {
            final Context context = v.getContext().getApplicationContext();
            Threading.runBackgroundWork(() -> {
                try {
                    PMDUtils.encryptFileInPlace(context, attachment.getFilepath());
                } catch (Exception e) {
                    attachment.setStatus(AttachmentStatus.ENCRYPT_ERROR);
                    DatabaseHelper.get().getAttachments()
                            .getBulkInserter(v.getContext().getApplicationContext())
                            .updateAttachmentByLocalId(attachment);
                    PMDUtils.logError(e, "Failed to encrypt image");
                    return;
                }
                retryAttachmentUpload(attachment, item, context);
            });
        });
    }

    /**
     * Retries a failed attachment upload by sending the attachment in a new message
     */
    private void retryAttachmentUpload(final Attachment attachment, final PMDMessage item, final Context context) {
        // A message with no conversation id and no recipients of any of the four kinds cannot be
        // resent, so the user is told and nothing changes.
        if (item.getConversationId() <= 0
                && item.getProfileIds().isEmpty()
                && item.getInvitedContacts().isEmpty()
                && item.getGroupIds().isEmpty()
                && item.getPatientContacts().isEmpty()) {
            Toast.makeText(context, "Message must have at least one recipient", Toast.LENGTH_LONG).show();
            PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Tried to retry an attachment upload to a message with no recipient"));
            return;
        }

        // All database and queue work runs off the UI thread, in this order: mark the attachment
        // pending, build a new message in the same conversation, move the attachment to it and
        // save it, detach the attachment from the old message, archive the old message if it is
        // unsent and now empty, queue both, refresh the cache and broadcast.
        Threading.runBackgroundWork(() -> {
            // mark as pending upload
            attachment.setStatus(AttachmentStatus.PENDING_UPLOAD);

            // update database
            DatabaseHelper.get().getAttachments()
                    .getBulkInserter(context).updateAttachmentByLocalId(attachment);

            // Create a new message that carries only this attachment
            PMDMessage newMsg;
            try {
                newMsg = new PMDMessage(context,
                        Encryption.get(context).encrypt(""),
                        item.getConversationId(),
                        item.getConversationParticipantsDisplayJSON(),
                        item.getGroupConversationId(), false);
            } catch (EncryptionException e) {
                // If the new message cannot be encrypted, the attachment goes back to UPLOAD_ERROR
                // so its row still offers a retry.
                PMDUtils.logError(e, "Unable to retry upload - Can't encrypt new message");

                // mark attachment as failed again
                attachment.setStatus(AttachmentStatus.UPLOAD_ERROR);
                DatabaseHelper.get().getAttachments()
                        .getBulkInserter(context.getApplicationContext())
                        .updateAttachmentByLocalId(attachment);

                return;
            }
            // insert attachment into new message and save new msg to database
            newMsg.addAttachment(attachment);

            // insert all profiles into new msg like the old one
            newMsg.addProfileIdsToMessage(item.getProfileIds());

            // insert invited contacts to the new msg like the old one

            newMsg.addInvitedContactsToMessage(item.getInvitedContacts());
            newMsg.setAboutPatient(item.getAboutPatient());
            newMsg.addGroupIdsToMessage(item.getGroupIds());
            newMsg.addPatientContactsToMessage(item.getPatientContacts());
            // Must come before the queue calls below, which use the local id this call assigns.
            saveInDatabase(newMsg, context);

            // remove attachment from failed one, then update database
            item.removeAttachment(attachment.getLocalId());
            // Saves the old message's attachment list after the removal, so the attachment belongs
            // only to the new message.
            DatabaseHelper.get().getMessages()
                    .getBulkInserter(context).updateMessageAttachments(item);

            // if no other attachments and no message id then mark message as archived
            if (item.getId() <= 0 && item.getAttachments().isEmpty()) {
                DatabaseHelper.get().getMessages()
                        .getBulkInserter(context).updateMessageMarkAsArchivedByLocalId(item.getLocalMessageID());
            }

            // queue attachment and message
            UploadQueueManager.getInstance().addAttachmentToQueue(context,
                    attachment.getLocalId(),
                    newMsg.getLocalMessageID(),
                    0,
                    newMsg.getConversationId());

            // The attachment is queued before its message, and both are keyed by the new message's
            // local id and conversation id.
            UploadQueueManager.getInstance().addMessageToQueue(context,
                    newMsg.getLocalMessageID(),
                    newMsg.getConversationId());

            // refresh message cache
            DatabaseHelper.get().getMessages().refreshCache(context, item.getGroupConvoOrRegularConvoIdString());

            // notify for upload processed
            UploadQueueManager.newUploadProcessedIntent()
                    .withConvoId(Long.toString(item.getConversationId()))
                    .sendBroadcast(context);
        });
    }

    /**
     * Replaces the conversation and the list of messages
     */
    public final void underlyingDataChanged(final Conversation conversation, final List<PMDMessage> messages) {
        // Swaps both the conversation read by every holder and the item list. A null conversation
        // is still stored and only logged.
        this.conversation = conversation;
        setItemsList(messages);

        if (conversation == null) {
            PMDUtils.logError(new NullPointerException("Conversation is NULL in MessagesAdapter.java"),
                    "Conversation is NULL in MessagesAdapter.java");
        }
    }

    /**
     * A tap hides the end control at once, then records the current user as the one who closed the
     * adapter's conversation, on a background task.
     */
    private void setCloseOnClickListener(final View view, final long convoId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                final Context context = view1.getContext();
                // update the ui elements
                view.setVisibility(View.GONE);
                // update the database
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(final Void... voids) {
                        // mark the conversation as closed by the current user
                        final long closedBy = DatabaseHelper.get().getUniqueIds().getUserId(context);
                        // Reads the adapter's conversation field when the task runs, not the value
                        // it had at bind time.
                        DatabaseHelper.get().getMessages().updateConversationClosedBy(context, conversation, closedBy);
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Called from the download retry with MessageScreen.DIALOG_NO_SPACE_ON_DEVICE; subclasses show
     * the matching dialog.
     */
    protected abstract void showDialog(int id);

    /**
     * Keeps one AudioPlaybackHelper per message and file path, reused across binds. It is also the
     * playback listener of every helper it creates, so it can pause the others when one starts.
     */
    private static class PlaybackHelperManager implements AudioPlaybackHelper.PlaybackListener {
        /**
         * Holds the handle for a particular controller (message + file path)
         */
        private static class PlaybackHandle {
            /**
             * Both fields are read by equals and hashCode, so they must not change after the
             * handle is used as a map key.
             */
            PMDMessage message;
            String filePath;

            PlaybackHandle(PMDMessage message, String filePath) {
                this.message = message;
                this.filePath = filePath;
            }

            /**
             * Identity is the server message id plus the file path, so two PMDMessage objects for
             * the same message map to the same player.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                PlaybackHandle that = (PlaybackHandle) o;
                return message.getId() == that.message.getId() &&
                        Objects.equals(filePath, that.filePath);
            }

            /**
             * Hashes the same two values that equals compares, which keeps HashMap lookups
             * consistent.
             */
            @Override
            public int hashCode() {
                return Objects.hash(message.getId(), filePath);
            }
        }

        /**
         * Gains one entry per distinct handle bound and is emptied only by cleanup.
         */
        private HashMap<PlaybackHandle, AudioPlaybackHelper> helpers;
        private Listener listener;

        PlaybackHelperManager() {
            helpers = new HashMap<>();
        }

        public void setListener(final Listener listener) {
            this.listener = listener;
        }

        /**
         * The view's tag holds the handle it was last bound to. That helper is detached first so
         * one view is driven by only one helper. The tag is set last, after initAsync has been
         * started with the error handler.
         */
        @SuppressLint("ClickableViewAccessibility")
        public void bind(final PMDMessage message, final String filepath, final AudioPlaybackView view, final AudioPlaybackHelper.ErrorHandler handler) {
            // unbind the last handler if it exists
            final PlaybackHandle lastTag = (PlaybackHandle) view.getTag();
            if (lastTag != null) {
                // getPlaybackHelper recreates the helper if cleanup removed it, so this detach
                // also works after a cleanup.
                getPlaybackHelper(lastTag, view.getContext()).unbindPlaybackView();
            }

            // get or create the manager
            final PlaybackHandle tag = new PlaybackHandle(message, filepath);
            final AudioPlaybackHelper manager = getPlaybackHelper(tag, view.getContext());
            manager.bindPlaybackView(view);
            // init the view
            manager.initAsync(handler);
            view.setTag(tag);
        }

        /**
         * Pause all playback - call when the activity with this item is paused
         */
        public void pauseAllPlayback() {
            for (AudioPlaybackHelper helper : helpers.values()) {
                helper.pause();
            }
        }

        /**
         * Each helper is cleaned up before the map is cleared, so no player is left running
         * without an entry.
         */
        public void cleanup() {
            for (AudioPlaybackHelper helper : helpers.values()) {
                helper.cleanup();
            }

            helpers.clear();
        }

        /**
         * Helpers reach this method because getPlaybackHelper registers the manager as their
         * listener.
         */
        @Override
        public void onPlaybackStarted(final AudioPlaybackHelper audioPlaybackHelper) {
            // pass along and notify of change
            if (listener != null) {
                // The tag was set in getPlaybackHelper, so for helpers from this manager it is
                // always a PlaybackHandle.
                final PlaybackHandle tag = (PlaybackHandle) audioPlaybackHelper.getTag();
                listener.onAudioPlaybackStarted(tag.message);
            }

            // pause all other playbacks
            for (AudioPlaybackHelper helper : helpers.values()) {
                // skip the helper that notified us
                if (helper != audioPlaybackHelper) {
                    // Every other helper is paused, so only the one that reported the start keeps
                    // playing.
                    helper.pause();
                }
            }
        }

        /**
         * Looks up by handle. On a miss it creates a helper for the file, registers this manager
         * as its listener, tags it with the handle and stores it.
         */
        private AudioPlaybackHelper getPlaybackHelper(final PlaybackHandle handle, final Context context) {
            AudioPlaybackHelper manager = helpers.get(handle);
            if (manager == null) {
                manager = new AudioPlaybackHelper(context, new File(handle.filePath), true);
                manager.setPlaybackListener(this);
                manager.setTag(handle);
                helpers.put(handle, manager);
            }
            return manager;
        }
    }

    /**
     * Told which message's audio has started playing.
     */
    public interface Listener {
        void onAudioPlaybackStarted(PMDMessage messages);
    }

    /**
     * Holds the views of a single message row
     */
    final class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        /**
         * Non-static so it can read the adapter's conversation, messageIdToHighlight and
         * didLayouts. The annotated fields below are filled by
         * MessagesAdapter$ViewHolder_ViewBinding.
         */
        @BindView(R.id.messages_list_item_container) View container;
        @BindView(R.id.messages_bubbleContainer) View bubbleContainer;
        @BindView(R.id.messages_list_item_body) TextView messageBodyView;
        @BindView(R.id.messages_list_item_body_show_more) TextView messageBodyViewShowMoreButton;
        @BindView(R.id.messages_list_item_datestamp) TextView timeDisplayView;
        @BindView(R.id.messages_initials) TextView senderInitialsView;
        @BindView(R.id.messages_initials_spacer) TextView senderInitialsViewSpacer;
        @BindView(R.id.messages_row_spacer) TextView rowSpacerView;
        @BindView(R.id.messages_sender_display_name) TextView senderDisplayNameView;
        @BindView(R.id.messages_arrow_left_light) ImageView leftArrowViewLight;
        @BindView(R.id.messages_arrow_left_dark) ImageView leftArrowViewDark;
        @BindView(R.id.messages_arrow_left_search_match) ImageView leftArrowViewSearchMatch;
        @BindView(R.id.messages_arrow_left_spacer) TextView leftArrowSpacerView;
        @BindView(R.id.messages_arrow_right) ImageView rightArrowView;
        @BindView(R.id.messages_arrow_right_search_match) ImageView rightArrowViewSearchMatch;
        @BindView(R.id.messages_arrow_right_spacer) TextView rightArrowSpacerView;
        @BindView(R.id.messages_action_text) TextView messagesActionText;
        @BindView(R.id.messages_action_button) Button messagesActionButton;
        @BindView(R.id.messages_attachments) LinearLayout messageAttachmentsView;
        @BindView(R.id.messages_list_item_people_who_read) TextView peopleWhoReadThisMessage;
        @BindView(R.id.messages_list_item_closed_by) TextView closedBy;
        @BindView(R.id.messages_membership_joined) TextView membershipJoinedView;
        @BindView(R.id.messages_membership_left) TextView membershipLeftView;
        @BindView(R.id.messages_list_item_date_header) TextView dateHeaderTextView;
        @BindView(R.id.messages_list_item_closed_by_container) View closedByContainer;
        @BindView(R.id.messages_list_item_end_container) View endConversationContainer;
        @BindView(R.id.messages_listItem_audioStub) ViewStub audioStub;
        @BindView(R.id.messages_membership_change_layout) LinearLayout membershipJoinedLeftContainer;

        /**
         * Null until the first getAudioPlaybackView call inflates the stub.
         */
        private AudioPlaybackView audioPlaybackView;
        /**
         * Fixed at creation, and onBindViewHolder branches on it.
         */
        final int viewType;
        private PMDMessage message;

        @SuppressLint("ClickableViewAccessibility")
        protected ViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // The bound views are read right after super returns, so the base constructor must
            // already have filled them.
            super(parent, R.layout.messages_list_item);
            this.viewType = viewType;
            // swallow long clicks on these views
            senderInitialsView.setOnLongClickListener(doNothingOnLongClickListener);
            senderInitialsViewSpacer.setOnLongClickListener(doNothingOnLongClickListener);
            rowSpacerView.setOnLongClickListener(doNothingOnLongClickListener);
            senderDisplayNameView.setOnLongClickListener(doNothingOnLongClickListener);
            dateHeaderTextView.setOnLongClickListener(doNothingOnLongClickListener);
        }

        AudioPlaybackView getAudioPlaybackView() {
            if (audioPlaybackView == null) {
                // A ViewStub can be inflated only once, so the inflated view is cached here and
                // returned on every later call.
                audioPlaybackView = (AudioPlaybackView) audioStub.inflate();
            }

            return audioPlaybackView;
        }

        /**
         * Joins names with commas and picks "was" or "were" by count; for example, two names give
         * "A, B were added to the conversation." An empty list hides and clears the view.
         */
        private void showMembershipJoined(final ArrayList<String> joined) {
            if (!joined.isEmpty()) {
                membershipJoinedView.setVisibility(View.VISIBLE);
                membershipJoinedView.setText(StringUtils.join(joined.toArray(), ", ") + (joined.size() > 1 ? " were" : " was") + " added to the conversation.");
            } else {
                membershipJoinedView.setVisibility(View.GONE);
                membershipJoinedView.setText("");
            }
        }

        /**
         * Same rule as the joined line; one name gives "A was removed from the conversation."
         */
        private void showMembershipLeft(final ArrayList<String> left) {
            if (!left.isEmpty()) {
                membershipLeftView.setVisibility(View.VISIBLE);
                membershipLeftView.setText(StringUtils.join(left.toArray(), ", ") + (left.size() > 1 ? " were" : " was") + " removed from the conversation.");
            } else {
                membershipLeftView.setVisibility(View.GONE);
                membershipLeftView.setText("");
            }
        }

        private void showMembershipChangedContainer() {
            membershipJoinedLeftContainer.setVisibility(View.VISIBLE);
        }

        public void hideMembershipLeft() {
            membershipLeftView.setVisibility(View.GONE);
            membershipLeftView.setText("");
        }

        public void hideMembershipJoined() {
            membershipJoinedView.setVisibility(View.GONE);
            membershipJoinedView.setText("");
        }

        private void hideMembershipChangedContainer() {
            membershipJoinedLeftContainer.setVisibility(View.GONE);
        }

        /**
         * Shown only when participants exist and at least one has read the message. The wording
         * comes from getReadByText.
         */
        public void showPeopleWhoReadMessage(ConversationParticipants participants) {
            if (participants != null && participants.getParticipantsWhoReadMessage() != null && !participants.getParticipantsWhoReadMessage().isEmpty()) {
                peopleWhoReadThisMessage.setText(participants.getReadByText());
                peopleWhoReadThisMessage.setVisibility(View.VISIBLE);
            } else {
                hidePeopleWhoReadMessage();
            }
        }

        public void hidePeopleWhoReadMessage() {
            peopleWhoReadThisMessage.setVisibility(View.GONE);
        }

        /**
         * When access is lost, the notice replaces any closed-by text set by
         * showOpenCloseConversation and hides both membership lines. Otherwise both membership
         * lines are made visible.
         */
        public void closeAccessToConversation() {
            // show a notice if the user can no longer access the conversation
            if (!conversation.canAccessConversation()) {
                closedBy.setText("You are no longer a member of any groups in this conversation.");
                closedByContainer.setVisibility(View.VISIBLE);
                closedBy.setVisibility(View.VISIBLE);
                membershipJoinedView.setVisibility(View.GONE);
                membershipLeftView.setVisibility(View.GONE);
            } else {
                membershipJoinedView.setVisibility(View.VISIBLE);
                membershipLeftView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clears the three views first so a reused row carries no earlier state. A closed
         * conversation of either kind shows who ended it, and only an open patient conversation
         * with an id above zero offers the end control.
         */
        public void showOpenCloseConversation() {
            // wipe data
            closedByContainer.setVisibility(View.GONE);
            closedBy.setVisibility(View.GONE);
            endConversationContainer.setVisibility(View.GONE);

            // populate
            if (!conversation.isMessageWithPatient()) {
                // check to see if the conversation is closed
                if (conversation.isClosed()) {
                    closedBy.setText(conversation.getWithPatientClosedByName() + " ended this conversation");
                    closedByContainer.setVisibility(View.VISIBLE);
                    closedBy.setVisibility(View.VISIBLE);
                }
            } else {
                if (conversation.isClosed()) {
                    closedBy.setText(conversation.getWithPatientClosedByName() + " ended this conversation");
                    closedByContainer.setVisibility(View.VISIBLE);
                    closedBy.setVisibility(View.VISIBLE);
                } else if (conversation.getId() > 0) {
                    // an open, saved conversation with a patient can be ended
                    endConversationContainer.setVisibility(View.VISIBLE);
                    setCloseOnClickListener(endConversationContainer, conversation.getId());
                }
            }
        }

        public void hideOpenCloseConversation() {
            closedByContainer.setVisibility(View.GONE);
            closedBy.setVisibility(View.GONE);
            endConversationContainer.setVisibility(View.GONE);
        }

        /**
         * A search match overrides the normal sent bubble and arrow. Otherwise the arrow image
         * depends on whether the conversation is with a patient.
         */
        public final void setDisplaySentMessages() {
            if (isSearchResult()) {
                bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_search_match);
                rightArrowView.setVisibility(View.GONE);
                rightArrowViewSearchMatch.setVisibility(View.VISIBLE);
            } else {
                rightArrowView.setVisibility(View.VISIBLE);
                rightArrowViewSearchMatch.setVisibility(View.GONE);
                bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_sent);

                // change the arrow if this is a message with a patient
                if (conversation.isMessageWithPatient()) {
                    rightArrowView.setImageResource(R.drawable.messages_arrow_right_patient);
                } else {
                    rightArrowView.setImageResource(R.drawable.messages_arrow_right);
                }
            }
        }

        /**
         * Four bubble styles come from two tests, patient sender and read state, unless the
         * message is the search match.
         */
        @SuppressLint("ClickableViewAccessibility")
        public final void setDisplayReceivedMessages() {
            if (isSearchResult()) {
                bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_search_match);
            } else {
                // messages from a patient get their own bubble, read and unread differ
                if (conversation.isMessagingIdOfPatient(message.fromMessagingId)) {
                    if (message.isRead()) {
                        bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_received_patient);
                    } else {
                        bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_received_patient_unread);
                    }
                } else {
                    if (message.isRead()) {
                        bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_received);
                    } else {
                        bubbleContainer.setBackgroundResource(R.drawable.rounded_chat_bubble_received_unread);
                    }
                }
            }
        }

        /**
         * A null highlight id never matches; otherwise the message's server id is compared with
         * it.
         */
        private boolean isSearchResult() {
            return messageIdToHighlight != null && message.getId() == messageIdToHighlight;
        }

        /**
         * Swaps the initials for their spacer; showInitials does the reverse.
         */
        public final void hideInitials() {
            senderInitialsView.setVisibility(View.GONE);
            senderInitialsViewSpacer.setVisibility(View.VISIBLE);
        }

        public final void showInitials() {
            senderInitialsViewSpacer.setVisibility(View.GONE);
            senderInitialsView.setVisibility(View.VISIBLE);
        }

        /**
         * Hides all five arrow images and shows both spacers.
         */
        public final void hideAllChatArrows() {
            rightArrowView.setVisibility(View.GONE);
            rightArrowViewSearchMatch.setVisibility(View.GONE);
            leftArrowViewSearchMatch.setVisibility(View.GONE);
            leftArrowViewLight.setVisibility(View.GONE);
            leftArrowViewDark.setVisibility(View.GONE);

            leftArrowSpacerView.setVisibility(View.VISIBLE);
            rightArrowSpacerView.setVisibility(View.VISIBLE);
        }

        /**
         * Uses the light arrow when read and the dark one when unread, tinted with the patient
         * colour pair when isPatient and the lavender pair otherwise. A search match shows only
         * the left search arrow.
         */
        public final void showLeftChatArrow(final boolean isRead, boolean isPatient) {
            leftArrowSpacerView.setVisibility(View.GONE);
            rightArrowView.setVisibility(View.GONE);

            if (isSearchResult()) {
                leftArrowViewLight.setVisibility(View.GONE);
                leftArrowViewDark.setVisibility(View.GONE);
                leftArrowViewSearchMatch.setVisibility(View.VISIBLE);
            } else {
                leftArrowViewLight.setVisibility(isRead ? View.VISIBLE : View.GONE);
                leftArrowViewDark.setVisibility(isRead ? View.GONE : View.VISIBLE);
                leftArrowViewSearchMatch.setVisibility(View.GONE);

                if (isPatient) {
                    leftArrowViewLight.setColorFilter(ContextCompat.getColor(getContext(), R.color.patient_msg_green));
                    leftArrowViewDark.setColorFilter(ContextCompat.getColor(getContext(), R.color.patient_msg_green_unread));
                } else {
                    leftArrowViewLight.setColorFilter(ContextCompat.getColor(getContext(), R.color.lavender));
                    leftArrowViewDark.setColorFilter(ContextCompat.getColor(getContext(), R.color.msg_lavender_unread));
                }
            }

            rightArrowSpacerView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the plain right arrow and the left spacer and hides the light and dark left
         * arrows. The search-match arrows are not touched here.
         */
        public final void showRightChatArrow() {
            rightArrowSpacerView.setVisibility(View.GONE);
            leftArrowViewLight.setVisibility(View.GONE);
            leftArrowViewDark.setVisibility(View.GONE);

            rightArrowView.setVisibility(View.VISIBLE);
            leftArrowSpacerView.setVisibility(View.VISIBLE);
        }

        public final void setMessage(final PMDMessage message) {
            this.message = message;
        }

        public final PMDMessage getMessage() {
            return message;
        }

        /**
         * Keyed by server message id in the adapter's shared set, so setMessage must have run
         * first.
         */
        public final boolean didLayout() {
            return didLayouts.contains(message.getId());
        }

        public final void setDidLayout() {
            didLayouts.add(message.getId());
        }
    }

    /**
     * Pairs an attachment id with the preview view it is loaded into
     */
    private static final class AttachmentViewHolder implements PMDAttachmentUtils.AttachmentContainer {
        /**
         * This immutable pair is handed to the thumbnail loader inside DataPackageAttachment.
         */
        private final MediaPreviewImageView attachmentDisplayField;
        private final long attachmentId;

        protected AttachmentViewHolder(final long attachmentId, final MediaPreviewImageView attachmentDisplayField) {
            this.attachmentId = attachmentId;
            this.attachmentDisplayField = attachmentDisplayField;
        }

        @Override
        public long getAttachmentId() {
            return attachmentId;
        }

        @Override
        public MediaPreviewImageView getImageView() {
            return attachmentDisplayField;
        }
    }
}
