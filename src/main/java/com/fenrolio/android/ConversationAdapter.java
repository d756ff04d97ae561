package com.fenrolio.android;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.common.MessageSearchMatchType;
import com.fenrolio.android.common.MessageSearchResultItem;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Conversation;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Rows whose conversation type is 1 are conversations; every other type renders as a loading row.
 * The adapter keeps the list it was given, not a copy, and mutates it in place.
 */
public final class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Conversation> list;
    private boolean showWithPatientHeaders = true;

    private static final int MAX_ATTACHMENT_SEARCH_RESULTS_TO_DISPLAY = 5;

    public ConversationAdapter(List<Conversation> list) {
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so anything but 1 gets the loading layout.
        if (viewType == Conversation.TYPE_CONVERSATION) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
            return new ConversationViewHolder(parent.getContext(), inflatedView);
        } else { // Loading
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_loading_list_item, parent, false);
            return new LoadHolder(inflatedView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows have nothing to bind.
        if (getItemViewType(position) == Conversation.TYPE_CONVERSATION) {
            Conversation conversation = list.get(position);
            ((ConversationViewHolder) holder).bind(conversation, position);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every conversation type other than 1 maps to view type 2.
        return list.get(position).getType() == Conversation.TYPE_CONVERSATION ? Conversation.TYPE_CONVERSATION : Conversation.TYPE_LOADING;
    }

    /**
     * Appends a type 2 placeholder at the end and notifies that index. The placeholder is returned
     * so the caller can remove it later.
     */
    protected Conversation setLoading() {
        Conversation conversation = new Conversation(Conversation.TYPE_LOADING);
        list.add(conversation);
        notifyItemInserted(list.size() - 1);

        return conversation;
    }

    public boolean isDisplayingLoading() {
        // The list must not be empty. Only the last row is checked because setLoading always
        // appends at the end.
        return getItemViewType(list.size() - 1) == Conversation.TYPE_LOADING;
    }

    public int getLoadingIndex() {
        // -1 means no loading row is present.
        return isDisplayingLoading() ? list.size() - 1 : -1;
    }

    /**
     * Refills the same list instance that getList callers hold. No RecyclerView notification is
     * sent here, so the caller must send one.
     */
    public final void underlyingDataChanged(List<Conversation> conversations) {
        list.clear();
        for (Conversation c : conversations) {
            list.add(c);
        }
    }

    public List<Conversation> getList() {
        // Returns the live backing list; changes to it change what the adapter shows.
        return list;
    }

    /**
     * Read in bind, so it takes effect on the next bind of each row.
     */
    public void setShowWithPatientHeaders(boolean showWithPatientHeaders) {
        this.showWithPatientHeaders = showWithPatientHeaders;
    }

    public class LoadHolder extends RecyclerView.ViewHolder {
        public LoadHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds a row's views plus the bound conversation and its ids, which
     * ConversationListGestureListener reads on taps.
     */
    public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final TextView patientConversationType;
        protected final TextView participantsDisplayView;
        protected final TextView previewDisplayView;
        protected final TextView unreadCountView;
        protected final TextView isDraftView;
        protected final TextView dateStampView;
        protected final TextView attachmentStatusView;
        protected final TextView aboutPatientView;
        protected final ViewGroup attachmentNamesSearchResultContainer;
        protected final TextView deleteTextView;
        protected final View swipableView;
        protected final TextView howMatched;
        final static int SWIPE_DURATION = 50;
        final static float SWIPE_PERCENTAGE = 0.30f;
        private long id;
        private String convoStringId;
        private boolean hasAttemptingToSend;
        private Context context;
        private LinearLayout conversationLayout;
        private Conversation conversation;

        public ConversationViewHolder(Context context, View itemView) {
            super(itemView);
            patientConversationType = itemView.findViewById(R.id.patient_conversation_type);
            participantsDisplayView = itemView.findViewById(R.id.conversation_participants_display);
            previewDisplayView = itemView.findViewById(R.id.conversation_preview_text);
            unreadCountView = itemView.findViewById(R.id.conversation_unread_count);
            isDraftView = itemView.findViewById(R.id.conversation_is_draft);
            dateStampView = itemView.findViewById(R.id.conversation_latest_datestamp);
            attachmentStatusView = itemView.findViewById(R.id.conversation_attachment_status);
            aboutPatientView = itemView.findViewById(R.id.conversation_about_patient);
            attachmentNamesSearchResultContainer = itemView.findViewById(R.id.conversation_attachment_filenames_container);
            deleteTextView = itemView.findViewById(R.id.conversation_delete_archive);
            swipableView = itemView.findViewById(R.id.conversation_swipable);
            howMatched = itemView.findViewById(R.id.conversation_how_matched);
            // The found view is assigned as a LinearLayout, and isTapOnDelete casts its params to
            // RelativeLayout.LayoutParams. The layout must match both.
            setConversationLayout(itemView.findViewById(R.id.conversation_layout));
            this.context = context;
            itemView.setOnClickListener(this);
        }

        public View getSwipableView() {
            return swipableView;
        }

        public CharSequence getDeletedText() {
            return deleteTextView.getText();
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                Conversation conversation = list.get(position);
            }
        }

        public void setConversationLayout(LinearLayout conversationLayout) {
            this.conversationLayout = conversationLayout;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public void setHasAttemptingToSend(boolean hasAttemptingToSend) {
            this.hasAttemptingToSend = hasAttemptingToSend;
            // The same flag is also stored as a tag on unreadCountView, so code holding only that
            // view can read it.
            unreadCountView.setTag(R.id.attempting_to_send_key, hasAttemptingToSend);
        }

        /**
         * True when the value lies in conversationLayout's right margin. For example, width 1000
         * and rightMargin 200 make any value above 800 count.
         */
        public boolean isTapOnDelete(int xStartPercentage) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) conversationLayout.getLayoutParams();
            return xStartPercentage > conversationLayout.getWidth() - params.rightMargin;
        }

        public boolean isHasAttemptingToSend() {
            return hasAttemptingToSend;
        }

        public void setConvoStringId(String convoStringId) {
            this.convoStringId = convoStringId;
        }

        public String getConvoStringId() {
            return this.convoStringId;
        }

        public void setConvo(Conversation convo) {
            this.conversation = convo;
        }

        public Conversation getConvo() {
            return this.conversation;
        }

        /**
         * Holders are recycled, so every view that varies per row is set in both branches or reset
         * first.
         */
        public void bind(Conversation conversation, final int position) {
            setId(conversation.getId());
            setConvoStringId(conversation.getGroupConvoOrRegularConvoIdString());
            setConvo(conversation);

            // Grey unless this is the first row and the conversation is still open.
            int patientConversationTypeBackgroundColor =  ContextCompat.getColor(context, R.color.Pmd_Main_LightGrey);
            // The first row gets the open or ended header depending on its own state. A later row
            // gets the ended header only where an open conversation is followed by a closed one.
            // All other rows hide the header.
            if (conversation.isMessageWithPatient() && showWithPatientHeaders) {
                String displayText = "";
                if (position == 0) {
                    if (!conversation.isClosed()) {
                        displayText = context.getString(R.string.patient_conversations);
                        patientConversationTypeBackgroundColor = ContextCompat.getColor(context, R.color.patient_msg_green);
                    } else {
                        displayText = context.getString(R.string.ended_conversations);
                    }
                } else if (position > 0) {
                    Conversation prevConvo = list.get(position - 1);
                    if (null != prevConvo && !prevConvo.isClosed() && conversation.isClosed()) {
                        displayText = "Ended Conversations";
                    } else {
                        displayText = "";
                    }
                } else {
                    displayText = "";
                }
                patientConversationType.setText(displayText);
                patientConversationType.setBackgroundColor(patientConversationTypeBackgroundColor);
                if (!StringUtils.isBlank(displayText)) {
                    patientConversationType.setVisibility(View.VISIBLE);
                } else {
                    patientConversationType.setVisibility(View.GONE);
                }
            }

            // Cleared on each bind so a recycled row does not keep the previous row's attachment
            // matches.
            attachmentNamesSearchResultContainer.setVisibility(View.GONE);
            attachmentNamesSearchResultContainer.removeAllViews();
            boolean practiceNameMatched = false;

            if (conversation.searchResult != null) {
                // Check if the practice name matches
                MessageSearchResultItem practiceNameMatchResult = conversation.searchResult.getFirstMatchItem(MessageSearchMatchType.PRACTICE_NAME);
                // A practice-name match replaces the participants text; the flag stops the default
                // text below from overwriting it.
                if (practiceNameMatchResult != null) {
                    SpannableString boldedText = new SpannableString(practiceNameMatchResult.matchedPractice.participantName);
                    participantsDisplayView.setText(boldedText);
                    practiceNameMatched = true;
                }
                // Check if the filename(s) matched.
                final List<MessageSearchResultItem> attachmentNameMatchResultList = conversation.searchResult.getMatchItems(MessageSearchMatchType.ATTACHMENT);
                if (attachmentNameMatchResultList != null) {
                    attachmentNamesSearchResultContainer.setVisibility(View.VISIBLE);
                    final int matchCount = attachmentNameMatchResultList.size();
                    // At most 5 match rows are added. For example, 8 matches show 5 rows plus "+ 3
                    // more matching attachments".
                    int maxMatchesToDisplay = matchCount < MAX_ATTACHMENT_SEARCH_RESULTS_TO_DISPLAY ? matchCount : MAX_ATTACHMENT_SEARCH_RESULTS_TO_DISPLAY;

                    for (int i = 0; i < maxMatchesToDisplay; i++) {
                        addAttachmentFilenameMatchResultToContainer(attachmentNameMatchResultList.get(i), this);
                    }

                    if (matchCount > maxMatchesToDisplay) {
                        addAdditionalAttachmentMatchesLabelToContainer(matchCount - maxMatchesToDisplay, this);
                    }
                }
            }

            if (!practiceNameMatched) {
                participantsDisplayView.setText(conversation.getConversationParticipantsDisplayFullNames(), TextView.BufferType.SPANNABLE);
            }
            // Closed conversations are dimmed to 60% with a grey background; the else branch
            // restores both for recycled rows.
            if (conversation.isClosed()) {
                participantsDisplayView.setAlpha(0.6f);
                swipableView.setBackgroundResource(R.drawable.bottom_border_grey_background);
            } else {
                participantsDisplayView.setAlpha(1);
                swipableView.setBackgroundResource(R.drawable.bottom_border_white_background);
            }

            previewDisplayView.setText(conversation.getPreviewDisplay());

            // check for failed attachments for preview message
            final int failedAttachmentCount = conversation.getNumberOfFailedAttachmentsUpload();
            // Failed uploads replace the preview with a count and a red "!". For example, 2 gives
            // "2 attachments failed to send".
            if(failedAttachmentCount > 0) {
                attachmentStatusView.setText("!");
                attachmentStatusView.setTextColor(Color.RED);
                attachmentStatusView.setVisibility(View.VISIBLE);
                previewDisplayView.setText(failedAttachmentCount + " attachment" + (failedAttachmentCount > 1 ? "s" : "") + " failed to send");
            } else {
                previewDisplayView.setText(conversation.getPreviewDisplay());
                attachmentStatusView.setVisibility(View.GONE);
            }

            isDraftView.setVisibility(conversation.containsDraft() ? View.VISIBLE : View.GONE);

            // Pending sends take the place of the unread count
            if (conversation.getAttemptingToSendCount() > 0) {
                // The flag and its tag are set in both branches so a recycled row does not keep a
                // stale value. For example, 3 pending sends give "ATTEMPTING TO SEND 3 MESSAGES".
                setHasAttemptingToSend(true);
                unreadCountView.setVisibility(View.VISIBLE);
                unreadCountView.setText("ATTEMPTING TO SEND " + conversation.getAttemptingToSendCount() + " MESSAGE" + (conversation.getAttemptingToSendCount() > 1 ? "S" : ""));

            } else {
                setHasAttemptingToSend(false);

                if (conversation.getUnreadCount() > 0) {
                    unreadCountView.setVisibility(View.VISIBLE);
                    unreadCountView.setText(conversation.getUnreadCount() + " UNREAD");
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
            }

            // Hidden first, then shown only when getAboutPatient() is above 0. Rows about a
            // patient or with a patient get the archive label; all others get the delete label.
            aboutPatientView.setVisibility(View.GONE);
            if (conversation.getAboutPatient() > 0) {
                SpannableStringBuilder aboutPatientDisplay = new SpannableStringBuilder("Re: ");
                aboutPatientDisplay.append(conversation.getAboutPatientName());

                aboutPatientView.setText(aboutPatientDisplay);
                aboutPatientView.setVisibility(View.VISIBLE);
                deleteTextView.setText(R.string.swipe_archive_text);
            } else if (conversation.isMessageWithPatient()) {
                deleteTextView.setText(R.string.swipe_archive_text);
            } else {
                deleteTextView.setText(R.string.swipe_delete_text);
            }

            LocalDateTime localDateTime = new LocalDateTime(conversation.getLatestMessageTime());
            // Midnight at the start of tomorrow, local time. days counts whole days from the
            // message to that point.
            LocalDateTime tomorrow = new LocalDateTime(System.currentTimeMillis())
                    .plusDays(1)
                    .withMillisOfDay(0);
            Days daysBetween = Days.daysBetween(localDateTime, tomorrow);
            int days = daysBetween.getDays();

            // 0 days means today and shows the time, for example "9:05AM". 1 to 6 days shows the
            // weekday, for example "Tue". Older dates show "MMM dd" in the current year, or
            // "MM/dd/yy" for an earlier year. Example: at Wednesday 15:00, a Tuesday 22:00 message
            // is 26 hours before Thursday midnight, so 1 day, "Tue".
            DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern(
                    days == 0 ? "h:mma" :
                    days < 7 ? "EEE" :
                            LocalDateTime.now().getYear() - localDateTime.getYear() > 0 ? "MM/dd/yy" : "MMM dd");

            String dateStamp = PMDUtils.convertDateString(localDateTime, dateTimeFormat);

            dateStampView.setText(dateStamp);
        }

        /**
         * Bolds matchedIndex up to matchedIndex + matchedLength. Both ends must lie within
         * matchedText or setSpan throws IndexOutOfBoundsException.
         */
        private void addAttachmentFilenameMatchResultToContainer(MessageSearchResultItem messageSearchResultItem, ConversationViewHolder cvh) {
            SpannableString boldedText = new SpannableString(messageSearchResultItem.matchedText);
            int matchStartIndex = messageSearchResultItem.matchedIndex;
            int matchEndIndex = matchStartIndex + messageSearchResultItem.matchedLength;
            boldedText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matchStartIndex, matchEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView matchResultTextView = new TextView(context);
            matchResultTextView.setText(boldedText);
            matchResultTextView.setTextColor(ContextCompat.getColor(context, R.color.Pmd_GreyTone_S80));
            matchResultTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cvh.attachmentNamesSearchResultContainer.addView(matchResultTextView);
        }

        private void addAdditionalAttachmentMatchesLabelToContainer(int numberOfAdditionalMatches, ConversationViewHolder cvh) {
            TextView matchResultTextView = new TextView(context);
            // "+ 1 more matching attachment" for one, "+ 3 more matching attachments" for three.
            String labelText = String.format("+ %d more matching attachment%s", numberOfAdditionalMatches, numberOfAdditionalMatches > 1 ? "s" : "");
            matchResultTextView.setText(labelText);
            matchResultTextView.setTextColor(ContextCompat.getColor(context, R.color.Pmd_GreyTone_S80));
            matchResultTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cvh.attachmentNamesSearchResultContainer.addView(matchResultTextView);
        }
    }
}
