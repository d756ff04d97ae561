/*
 * Holds one conversation's messages and derives from them what a list row shows: a truncated
 * preview with search highlights, participant labels, patient details and a sort order. Each
 * addMessage call files the message by server or local id and may replace the preview when the
 * message becomes the latest. buildConversationParticipants reads the participants JSON of the
 * newest stored message, so it needs messages added first. The setAboutPatient and setWithPatient
 * methods parse patient metadata on the spot or load it on a background task. The comparator
 * orders conversations by local id, message time, closed-patient state and id.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.R;
import com.fenrolio.android.common.MessageSearchMatchType;
import com.fenrolio.android.common.MessageSearchResult;
import com.fenrolio.android.common.MessageSearchResultItem;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.PatientMetaJson;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.GroupsTableHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Model for a conversation.
 */
public final class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Values for type. The int constructor sets them, so a row can be a real conversation or a
	 * loading placeholder.
	 */
	public static final int TYPE_CONVERSATION = 1;
	public static final int TYPE_LOADING = 2;
	private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "Conversation");
	/**
	 * Maximum number of preview characters kept before "..." is added, in both the plain and the
	 * search-match paths.
	 */
	private static final int PREVIEW_DISPLAY_MAX_LENGTH = 98;

	private final long id; // serverID or local (if negative)

	private String conversationParticipantsDisplayJSON;
	private Spannable conversationParticipantsDisplayInitials;
	private Spannable conversationParticipantsDisplayFullNames;

	/**
	 * Stays "Error" until the first addMessage call rebuilds it, so toString shows that text for a
	 * conversation with no messages.
	 */
	private SpannableStringBuilder previewDisplay =
		new SpannableStringBuilder("Error"); // Default display to be built upon latest message time / etc

	/**
	 * Zero means no message yet; compareTo treats any value of zero or less as having no time and
	 * sorts that conversation first.
	 */
	private long latestMessageTime = 0;
	private long latestMessageId = 0;
	private long latestMessageLocalId = 0;
	private boolean isLatestADraft = false;
	/**
	 * Keyed by server id for sent messages, while mapOfPendingMessages is keyed by local id. Both
	 * are TreeMaps, so values come out in ascending key order.
	 */
	private TreeMap<Long, PMDMessage> mapOfMessages = new TreeMap<>();
	private TreeMap<Long, PMDMessage> mapOfPendingMessages = new TreeMap<>();

	private boolean isMessageFromMe = false;

	public List<Attachment> attachments;

	private ConversationParticipants conversationParticipants = new ConversationParticipants();

	private long aboutPatientId;
	private SpannableString aboutPatientName = new SpannableString("");
	private String aboutPatientDOB;
	private String aboutPatientSex;
	private PatientMetaJson aboutPatientMeta;

	private long withPatientId;
	private String withPatientName = "";
	private String withPatientDOB;
	private String withPatientMrn;
	private String withPatientSex;
	private String withPatientClosedByName;
	private PatientMetaJson withPatientMeta;
	private List<String> withPatientMessagingIds;
	private long groupConversationId;
	private long closedBy;

	public MessageSearchResult searchResult;
	/**
	 * Set only through the int constructor or setType; the long constructor leaves it 0.
	 */
	private int type;

	private boolean canAccessConversation = true;
	private boolean hasAllMessages;

	/**
	 * An int argument such as new Conversation(1) resolves to the int constructor below, so a
	 * server id must be passed as a long to land here.
	 */
	public Conversation(final long id) {
		this.id = id;
	}

	/**
	 * Builds a placeholder row with id -1. Being zero or less, compareTo sorts it as a local
	 * conversation.
	 */
	public Conversation(final int type) {
		this.id = -1;
		this.type = type;
	}

	/**
	 * Bolds the matched text, then cuts the preview to about PREVIEW_DISPLAY_MAX_LENGTH characters
	 * around it. matchedIndex is relative to the body, and startOffset shifts it past any
	 * attachment prefix. The span is set before the deletes, and Spannable edits move or clip it
	 * along with the text.
	 */
	private void decoratePreviewDisplayFromMessageBodyMatch(final int previewDisplatLength, final MessageSearchResultItem searchResultItem, final int startOffset) {
		final int start = searchResultItem.matchedIndex + startOffset;
		final int end = start + searchResultItem.matchedLength;
		previewDisplay.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//Highlight
		if (searchResultItem.matchedIndex == 0) {
			//No truncation at beginning, just maybe at end
			//even if the match was like 121 characters i will still show 98 chars worth of highlight.
			if (previewDisplatLength > PREVIEW_DISPLAY_MAX_LENGTH) {
				// Match at the start, e.g. a 150-character preview keeps characters 0 to 97 and
				// gains "...".
				previewDisplay.delete(PREVIEW_DISPLAY_MAX_LENGTH, previewDisplatLength);
				previewDisplay.append("...");
			}
		} else if (previewDisplatLength > PREVIEW_DISPLAY_MAX_LENGTH) {
			// If the match starts at or after the first length-98 characters, dropping that many
			// from the front still keeps the match. Example: length 150 with a match at 120 needs
			// 52 dropped, and 120 >= 52.
			if (searchResultItem.matchedIndex >= previewDisplatLength - PREVIEW_DISPLAY_MAX_LENGTH) {
				//We need to truncate non-highlighted text before highlight.
				final int numExtraChars = previewDisplatLength - PREVIEW_DISPLAY_MAX_LENGTH;
				// Removes exactly the overflow, so the remaining text is 98 characters before the
				// leading "..." is inserted.
				previewDisplay.delete(0, numExtraChars);
				previewDisplay.insert(0, "...");
			} else {
				// The whole match fits inside the first 98 characters, so only the tail is cut.
				if (searchResultItem.matchedIndex + searchResultItem.matchedLength <= PREVIEW_DISPLAY_MAX_LENGTH) {
					//No truncation at beginning, just maybe at end
					previewDisplay.delete(PREVIEW_DISPLAY_MAX_LENGTH, previewDisplatLength);
					previewDisplay.append("...");
				} else {
					// This keeps 49 characters before the end of the match and up to 49 after it.
					// The result is at most a 98 character window with "..." on both sides.
					final int growFromBeginning = 49;
					// Example: length 200 with a match at 60 of length 50 ends at 110. The tail is
					// cut from min(110+49, 200)=159, then the head is cut up to 110-49=61, leaving
					// 98 characters. The tail goes first, so the head cut's indices still refer to
					// the unshifted text.
					final int growFromEnd = PREVIEW_DISPLAY_MAX_LENGTH - growFromBeginning;

					//Truncate tail
					previewDisplay.delete(Math.min(searchResultItem.matchedIndex + searchResultItem.matchedLength + growFromEnd, previewDisplatLength), previewDisplatLength);
					//Truncate head
					previewDisplay.delete(0, searchResultItem.matchedIndex + searchResultItem.matchedLength - growFromBeginning);

					previewDisplay.insert(0, "...");
					previewDisplay.append("...");
				}
			}
		}
	}

	/**
	 * Replaces the preview entirely with the matched practice name and bolds the match in it. No
	 * length limit is applied on this path.
	 */
	private void decoratePreviewDisplayFromPracticeNameMatch(final MessageSearchResultItem searchResultItem) {
		previewDisplay = new SpannableStringBuilder(searchResultItem.matchedPractice.matchedPracticeName);
		final int start = searchResultItem.matchedIndex;
		final int end = start + searchResultItem.matchedLength;
		previewDisplay.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}


	/**
	 * Files the message and, if it counts as the newest, rebuilds the preview and the from-me
	 * flag. The search result must be set before this call for highlights to appear.
	 */
	public final void addMessage(final PMDMessage message, final Context activity) {
		// Messages without a positive server id are still pending and are keyed by local id. A
		// second message with the same key replaces the first.
		if (message.getId() <= 0) {
			mapOfPendingMessages.put(message.getLocalMessageID(), message);
		} else {
			mapOfMessages.put(message.getId(), message);
		}
		// Overwritten by every added message, not only the latest, so it holds the attachments of
		// whichever message was added last.
		this.attachments = message.getAttachments();
		final long messageTime = message.getCreateTime();
		// A message becomes latest if it is newer, or equally new with a higher server id. It also
		// wins whenever the current latest is a draft, so any message added after a draft replaces
		// the draft's preview.
		if (latestMessageTime < messageTime || (latestMessageTime == messageTime && latestMessageId < message.getId()) || isLatestADraft) {
			isLatestADraft = message.isDraft();
			latestMessageTime = messageTime;
			latestMessageId = message.getId();
			latestMessageLocalId = message.getLocalMessageID();
			// Rebuilt from scratch so text or spans from an earlier latest message do not remain.
			previewDisplay = new SpannableStringBuilder(""); // Begin the build-up of the display for the user...
			final int attachmentCount = message.getAttachments().size();
			int startOffset = 0;
			// The attachment prefix is the count plus the paperclip emoji. Its length becomes
			// startOffset so body match indices point past it.
			if (attachmentCount > 0) {
				final String attachmentDisplay = String.format("(%d%s) ", attachmentCount, PMDUtils.PAPERCLIP_EMOJI);
				previewDisplay.append(attachmentDisplay);
				startOffset = attachmentDisplay.length();
			}

			// getBody is called twice; a null result leaves the body out, and the preview may then
			// be only the attachment prefix or empty.
			final String body = message.getBody(activity, true) == null ? null : message.getBody(activity, true).text;
			if (!TextUtils.isEmpty(body)) { // If for some reason, this message doesn't have a body (but has attachments), skip it.
				previewDisplay.append(body);
			}

			// Measured before any decoration, because the truncation logic compares this original
			// length against PREVIEW_DISPLAY_MAX_LENGTH.
			final int previewDisplayLength = previewDisplay.length();

			boolean didPreviewDisplay = false;

			// A body match takes priority over a practice-name match; only the first match of each
			// type is used.
			if (searchResult != null) {
				final MessageSearchResultItem firstMessageBodyMatch = searchResult.getFirstMatchItem(MessageSearchMatchType.MESSAGE_BODY);
				if (firstMessageBodyMatch != null) {
					decoratePreviewDisplayFromMessageBodyMatch(previewDisplayLength, firstMessageBodyMatch, startOffset);
					didPreviewDisplay = true;
				} else {
					final MessageSearchResultItem practiceNameMatch = searchResult.getFirstMatchItem(MessageSearchMatchType.PRACTICE_NAME);
					if (practiceNameMatch != null) {
						decoratePreviewDisplayFromPracticeNameMatch(practiceNameMatch);
						didPreviewDisplay = true;
					}
				}
			}

			// Without a search highlight the preview is cut to 98 characters plus "...". For
			// example, 120 characters become 101.
			if (!didPreviewDisplay) {
				if (previewDisplayLength > PREVIEW_DISPLAY_MAX_LENGTH) {
					previewDisplay.delete(PREVIEW_DISPLAY_MAX_LENGTH, previewDisplayLength);
					previewDisplay.append("...");
				}
			}

			// Set only when the preview was rebuilt, so it always describes the same message as
			// the preview.
			isMessageFromMe = message.isFromMe();
		}
	}

	/**
	 * Takes the highest-keyed entry from each map, picks the later of the two by create time, and
	 * parses that message's participants JSON. When both times are equal the server message wins.
	 * With no messages, the participant fields keep their prior values.
	 */
	public final void buildConversationParticipants(final Context context) {
		final PMDMessage latestMessage;
		final PMDMessage latestPendingMessage;
		if (!mapOfMessages.isEmpty()) {
			latestMessage = mapOfMessages.lastEntry().getValue();
		} else {
			latestMessage = null;
		}
		if (!mapOfPendingMessages.isEmpty()) {
			latestPendingMessage = mapOfPendingMessages.lastEntry().getValue();
		} else {
			latestPendingMessage = null;
		}

		final PMDMessage overallLatestMessage;
		if (latestPendingMessage == null) {
			overallLatestMessage = latestMessage;
		} else if (latestMessage == null) {
			overallLatestMessage = latestPendingMessage;
		} else {
			if (latestPendingMessage.getCreateTime() > latestMessage.getCreateTime()) {
				overallLatestMessage = latestPendingMessage;
			} else {
				overallLatestMessage = latestMessage;
			}
		}

		// Initials must be assigned before buildFullNames runs, because buildFullNames reads this
		// field.
		if (overallLatestMessage != null) {
			conversationParticipantsDisplayJSON = overallLatestMessage.getConversationParticipantsDisplayJSON();
			conversationParticipants = DatabaseHelper.get().getMessages().parseConversationParticipantsDisplayJSON(conversationParticipantsDisplayJSON);
			conversationParticipantsDisplayInitials = buildInitials(context);
			conversationParticipantsDisplayFullNames = buildFullNames(context);
		}
	}

	public void setHasAllMessages(final boolean value) {
		hasAllMessages = value;
	}

	public boolean hasAllMessages() {
		return hasAllMessages;
	}

	public void setClosedBy(final long userId) {
		closedBy = userId;
	}

	public boolean isClosed() {
		return closedBy > 0;
	}

	/**
	 * Puts both a plain underline span and the custom replacement span on the same range of s.
	 */
	private void applyPatientUnderline(final Context c, final Spannable s, final int start, final int end, final String part, final boolean hasName) {
		final UnderlineSpan underlineSpan = new UnderlineSpan();
		s.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		final PatientNameGreenUnderlineSpan patientNameUnderlineSpan = new PatientNameGreenUnderlineSpan(c);
		s.setSpan(patientNameUnderlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Chooses one of four labels. Nobody gives "(Unknown)". A single person gives their full name.
	 * A single resolvable group with no people gives the group name. Any other mix gives a
	 * comma-separated list of initials and group names. Search matches are bolded and patient
	 * participants are underlined.
	 */
	private Spannable buildInitials(final Context context) {
		final Spannable retval;
		final GroupsTableHelper groupsTableHelper = DatabaseHelper.get().getGroups();
		final int countOfNonGroupParticipants = conversationParticipants.getImmutableParticipantsWithoutMe(context).size();
		final int countOfGroups = conversationParticipants.getGroupIds().size();
		if (countOfNonGroupParticipants + countOfGroups == 0) {
			retval = new SpannableString("(Unknown)");
		} else if (countOfNonGroupParticipants == 1 && countOfGroups == 0) {
			// Full name rather than initials, since only one person needs to fit.
			final ConversationParticipant onlyOtherParticipant = conversationParticipants.getImmutableParticipantsWithoutMe(context).get(0);
			retval = new SpannableString(onlyOtherParticipant.getName());

			// Patient details should be highlighted if matching by messaging id
			if (withPatientMessagingIds != null && withPatientMessagingIds.contains(onlyOtherParticipant.getMessagingId())) {
				// Underlines the whole name when this participant's messaging id is one of the
				// with-patient ids.
				applyPatientUnderline(context, retval, 0, onlyOtherParticipant.getName().length(), onlyOtherParticipant.getName(), true);
			}

			if (searchResult != null) {
				final MessageSearchResultItem matchedParticipantItem = searchResult.getFirstMatchItem(MessageSearchMatchType.PARTICIPANT, onlyOtherParticipant.getName());
				if (matchedParticipantItem != null) {
					final int start = matchedParticipantItem.matchedIndex;
					final int end = start + matchedParticipantItem.matchedLength;
					// The match indices come from the search result, so the bold is applied only
					// when they fall inside the name.
					if (start < retval.length() && end <= retval.length()) {
						retval.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		} else if (countOfNonGroupParticipants == 0 && countOfGroups == 1 && groupsTableHelper.getGroupOrRouter(conversationParticipants.getGroupIds().get(0), context) != null) {
			if (groupsTableHelper.getGroupOrRouter(conversationParticipants.getGroupIds().get(0), context) == null) {
				Spannable toReturn = new SpannableString("");
				for (final ConversationParticipant p : conversationParticipants.getGroupMembers()) {
					toReturn = new SpannableString(TextUtils.concat(toReturn, new SpannableString(p.getInitials() + ", ")));
				}
				final SpannableStringBuilder ssb = new SpannableStringBuilder(toReturn);
				ssb.delete(toReturn.length() - 2, toReturn.length()); //Delete ending ", "
				retval = ssb;
			} else {
				// Group-or-router lookup by the single group id; the group's name becomes the
				// label.
				final Group myGroup = groupsTableHelper.getGroupOrRouter(conversationParticipants.getGroupIds().get(0), context);
				retval = new SpannableString(myGroup.getName());
			}

			if (searchResult != null) {
				// Uses the first GROUP_PARTICIPANT match without filtering by name and applies its
				// indices to the group name.
				final MessageSearchResultItem matchedParticipantItem = searchResult.getFirstMatchItem(MessageSearchMatchType.GROUP_PARTICIPANT);
				if (matchedParticipantItem != null) {
					final int start = matchedParticipantItem.matchedIndex;
					final int end = start + matchedParticipantItem.matchedLength;
					retval.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		} else {
			Spannable toReturn = new SpannableString("");
			for (final ConversationParticipant participant : conversationParticipants.getImmutableParticipantsWithoutMe(context)) {
				// Participants belonging to a group are skipped here, since groups are listed by
				// name in the loop below.
				if (participant.getGroupId() == 0) {
					final SpannableStringBuilder initialsAppend = new SpannableStringBuilder(participant.getInitials());
					if (searchResult != null) {
						final MessageSearchResultItem matchedParticipantItem = searchResult.getFirstMatchItem(MessageSearchMatchType.PARTICIPANT, participant.getName());
						if (matchedParticipantItem != null) {
							final int start = 0;
							final int end = start + initialsAppend.length();
							initialsAppend.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					initialsAppend.append(", ");

					// A name match bolds all of the initials, not a sub-range, because the matched
					// name is not shown in this string.
					final SpannableString singleParticipantSpannable = new SpannableString(initialsAppend);
					// Patient details should be highlighted if matching by messaging id
					if (withPatientMessagingIds != null && withPatientMessagingIds.contains(participant.getMessagingId())) {
						//We probably want to highlight the initials here, as the full name is not in this string.
						applyPatientUnderline(context, singleParticipantSpannable, 0, participant.getInitials().length(), participant.getInitials() + ", ", false);
					}
					toReturn = new SpannableString(TextUtils.concat(toReturn, singleParticipantSpannable));
				}
			}
			// Example: two people and one resolvable group build "initials, initials, group name,
			// " before the trailing separator is trimmed below.
			for (final Long groupId : conversationParticipants.getGroupIds()) {
				final Group myGroup = groupsTableHelper.getGroupOrRouter(groupId, context);
				SpannableString groupSpannable;
				if (myGroup == null) {
					// When a group cannot be resolved, the initials of every member returned by
					// getGroupMembers are appended instead of a name.
					for (final ConversationParticipant p : conversationParticipants.getGroupMembers()) {
						groupSpannable = new SpannableString(p.getInitials() + ", ");
						toReturn = new SpannableString(TextUtils.concat(toReturn, groupSpannable));
					}
				} else {
					final SpannableStringBuilder groupNameBuilder = new SpannableStringBuilder(myGroup.getName());
					if (searchResult != null) {
						final MessageSearchResultItem matchedParticipantItem = searchResult.getFirstMatchItem(MessageSearchMatchType.GROUP_PARTICIPANT, myGroup.getName());
						if (matchedParticipantItem != null) {
							final int start = matchedParticipantItem.matchedIndex;
							final int end = start + matchedParticipantItem.matchedLength;
							groupNameBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					groupNameBuilder.append(", ");

					groupSpannable = new SpannableString(groupNameBuilder);
					toReturn = new SpannableString(TextUtils.concat(toReturn, groupSpannable));
				}
			}
			final SpannableStringBuilder ssb = new SpannableStringBuilder(toReturn);
			// Removes the ", " left after the last entry. With nothing appended, toReturn is empty
			// and nothing is removed.
			if (toReturn.length() >= 2) {
				ssb.delete(toReturn.length() - 2, toReturn.length()); //Delete ending ", "
			}
			retval = ssb;
		}
		return retval;
	}

	/**
	 * Returns the initials spannable already stored by buildConversationParticipants, so the
	 * full-names field ends up holding the same object as the initials field.
	 */
	private Spannable buildFullNames(Context context) {
		Spannable buildFrom = conversationParticipantsDisplayInitials;
		if (buildFrom == null || buildFrom.length() <= 0) {
			buildInitials(context);
		}
		return buildFrom;
	}

	/**
	 * True in the same case where buildInitials shows a single full name: one other person and no
	 * groups.
	 */
	public boolean isSingleParticipant(final Context context) {
		return conversationParticipants.getImmutableParticipantsWithoutMe(context).size() == 1 && conversationParticipants.getGroupIds().isEmpty();
	}

	/**
	 * Returns null unless there is exactly one other participant with a non-blank messaging id
	 * that has a contact record.
	 */
	public Contact getOtherSingleContact(final Context context) {
		Contact retval = null;
		final List<ConversationParticipant> participants = conversationParticipants.getImmutableParticipantsWithoutMe(context);
		if (participants.size() == 1) {
			final ConversationParticipant participant = participants.get(0);
			if (participant != null) {
				if (!StringUtils.isBlank(participant.getMessagingId())) {
					retval = DatabaseHelper.get().getContacts().getContact(participant.getMessagingId(), context);
				}
			}
		}
		return retval;
	}

	/**
	 * Group members count too. The loop stops at the first participant found in contacts.
	 */
	public boolean isAnyoneOnMyContactList(final Context context) {
		boolean retval = false;
		idLoop:
		for (final ConversationParticipant participant : conversationParticipants.getImmutableParticipantsWithoutMeIncludingGroupMembers(context)) {
			if (!StringUtils.isBlank(participant.getMessagingId())) {
				if (DatabaseHelper.get().getContacts().getContact(participant.getMessagingId(), context) != null) {
					retval = true;
					break idLoop;
				}
			}
		}
		return retval;
	}

	/**
	 * A negative result sorts this conversation first. The order is: local ids (zero or less)
	 * first, then no message time first, then closed conversations with patient messaging ids
	 * after all others, then newer message time first. Anything left is ordered by higher id
	 * first.
	 */
	public final int compareTo(final Conversation o) {
		// Not an override of Comparable, which the class does not implement; getComparator calls
		// it. Example: two server conversations, neither closed-patient, with times 2000 and 1000
		// give -1, so the newer one comes first.
		final int retval;
		// A null other conversation sorts after this one.
		if (o == null) {
			retval = -1;
		} else if (id <= 0 && o.getId() > 0) {
			retval = -1; // If the known ID is a local draft, put it at the top.
		} else if (id > 0 && o.getId() <= 0) {
			retval = 1; // If the known ID is a local draft, put it at the top.
		} else if (latestMessageTime <= 0 && o.getLatestMessageTime() > 0) {
			retval = -1; // If the latest message is a local draft, put it at the top.
		} else if (latestMessageTime > 0 && o.getLatestMessageTime() <= 0) {
			retval = 1; // If the latest message is a local draft, put it at the top.
		} else if (!isClosedPatientConversation() && o.isClosedPatientConversation()) {
			retval = -1; //Conversations that didn't close are before those that did.
		} else if (isClosedPatientConversation() && !o.isClosedPatientConversation()) {
			retval = 1; //Conversations that didn't close are before those that did.
		} else if (latestMessageTime > o.getLatestMessageTime() && o.getLatestMessageTime() > 0) {
			retval = -1;
		} else if (latestMessageTime < o.getLatestMessageTime() && latestMessageTime > 0) {
			retval = 1;
		} else {
			// Reached on equal times or when both lack a time. Example: ids 10 vs 5 give
			// Long.compare(5, 10) = -1, so the higher id comes first.
			retval = Long.compare(o.getId(), getId());
		}
		return retval;
	}

	/**
	 * Needs both a closer and a non-empty messaging id list. That list is filled only on the JSON
	 * path of setWithPatient.
	 */
	private boolean isClosedPatientConversation() {
		return isClosed() && !PMDUtils.isEmptyList(withPatientMessagingIds);
	}

	public void setCanAccessGroupConversation(final boolean canAccess) {
		this.canAccessConversation = canAccess;
	}

	public boolean canAccessConversation() {
		return this.canAccessConversation;
	}

	public final long getId() {
		return id;
	}

	public final String getGroupConvoOrRegularConvoIdString() {
		return PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(id, groupConversationId);
	}

	public void setGroupConversationId(final long id) {
		groupConversationId = id;
	}

	public final String getConversationParticipantsDisplayJSON() {
		return conversationParticipantsDisplayJSON;
	}

	public final Spannable getConversationParticipantsDisplayInitials() {
		return conversationParticipantsDisplayInitials;
	}

	public final Spannable getConversationParticipantsDisplayFullNames() {
		return conversationParticipantsDisplayFullNames;
	}

	public final SpannableStringBuilder getPreviewDisplay() {
		return previewDisplay;
	}

	public final long getLatestMessageTime() {
		return latestMessageTime;
	}

	public final ArrayList<PMDMessage> getMessages() {
		return getMessages(false);
	}

	/**
	 * Server messages come first in ascending id order, then pending ones in ascending local id.
	 * Without keepDrafts the scan starts at the end and removes only the first draft it meets, so
	 * at most one draft is dropped.
	 */
	public final ArrayList<PMDMessage> getMessages(final boolean keepDrafts) {
		final ArrayList<PMDMessage> retval = new ArrayList<>(mapOfMessages.values());
		retval.addAll(mapOfPendingMessages.values());
		if (!keepDrafts) {
			for (int i = retval.size() - 1; i >= 0; i--) {
				final PMDMessage msg = retval.get(i);
				if (msg.isDraft()) {
					retval.remove(i);
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Counts unread messages from others over getMessages(), so a draft removed there is not
	 * counted.
	 */
	public final int getUnreadCount() {
		int count = 0;
		for (final PMDMessage message : getMessages()) {
			if (!message.isRead() && !message.isFromMe()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A message without a server id that is not a draft is one still being sent.
	 */
	public final int getAttemptingToSendCount() {
		int count = 0;
		for (final PMDMessage message : getMessages()) {
			if (message.getId() <= 0 && !message.isDraft()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Uses getMessages(true), because the default list may have its draft removed.
	 */
	public boolean containsDraft() {
		boolean retval = false;
		msgLoop:
		for (final PMDMessage message : getMessages(true)) {
			if (message.isDraft()) {
				retval = true;
				break msgLoop;
			}
		}
		return retval;
	}

	/**
	 * Sums attachments in UPLOAD_ERROR status across every message in the default list.
	 */
	public final int getNumberOfFailedAttachmentsUpload() {
		int count = 0;
		for (final PMDMessage message : getMessages()) {
			for (final Attachment a : message.getAttachments()) {
				if (a.getStatus() == AttachmentStatus.UPLOAD_ERROR) {
					count++;
				}
			}
		}
		return count;
	}

	public final String toString() {
		return getPreviewDisplay().toString();
	}

	public final boolean isMessageFromMe() {
		return isMessageFromMe;
	}

	public ConversationParticipants getConversationParticipants() {
		return conversationParticipants;
	}

	/**
	 * Scans getParticipants() rather than the without-me list and stops at the first pending
	 * participant.
	 */
	public boolean hasPendingParticipants() {
		boolean retval = false;
		for(final ConversationParticipant p : conversationParticipants.getParticipants()) {
			if(p.isPending()) {
				retval = true;
				break;
			}
		}
		return retval;
	}

	/**
	 * DataOutputStream writes each int as four big-endian bytes, so the record is eight bytes: the
	 * CONVERSATION_DELETED code, then the id cast to int.
	 */
	public final static byte[] serializeDeleteForSync(long serverID) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dOS = new DataOutputStream(baos);

		dOS.writeInt(LocalChange.CONVERSATION_DELETED); // delete mode
		dOS.writeInt((int) serverID);

		return baos.toByteArray();
	}

	/**
	 * Adds bold to the current aboutPatientName object. It must run after the name is replaced, or
	 * the span is lost with the old object.
	 */
	private void highlightAboutPatientIfSearchMatch() {
		if (searchResult != null) {
			final MessageSearchResultItem aboutPatientItem = searchResult.getFirstMatchItem(MessageSearchMatchType.ABOUT_PATIENT);
			if (aboutPatientItem != null) {
				final int start = aboutPatientItem.matchedIndex;
				final int end = start + aboutPatientItem.matchedLength;
				aboutPatientName.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Given metadata JSON, the fields are filled before return. Without it, the patient is loaded
	 * from the database on a background task. The fields then update later on the main thread in
	 * onPostExecute, so reads made right after this call still see the old values.
	 */
	public final void setAboutPatient(final long patientId, final PMDMessage message, final Context c) {
		final String json = message.getPatientMetaString(c);
		this.aboutPatientId = patientId;
		if (json == null) {
			new AsyncTask<Void, Void, Patient>() {
				@Override
				protected Patient doInBackground(final Void... params) {
					return DatabaseHelper.get().getPatients().getPatient(patientId, c, false);
				}

				@Override
				protected void onPostExecute(final Patient result) {
					if (result != null) {
						// Builds metadata from the database record, with an empty string for a
						// missing DOB, blank extra fields, and sex reduced to "M" or "F" from
						// isMale.
						aboutPatientMeta = new PatientMetaJson(result.getName(c), result.getDob() == null ? "" : result.getDob().toString(), "", result.isMale() ?
							"M" :
							"F", "", null);
						if (aboutPatientMeta != null) {
							aboutPatientName = new SpannableString(aboutPatientMeta.getName());
							highlightAboutPatientIfSearchMatch();
							aboutPatientDOB = aboutPatientMeta.getDob();
							aboutPatientSex = aboutPatientMeta.getSex();
						}
					}
				}
			}.execute();
		} else {
			this.aboutPatientMeta = PMDUtils.getJSONParser().fromJson(json, PatientMetaJson.class);
			if (aboutPatientMeta != null) {
				aboutPatientName = new SpannableString(aboutPatientMeta.getName());
				highlightAboutPatientIfSearchMatch();
				aboutPatientDOB = aboutPatientMeta.getDob();
				aboutPatientSex = aboutPatientMeta.getSex();
			}
		}
	}

	/**
	 * Uses the same synchronous or background split as setAboutPatient. The two paths differ in
	 * what they store for the closer name and the messaging ids.
	 */
	public final void setWithPatient(final long patientId, final PMDMessage message, final Context c) {
		final String json = message.getWithPatientMetaString(c);
		this.withPatientId = patientId;
		if (json == null) {
			new AsyncTask<Void, Void, Patient>() {
				@Override
				protected Patient doInBackground(final Void... params) {
					return DatabaseHelper.get().getPatients().getPatient(patientId, c, false);
				}

				@Override
				protected void onPostExecute(final Patient result) {
					if (result != null) {
						// On the database path the closer name is "Unknown" and messaging ids stay
						// null. Patient underlines in buildInitials and closed-patient sorting
						// therefore do not apply.
						withPatientName = result.getName(c);
						withPatientDOB = result.getDob() == null ? "" : result.getDob().toString();
						withPatientMrn = result.getMrn() == null ? "" : result.getMrn();
						withPatientSex = result.isMale() ? "M" : "F";
						withPatientClosedByName = "Unknown";
						withPatientMessagingIds = null;
					}
				}
			}.execute();
		} else {
			this.withPatientMeta = PMDUtils.getJSONParser().fromJson(json, PatientMetaJson.class);
			if (withPatientMeta != null) {
				// These values come straight from the parsed JSON, and any of them may be null if
				// the JSON lacks them.
				withPatientName = withPatientMeta.getName();
				withPatientDOB = withPatientMeta.getDob();
				withPatientMrn = withPatientMeta.getMrn();
				withPatientSex = withPatientMeta.getSex();
				withPatientClosedByName = withPatientMeta.getClosedByName();
				withPatientMessagingIds = withPatientMeta.getMessagingIds();
			}
		}
	}

	public long getAboutPatient() {
		return aboutPatientId;
	}

	public SpannableString getAboutPatientName() {
		return aboutPatientName;
	}

	public String getAboutPatientDOB() {
		return aboutPatientDOB;
	}

	public String getAboutPatientSex() {
		return aboutPatientSex;
	}

	public long getWithPatientId() {
		return withPatientId;
	}

	public boolean isMessageWithPatient() {
		// Zero means no patient; any other value, including a negative one, counts as a patient.
		return withPatientId != 0;
	}

	public boolean isMessageWithPatientThatHasServerID() {
		return Patient.patientHasServerID(withPatientId);
	}

	public String getWithPatientName() {
		return withPatientName;
	}

	public String getWithPatientDOB() {
		return withPatientDOB;
	}

	public String getWithPatientMrn() {
		return withPatientMrn;
	}

	public String getWithPatientSex() {
		return withPatientSex;
	}

	public String getWithPatientClosedByName() {
		return withPatientClosedByName;
	}

	public List<String> getWithPatientMessagingIds() {
		return withPatientMessagingIds;
	}

	public long getGroupConversationId() {
		return groupConversationId;
	}

	public long getLatestMessageId() {
		return latestMessageId;
	}

	public long getLatestMessageLocalId() { return latestMessageLocalId; }

	public int getType() {
		return type;
	}

	public void setType(final int newType) {
		type = newType;
	}

	/**
	 * Draws the spanned text itself, with a 4-pixel bar in the patient colour along the bottom of
	 * the line and the text in black on top. As an inner class, each instance holds a reference to
	 * its Conversation.
	 */
	public class PatientNameGreenUnderlineSpan extends ReplacementSpan {
		private int backgroundColor = 0;
		private int textColor = 0;

		public PatientNameGreenUnderlineSpan(final Context c) {
			super();
			this.backgroundColor = ContextCompat.getColor(c, R.color.patient_msg_green_unread);
			this.textColor = ContextCompat.getColor(c, R.color.black);
		}

		@Override
		public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final
		Paint paint) {
			// The bar spans the measured text width and sits in the 4 pixels above bottom, the
			// lowest row of the line.
			final RectF rect = new RectF(x, bottom - 4, x + measureText(paint, text, start, end), bottom);
			// The shared Paint's colour is changed here and not restored, so later drawing with
			// the same Paint sees the text colour.
			paint.setColor(backgroundColor);
			canvas.drawRect(rect, paint);
			paint.setColor(textColor);
			canvas.drawText(text, start, end, x, y, paint);
		}

		@Override
		public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
			// Reports the text width so layout reserves the same space as unstyled text. fm is
			// left untouched, so line height does not change.
			return Math.round(paint.measureText(text, start, end));
		}

		private float measureText(final Paint paint, final CharSequence text, final int start, final int end) {
			return paint.measureText(text, start, end);
		}
	}

	/**
	 * False when either the id or the patient's messaging id list is null.
	 */
	public boolean isMessagingIdOfPatient(final String messagingId) {
		boolean retval = false;
		if (withPatientMessagingIds != null && messagingId != null) {
			retval = withPatientMessagingIds.contains(messagingId);
		}
		return retval;
	}

	/**
	 * Wraps compareTo with null handling. Two nulls are equal, and a single null sorts after any
	 * conversation.
	 */
	public static Comparator<Conversation> getComparator() {
		return new Comparator<Conversation>() {
			public final int compare(final Conversation conversation1, final Conversation conversation2) {
				final int retval;
				if (conversation1 == null && conversation2 == null) {
					retval = 0;
				} else if (conversation2 == null) {
					retval = -1;
				} else if (conversation1 == null) {
					retval = 1;
				} else {
					retval = conversation1.compareTo(conversation2);
				}
				return retval;
			}
		};
	}

}
