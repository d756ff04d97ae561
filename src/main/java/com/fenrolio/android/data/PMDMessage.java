/*
 * Models one message and moves it between three forms: the server's binary sync stream
 * (createFromData), a database row (prepareInsertQuery and createFromCursor, which share one
 * column order), and an outgoing sync payload (serializeForSync). The body and the two patient
 * metadata blobs stay encrypted in memory. They are decrypted lazily into cached values, each
 * under a lock on its own ciphertext array. insertOrUpdateRecords writes a message parsed from the
 * server through a BulkInserter, matches its attachments against stored ones and returns those
 * still to download. The static searchMessage routine matches a search pattern, and optionally
 * each search token, against body, attachments, participants, practice names, the about-patient
 * name and group names.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.fenrolio.android.common.MessageSearchMatchType;
import com.fenrolio.android.common.MessageSearchResult;
import com.fenrolio.android.common.MessageSearchResultItem;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.AttachmentDown;
import com.fenrolio.android.data.json.AttachmentId;
import com.fenrolio.android.data.json.AttachmentIds;
import com.fenrolio.android.data.json.AttachmentsDown;
import com.fenrolio.android.data.json.ComposeMessageParticipantsJson;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.Encryption;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.datacaches.ConversationCache;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.ContactMeta;
import com.fenrolio.android.util.TaggedLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * compareTo orders messages for lists: sent messages before unsent ones, then by creation time and
 * id. Participant lists are held twice, as separate fields and inside participantsJson. The
 * add*ToMessage methods update both, so the row written by prepareInsertQuery (from
 * participantsJson) and the payload from serializeForSync (from the fields) agree.
 */
@SuppressWarnings("serial")
public final class PMDMessage extends DatabaseInsertable implements Serializable, Comparable {

    /**
     * Limit handed to PMDUtils.toString when getBody is asked for a display-limited body: 25 *
     * 2048 = 51200. A longer decrypted body is cut and marked truncated.
     */
    public static final int NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY = 25 * 2048;
    private static final long serialVersionUID = 1L;

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PMDMessage");

    // Shared lock used when the encrypted byte array to synchronize on is null
    private static final Object genericEncryptionMutex = new Object();

    /**
     * Immutable result of getBody: the decrypted text, possibly null, and whether it was shortened
     * for display, in which case the text ends with an ellipsis.
     */
    public static final class Body implements Serializable {
        public final boolean isTruncated;
        public final String text;

        public Body(String text, boolean isTruncated) {
            this.text = text;
            this.isTruncated = isTruncated;
        }
    }

    /**
     * Cache filled by getBody; stays null until the first successful decryption.
     */
    private Body bodyNote = null;
    /**
     * These four lists start empty and are replaced either from the parsed participants JSON in
     * the private constructor or by the add*ToMessage methods, which keep a copy here.
     */
    private List<Long> profileIds = new ArrayList<Long>();
    private List<InvitedContact> invitedContacts = new ArrayList<InvitedContact>();
    private List<PatientContact> patientContacts = new ArrayList<PatientContact>();
    private List<Long> groupIds = new ArrayList<Long>();

    /**
     * Bound as JSON into the participants column. The private constructor always sets it, but the
     * dateHeader constructor leaves it null.
     */
    private ComposeMessageParticipantsJson participantsJson;

    private final long id;
    private final String fromJSON;
    /**
     * Body ciphertext, also used as the lock object by getBody and getBodyRaw. Reassigning it
     * would let two threads hold different locks for the same message.
     */
    private final byte[] bodyEncrypted;
    private final long createTime;
    /**
     * Only markAsRead changes this after construction, and only in memory until the next insert
     * binds it.
     */
    private boolean isRead;
    private final long conversationId;
    private final boolean isFromMe;
    private boolean isDraft;
    private final String conversationParticipantsDisplayJSON;
    private long localMessageId; // if this is an incoming server message, then we have the ID of the record inserted by bulk inserter

    /**
     * Set by the dateHeader constructor; every other constructor leaves it null unless it is
     * assigned from outside.
     */
    public String dateHeader;

    /**
     * Sender fields parsed from fromJSON in the private constructor. They stay empty strings when
     * fromJSON is blank and take placeholder values when parsing fails.
     */
    public String fromName = "";
    public String fromUniqueId = "";
    public String fromMessagingId = "";
    public String fromInitials = "";

    /**
     * Patient id the message is about. setAboutPatient stores 0 for null, and createFromData reads
     * patientMeta bytes only when this is positive.
     */
    private long aboutPatient;
    /**
     * Encrypted patient metadata. getPatientMetaString decrypts it into patientMetaString while
     * holding a lock on this array.
     */
    private final byte[] patientMeta;
    private String patientMetaString;

    // WITH PATIENT
    private final long withPatient;
    /**
     * Encrypted with-patient metadata, decrypted and cached by getWithPatientMetaString under a
     * lock on this array.
     */
    private final byte[] withPatientMeta;
    private String withPatientMetaString;
    /**
     * createFromData reads this before withPatient, and a positive value alone is enough for the
     * stream to carry withPatientMeta bytes.
     */
    private final long closedBy;
    // END WITH PATIENT

    private final long groupConversationId;
    /**
     * Optional. It is bound as its JSON or an empty string, and createFromCursor restores it
     * through MessageMetadata.fromJson.
     */
    private final MessageMetadata metadata;

    public PMDMessageDisplayInfo displayInfo = new PMDMessageDisplayInfo();

    /**
     * Attachments known locally. Their local ids form the attachment-ids column, while
     * serializeForSync sends only those with a positive server id.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Server-side attachment descriptions, set in the shown code only by createFromData.
     * insertOrUpdateRecords turns them into Attachment entries or pending downloads; for messages
     * built any other way the list stays empty.
     */
    private AttachmentsDown attachmentsDown = new AttachmentsDown();

    /**
     * Builds a placeholder that carries only a date header. Ids, times, patient ids and group ids
     * are -1, and every encrypted blob, JSON string, participantsJson and metadata is null.
     */
    public PMDMessage(String dateHeader) {
        this.dateHeader = dateHeader;
        this.id = -1;
        this.fromJSON = null;
        this.bodyEncrypted = null;
        this.createTime = -1;
        this.isFromMe = false;
        this.isDraft = false;
        this.conversationId = -1;
        this.conversationParticipantsDisplayJSON = null;
        this.patientMeta = null;
        this.withPatient = -1;
        this.withPatientMeta = null;
        this.closedBy = -1;
        this.groupConversationId = -1;
        this.metadata = null;
    }

    private PMDMessage(
                    Context c,
                    long id,
                    String fromJSON,
                    byte[] bodyEncrypted,
                    long createTime,
                    boolean isRead,
                    long conversationId,
                    boolean isFromMe,
                    boolean isDraft,
                    String conversationParticipantsDisplayJSON,
                    long localMessageId,
                    String localAttachmentIdsJsonStr,
                    String participantsJSON,
                    long aboutPatient,
                    byte[] patientMeta,
                    long withPatient,
                    byte[] withPatientMeta,
                    long closedBy,
                    long groupConversationId,
                    MessageMetadata metadata,
                    boolean recreateAttachments) {
        this.id = id;
        this.fromJSON = fromJSON;
        this.bodyEncrypted = bodyEncrypted;
        this.createTime = createTime;
        this.isRead = isRead;
        this.conversationId = conversationId;
        this.isFromMe = isFromMe;
        this.isDraft = isDraft;
        this.localMessageId = localMessageId;
        this.conversationParticipantsDisplayJSON = conversationParticipantsDisplayJSON;
        this.aboutPatient = aboutPatient;
        this.patientMeta = patientMeta;
        this.withPatient = withPatient;
        this.withPatientMeta = withPatientMeta;
        this.closedBy = closedBy;
        this.groupConversationId = groupConversationId;
        this.metadata = metadata;

        // Parsed participants replace the four list fields with whatever the parsed object's
        // getters return. Without JSON an empty holder is created, so the add*ToMessage methods
        // and prepareInsertQuery always have an object to use.
        if (participantsJSON != null) {
            Gson gson = PMDUtils.getJSONParser();
            participantsJson = gson.fromJson(participantsJSON, ComposeMessageParticipantsJson.class);

            profileIds = participantsJson.getProfileIds();
            invitedContacts = participantsJson.getInvitedContacts();
            patientContacts = participantsJson.getPatientContacts();
            groupIds = participantsJson.getGroupIds();
        } else {
            participantsJson = new ComposeMessageParticipantsJson(new ArrayList<Long>(), new ArrayList<InvitedContact>(),
                            new ArrayList<PatientContact>(), new ArrayList<Long>());
        }

        // Any exception while parsing, including malformed JSON, falls back to "Unknown", unique
        // id "0", a null messaging id and "?" initials. Otherwise the initials come from
        // getInitials, which expects a comma-separated name.
        if (!StringUtils.isBlank(fromJSON)) {
            try {
                Gson gson = PMDUtils.getJSONParser();
                MessageFromJson mfj = gson.fromJson(fromJSON, MessageFromJson.class);
                fromName = mfj.getName();
                this.fromUniqueId = mfj.getUniqueId();
                this.fromMessagingId = mfj.getMessagingId();
                fromInitials = getInitials(fromName);
            } catch (Exception e) {
                fromName = "Unknown";
                this.fromUniqueId = "0";
                this.fromMessagingId = null;
                fromInitials = "?";
            }
        }

        // When recreateAttachments is false, each local attachment id in the stored JSON is looked
        // up in the database and added in order, and ids with no matching row are dropped
        // silently. When it is true, the attachment list stays empty here.
        if (!recreateAttachments) {
            if (!StringUtils.isBlank(localAttachmentIdsJsonStr)) {
                Gson gson = PMDUtils.getJSONParser();
                AttachmentIds elems = gson.fromJson(localAttachmentIdsJsonStr, AttachmentIds.class);
                for (AttachmentId attachmentId : elems.attachments) {
                    Attachment attachment = DatabaseHelper.get().getAttachments().getByLocalId(c, attachmentId.id);
                    if (attachment != null) {
                        addAttachment(attachment);
                    }
                }
            }
        }
    }

    /**
     * New outgoing message. getRandomId gives a negative id, so compareTo places it after server
     * messages. It is marked read, from me and not a draft, with creation time now, empty sender
     * JSON, local row id 0 and no patient data.
     */
    public PMDMessage(Context c, byte[] bodyEncrypted, long conversationId, String conversationParticipantsDisplayJSON,
                    long groupConversationId, boolean recreateAttachments) {
        this(c, getRandomId(), "", bodyEncrypted, System.currentTimeMillis(), true, conversationId, true, false,
                        conversationParticipantsDisplayJSON, 0, null, null, 0, null, 0, null, 0, groupConversationId, null, recreateAttachments);
    }

    /**
     * Adds a match item if pattern is found in theString.
     *
     * @param theString String to search for pattern
     * @param pattern The pattern to use to search theString
     * @param searchText String that generated pattern
     * @param isAutomaticMatch if true the match is added to automaticMatchPositions, otherwise to matchPositions
     * @return true if theString matched pattern, false if not
     */
    private static boolean accumulateMessageBodyMatches(
                    String theString,
                    Pattern pattern,
                    String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    List<MessageSearchResultItem> automaticMatchPositions) {

        // Only the first occurrence counts, because find() is called once. The item records that
        // start offset and the length of searchText, not the length of the matched region. A null
        // or blank string never matches. searchMessage passes null for whichever output list the
        // isAutomaticMatch flag does not use.
        boolean atLeastOneInMessage = false;
        if (StringUtils.isNotBlank(theString)) {
            Matcher matcher = pattern.matcher(theString);

            if (matcher.find()) {
                atLeastOneInMessage = true;
                MessageSearchResultItem msri =
                                new MessageSearchResultItem(
                                                MessageSearchMatchType.MESSAGE_BODY,
                                                String.format("searchText%s: [%s] matched on [%s]: string to search: [%s]",
                                                                isAutomaticMatch ? "Token" : "", searchText,
                                                                MessageSearchMatchType.MESSAGE_BODY, theString),
                                                matcher.start(),
                                                searchText.length());

                if (isAutomaticMatch) {
                    automaticMatchPositions.add(msri);
                } else {
                    matchPositions.addMatchItem(msri);
                }
            }
        }

        return atLeastOneInMessage;
    }

    private static boolean accumulateAboutPatientMatches(
                    Conversation conversation,
                    Pattern pattern,
                    String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    List<MessageSearchResultItem> automaticMatchPositions) {
        boolean atLeastOneInAboutPatient = false;
        // getAboutPatientName() is converted with toString(), so it has to be non-null. The result
        // is then matched like the body, first occurrence only.
        final String aboutPat = conversation.getAboutPatientName().toString();
        if (StringUtils.isNotBlank(aboutPat)) {
            Matcher matcher = pattern.matcher(aboutPat);

            if (matcher.find()) {
                atLeastOneInAboutPatient = true;
                MessageSearchResultItem msri =
                                new MessageSearchResultItem(
                                                MessageSearchMatchType.ABOUT_PATIENT,
                                                String.format("searchText%s: [%s] matched on [%s]: string to search: [%s]",
                                                                isAutomaticMatch ? "Token" : "", searchText,
                                                                MessageSearchMatchType.ABOUT_PATIENT, aboutPat),
                                                matcher.start(),
                                                searchText.length());

                if (isAutomaticMatch) {
                    automaticMatchPositions.add(msri);
                } else {
                    matchPositions.addMatchItem(msri);
                }
            }
        }
        return atLeastOneInAboutPatient;
    }

    private static boolean accumulateAttachmentMatches(
                    PMDMessage message,
                    Pattern pattern,
                    String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    List<MessageSearchResultItem> automaticMatchPositions) {
        boolean atLeastOneInAttachment = false;

        // No attachments means no match. Otherwise every attachment whose filename contains the
        // pattern adds its own item, so one message can yield several.
        if (message.attachments == null || message.attachments.isEmpty()) {
            return false;
        }

        for (Attachment attachment : message.attachments) {
            String attachmentFilename = attachment.getFilename();
            final Matcher matcher = pattern.matcher(attachmentFilename);

            if (matcher.find()) {
                atLeastOneInAttachment = true;
                MessageSearchResultItem msri =
                                new MessageSearchResultItem(
                                                MessageSearchMatchType.ATTACHMENT,
                                                String.format("searchText%s: [%s] matched on [%s]: string to search: [%s], messageId: [%d]",
                                                                isAutomaticMatch ? "Token" : "", searchText,
                                                                MessageSearchMatchType.ATTACHMENT, attachmentFilename, message.getId()),
                                                matcher.start(),
                                                searchText.length(),
                                                attachmentFilename, false);

                if (isAutomaticMatch) {
                    automaticMatchPositions.add(msri);
                } else {
                    matchPositions.addMatchItem(msri);
                }
            }
        }

        return atLeastOneInAttachment;
    }

    private static void accumulateGroupParticipantNameMatches(
                    List<Long> groupIds,
                    final Pattern pattern,
                    final String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    final List<MessageSearchResultItem> automaticMatchPositions,
                    final Map<Long, Group> groupsById) {
        // Group ids missing from groupsById, or whose group has a blank name, are skipped. Unlike
        // its siblings this returns nothing, so searchMessage cannot end a token early on a group
        // match.
        for (Long groupId : groupIds) {
            Group group = groupsById.get(groupId);
            if ((group != null) && (StringUtils.isNotBlank(group.getName()))) {
                Matcher matcher = pattern.matcher(group.getName());

                if (matcher.find()) {
                    MessageSearchResultItem msri =
                                    new MessageSearchResultItem(
                                                    MessageSearchMatchType.GROUP_PARTICIPANT,
                                                    String.format("searchText%s: [%s] matched on [%s]: string to search: [%s]",
                                                                    isAutomaticMatch ? "Token" : "", searchText,
                                                                    MessageSearchMatchType.GROUP_PARTICIPANT,
                                                                    group.getName()),
                                                    matcher.start(),
                                                    searchText.length(),
                                                    group.getName(),
                                                    false);

                    if (isAutomaticMatch) {
                        automaticMatchPositions.add(msri);
                    } else {
                        matchPositions.addMatchItem(msri);
                    }
                }
            }
        }
    }

    /**
     * @return true if participantName matched pattern, false if not
     */
    private static boolean accumulateParticipantMatches(
                    PMDMessage message,
                    final Map<Long, Group> groupsById,
                    final ConversationParticipant participant,
                    final String participantName,
                    final Pattern pattern,
                    final String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    final List<MessageSearchResultItem> automaticMatchPositions) {
        // Adds at most one item, for the first occurrence in the name, and carries the name as the
        // matched text. The returned flag lets the token search stop at the first matching
        // participant.
        boolean atLeastOneInMessage = false;
        if (StringUtils.isNotBlank(participantName)) {
            Matcher matcher = pattern.matcher(participantName);

            if (matcher.find()) {
                atLeastOneInMessage = true;
                MessageSearchResultItem msri =
                                new MessageSearchResultItem(
                                                MessageSearchMatchType.PARTICIPANT,
                                                String.format("searchText%s: [%s] matched on [%s]: string to search: [%s], messageId: [%d]",
                                                                isAutomaticMatch ? "Token" : "", searchText,
                                                                MessageSearchMatchType.PARTICIPANT, participantName, message.getId()),
                                                matcher.start(),
                                                searchText.length(),
                                                participantName,
                                                false);

                if (isAutomaticMatch) {
                    automaticMatchPositions.add(msri);
                } else {
                    matchPositions.addMatchItem(msri);
                }
            }
        }

        return atLeastOneInMessage;
    }

    /**
     * @param matchPositions The result of the search. Will be added to if a match is found and isAutomaticMatch is false.
     * @param automaticMatchPositions will be added to if a match is found and isAutomaticMatch is true.
     * @param practiceNamesSeen practice names already matched; these are skipped
     */
    private static void accumulatePracticeNameMatches(
                    final ContactMeta meta,
                    final String participantName,
                    final Pattern pattern,
                    final String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    final List<MessageSearchResultItem> automaticMatchPositions,
                    final Map<String, String> practiceNamesSeen) {
        // A null meta means no practice names are checked for that participant. practiceNamesSeen
        // belongs to the caller and is only ever added to, so once a practice name has matched it
        // is skipped for as long as the caller reuses that map. For example, with two participants
        // at the same practice only the first produces an item.
        if (meta != null) {
            for (final String practiceName : meta.practiceNames) {
                if (!practiceNamesSeen.containsKey(practiceName)
                                && StringUtils.isNotBlank(practiceName)) {
                    final Matcher matcher = pattern.matcher(practiceName);

                    if (matcher.find()) {
                        final MessageSearchResultItem msri =
                                        new MessageSearchResultItem(
                                                        MessageSearchMatchType.PRACTICE_NAME,
                                                        String.format("searchText%s: [%s] matched on [%s]: string to search: [%s]",
                                                                        isAutomaticMatch ? "Token" : "", searchText,
                                                                        MessageSearchMatchType.PRACTICE_NAME, practiceName),
                                                        matcher.start(),
                                                        searchText.length(),
                                                        new MessageSearchResultItem.MatchedPractice(practiceName, participantName));

                        if (isAutomaticMatch) {
                            automaticMatchPositions.add(msri);
                        } else {
                            matchPositions.addMatchItem(msri);
                        }

                        practiceNamesSeen.put(practiceName, practiceName);
                    }
                }
            }
        }
    }

    /**
     * @param matchPositions The result of the search. Will be added to if a match is found and isAutomaticMatch is false.
     * @param automaticMatchPositions will be added to if a match is found and isAutomaticMatch is true.
     */
    private static void accumulateParticipantAndPracticeNameMatches(
                    final PMDMessage message,
                    final Map<Long, Group> groupsById,
                    final List<ConversationParticipant> participants,
                    final Map<String, ContactMeta> contactMetaByName,
                    final Pattern pattern,
                    final String searchText,
                    boolean isAutomaticMatch,
                    final MessageSearchResult matchPositions,
                    final List<MessageSearchResultItem> automaticMatchPositions,
                    final Map<String, String> practiceNamesSeen) {
        // Participants with blank names are skipped entirely, including their practice names,
        // because contactMetaByName is looked up by participant name.
        for (ConversationParticipant participant : participants) {
            final String participantName = participant.getName();
            if (StringUtils.isNotBlank(participantName)) {
                accumulateParticipantMatches(message, groupsById, participant, participantName, pattern, searchText,
                                isAutomaticMatch, matchPositions, automaticMatchPositions);
                accumulatePracticeNameMatches(contactMetaByName.get(participantName), participantName, pattern,
                                searchText, isAutomaticMatch, matchPositions, automaticMatchPositions, practiceNamesSeen);
            }
        }
    }

    /**
     * Searches the message for the whole search text and, when there is more than one token, for each token separately.
     *
     * @param manuallyFormedPattern pattern for the whole search text
     * @param tokens words of the search text
     * @param tokenizedPatterns one pattern per token
     */
    public static MessageSearchResult searchMessage(
                    final PMDMessage message,
                    final String searchText,
                    final Pattern manuallyFormedPattern,
                    final String[] tokens,
                    final Pattern[] tokenizedPatterns,
                    final Map<String, String> practiceNamesSeen,
                    final Map<String, ContactMeta> contactMetaByName,
                    final Map<Long, Group> groupsById,
                    final Context context) {
        // Two outputs are built. result is filled directly by whole-text matches.
        // automaticSearchPositions collects per-token matches, which reach result only through the
        // check at the end.
        final MessageSearchResult result = new MessageSearchResult();
        final List<MessageSearchResultItem> automaticSearchPositions = new ArrayList<>();

        // getBody is called twice, but a successful first call caches the Body that the second
        // returns. A failed decryption yields a null body, which never matches.
        final String body = message.getBody(context, true) == null ? null : message.getBody(context, true).text;
        final ConversationParticipants participants = message.getParticipants();
        final List<ConversationParticipant> individualParticipants = participants.getParticipants();
        final List<Long> groupIds = participants.getGroupIds();

        // Message body
        if (accumulateMessageBodyMatches(body, manuallyFormedPattern, searchText, false, result, null)) {
            // A whole-text match in the body ends the search at once, so attachments,
            // participants, the about-patient name, group names and tokens are not examined for
            // this message.
            return result;
        }

        accumulateAttachmentMatches(message, manuallyFormedPattern, searchText, false, result, null);
        accumulateParticipantAndPracticeNameMatches(message, groupsById, individualParticipants, contactMetaByName,
                        manuallyFormedPattern, searchText, false, result, null, practiceNamesSeen);

        // The conversation is built from this message to reach the about-patient name; the same
        // object is reused for every token below.
        Conversation conversation = ConversationCache.toConversation(message, null, context);
        accumulateAboutPatientMatches(conversation, manuallyFormedPattern, searchText, false, result, null);
        accumulateGroupParticipantNameMatches(groupIds, manuallyFormedPattern, searchText, false, result, null, groupsById);

        // With more than one token, search for each token separately.
        if (tokenizedPatterns.length > 1) {
            // For each token, body, participants and the about-patient name are tried in that
            // order, and the first of them that matches ends that token. Attachment and
            // practice-name matches are recorded but never end it. Group names are tried only when
            // none of the ending sources matched. For example, with tokens "a" and "b", if "a" is
            // in the body only the body item is kept for it, while "b" goes on through the other
            // sources.
            for (int i = 0; i < tokenizedPatterns.length; i++) {
                Pattern tokenPattern = tokenizedPatterns[i];

                if (accumulateMessageBodyMatches(body, tokenPattern, tokens[i], true, null,
                                automaticSearchPositions)) {
                    continue;
                }
                accumulateAttachmentMatches(message, tokenPattern, tokens[i], true, null, automaticSearchPositions);

                boolean participantMatched = false;
                for (ConversationParticipant participant : individualParticipants) {
                    final String participantName = participant.getName();
                    if (StringUtils.isNotBlank(participantName)) {
                        if (accumulateParticipantMatches(message, groupsById, participant, participantName, tokenPattern,
                                        tokens[i], true, null, automaticSearchPositions)) {
                            participantMatched = true;
                            break;
                        } else {
                            // Practice names are checked only for participants examined before the
                            // first one whose name matched, since the loop breaks there.
                            accumulatePracticeNameMatches(contactMetaByName.get(participantName), participantName,
                                            tokenPattern, tokens[i], true, null, automaticSearchPositions,
                                            practiceNamesSeen);
                        }
                    }
                }
                if (participantMatched) {
                    continue;
                }

                if (accumulateAboutPatientMatches(conversation, tokenPattern, tokens[i], true, null, automaticSearchPositions)) {
                    continue;
                }

                accumulateGroupParticipantNameMatches(groupIds, tokenPattern, tokens[i], true, null, automaticSearchPositions, groupsById);
            }
        }

        // The token matches are accepted only when their count equals the number of token patterns.
        int numMatchedTokens = 0;
        // Only collected items whose isAutomaticMatch flag is false are counted, and when that
        // count differs from the number of token patterns every token item is discarded. With a
        // single token pattern the token loop never runs, so the list is empty and nothing is
        // added.
        for (MessageSearchResultItem msri : automaticSearchPositions) {
            if (!msri.isAutomaticMatch) {
                numMatchedTokens++;
            }
        }
        if (numMatchedTokens == tokenizedPatterns.length) {
            for (MessageSearchResultItem msri : automaticSearchPositions) {
                result.addMatchItem(msri);
            }
        }

        return result;
    }

    /**
     * Negative of the current time in milliseconds, so ids made this way are below zero. Calls
     * within the same millisecond return the same value.
     */
    private static long getRandomId() {
        return System.currentTimeMillis() * -1;
    }

    /**
     * Binds 19 parameters by position starting at 1. The order must match the insert statement and
     * the order createFromCursor reads after its leading row id. Nulls become "" or empty blobs
     * because SQLiteStatement rejects null in bindString and bindBlob, so a body saved as null
     * reads back as an empty array.
     */
    @Override
    public final void prepareInsertQuery(SQLiteStatement ins) {
        int i = 1;
        ins.bindLong(i++, id);
        ins.bindString(i++, fromJSON == null ? "" : fromJSON);
        byte[] bodyEncryptedOrEmptyByteArrayIfNull = bodyEncrypted == null ? new byte[0] : bodyEncrypted;
        ins.bindBlob(i++, bodyEncryptedOrEmptyByteArrayIfNull);
        ins.bindLong(i++, createTime);
        ins.bindLong(i++, isRead ? 1 : 0);
        ins.bindLong(i++, 0); // obsolete db flags column
        ins.bindLong(i++, conversationId);
        ins.bindLong(i++, isFromMe ? 1 : 0);
        ins.bindLong(i++, isDraft ? 1 : 0);
        ins.bindString(i++, conversationParticipantsDisplayJSON == null ? "" : conversationParticipantsDisplayJSON);
        // The attachment list is stored as its local ids, which the private constructor later
        // resolves through the database.
        ins.bindString(i++, getLocalAttachmentIdsJsonStr());
        ins.bindString(i++, PMDUtils.getJSONParser().toJson(getParticipantsJSON()));

        ins.bindLong(i++, aboutPatient);
        ins.bindBlob(i++, patientMeta == null ? new byte[0] : patientMeta);
         ins.bindLong(i++, withPatient);
        ins.bindBlob(i++, withPatientMeta == null ? new byte[0] : withPatientMeta);
        ins.bindLong(i++, closedBy);
        ins.bindLong(i++, groupConversationId);
        ins.bindString(i++, metadata != null ? metadata.toJson() : "");
    }

    public final ComposeMessageParticipantsJson getParticipantsJSON() {
        return participantsJson;
    }

    /**
     * Each add* method replaces the list rather than appending to it. The field keeps a copy,
     * while participantsJson receives the list as passed.
     */
    public final void addProfileIdsToMessage(List<Long> profileIds) {
        this.profileIds = new ArrayList<Long>(profileIds);
        this.participantsJson.setProfileIds(profileIds);
    }

    public final void addInvitedContactsToMessage(List<InvitedContact> invitedContacts) {
        this.invitedContacts = new ArrayList<InvitedContact>(invitedContacts);
        this.participantsJson.setInvitedContacts(invitedContacts);
    }

    public final void addGroupIdsToMessage(List<Long> groupIds) {
        this.groupIds = new ArrayList<>(groupIds);
        this.participantsJson.setGroupIds(groupIds);
    }

    public final void addPatientContactsToMessage(List<PatientContact> patientContacts) {
        this.patientContacts = new ArrayList<PatientContact>(patientContacts);
        this.participantsJson.setPatientContacts(patientContacts);
    }

    /**
     * A null id is stored as 0.
     */
    public final void setAboutPatient(Long aboutPatient) {
        this.aboutPatient = aboutPatient == null ? 0L : aboutPatient;
    }

    /**
     * Binds the message id, not the local row id, as the single parameter of the delete statement.
     */
    @Override
    public final void prepareDeleteQuery(SQLiteStatement s) {
        s.bindLong(1, getId());
    }

    /**
     * Returns list of newly created attachments not yet downloaded.
     */
    public final Collection<PendingAttachment> insertOrUpdateRecords(Context context, final BulkInserter ins, boolean isNewMessage)
                    throws SQLException {
        // The returned list is empty unless a server attachment in attachmentsDown has no local
        // record. Each returned item is tagged with this message's local row id.
        final List<PendingAttachment> newPendingAttachments = new ArrayList<>();

        if (isNewMessage) {
            insertBrandNewMessage(ins, newPendingAttachments);
        } else {
            updatePossiblyExistingMessage(ins, newPendingAttachments, context);
        }

        return newPendingAttachments;
    }

    private void insertBrandNewMessage(final BulkInserter ins, final List<PendingAttachment> newPendingAttachments) {
        // The row is inserted first because its returned row id is needed to tag the pending
        // attachments. Every server attachment is then added to the message and returned as
        // pending, without checking for existing records.
        setLocalMessageID(ins.insertRecord(this));

        List<AttachmentDown> attachmentsUnwrapped = attachmentsDown.attachments;
        for (AttachmentDown attachmentDown : attachmentsUnwrapped) {
            addAttachment(new Attachment(attachmentDown));

            PendingAttachment newPendingAttachment = new PendingAttachment(getConversationId(), attachmentDown);
            newPendingAttachment.setLocalMessageId(getLocalMessageID());
            newPendingAttachments.add(newPendingAttachment);
        }
    }

    private void updatePossiblyExistingMessage(final BulkInserter ins, final List<PendingAttachment> newPendingAttachments, Context context) {
        String localAttachmentIdsJsonStr = null;

        // With a known local row, its attachment-id JSON is read before that row is deleted, since
        // it is gone afterwards. Without one, the delete goes by message id through
        // prepareDeleteQuery.
        if (getLocalMessageID() > 0) {
            localAttachmentIdsJsonStr = ins.getExistingMessageLocalAttachmentIdsStr(context, getLocalMessageID());
            ins.deleteMessageByRowRecord(getLocalMessageID());
        } else {
            ins.deleteRecord(this);
        }

        // Server attachments already stored are reattached, and unknown ones become pending
        // downloads.
        for (AttachmentDown attachmentDown : attachmentsDown.attachments) {
            Attachment attachment = ins.getByServerId(context, attachmentDown.id);
            if (attachment == null) {
                newPendingAttachments.add(new PendingAttachment(getConversationId(), attachmentDown));

            } else {
                addAttachment(attachment);
            }
        }

        if (!StringUtils.isBlank(localAttachmentIdsJsonStr)) {
            Gson gson = PMDUtils.getJSONParser();
            AttachmentIds localExistingAttachmentIds = gson.fromJson(localAttachmentIdsJsonStr, AttachmentIds.class);

            for (AttachmentId attachmentId : localExistingAttachmentIds.attachments) {
                Attachment localAttachment = ins.getByLocalId(context, attachmentId.id);
                // From the old row, only attachments whose server id is 0 are kept. Server-backed
                // entries were handled by the loop above and so are not added a second time.
                if (localAttachment != null && localAttachment.getId() == 0) {
                    addAttachment(localAttachment);
                }
            }
        }

        // Re-inserting gives a new row id, which is stored and then copied to every pending
        // attachment collected above.
        setLocalMessageID(ins.insertRecord(this));

        for (PendingAttachment newPendingAttachment : newPendingAttachments) {
            newPendingAttachment.setLocalMessageId(getLocalMessageID());
        }
    }

    /**
     * Reads a message sent by the server and encrypts its sensitive fields.
     */
    public final static PMDMessage createFromData(Context c, DataInputStream din, Encryption senc) throws IOException {
        // Fields are read in the fixed order the server writes them. Each optional part is
        // preceded by a flag or id that decides whether its bytes are present, so a skipped or
        // extra read would misalign every later field.
        final long id;
        final String fromJSON;
        byte[] bodyEncrypted;
        final long createTime;
        final boolean isRead;
        final long conversationId;
        final boolean isFromMe;
        final boolean isDraft;
        final String conversationParticipantsDisplayJSON;
        long localMessageId; // if this is an incoming server message, then we have the ID of the record inserted by bulk inserter
        byte[] patientMeta;
        byte[] withPatientMeta;
        final long groupConversationId;
        final MessageMetadata metadata;

        // The id arrives as a 4-byte int and is widened to long.
        id = din.readInt();
        fromJSON = din.readUTF();
        try {
            // readServerBytes runs before encrypt, so the bytes are consumed even when encryption
            // fails and the stream stays aligned. On failure the body is stored as null.
            bodyEncrypted = senc.encrypt(PMDUtils.readServerBytes(din));
        } catch (EncryptionException e) {
            PMDUtils.logError(e, "Could not encrypt body of message " + id);
            bodyEncrypted = null;
        }
        createTime = din.readLong();
        isRead = din.readBoolean();
        conversationId = din.readLong();
        isFromMe = din.readBoolean();
        isDraft = din.readBoolean();
        conversationParticipantsDisplayJSON = din.readUTF();
        localMessageId = din.readLong();

        boolean hasAttachment = din.readBoolean();
        AttachmentsDown attachmentsDown = new AttachmentsDown();
        if (hasAttachment) {
            // Attachment descriptions arrive as a JSON string only when the flag is set; otherwise
            // the empty holder is kept.
            attachmentsDown = PMDUtils.getJSONParser().fromJson(din.readUTF(), AttachmentsDown.class);
        }

        long aboutPatient = din.readLong();
        // Patient metadata bytes follow only a positive aboutPatient.
        if (aboutPatient > 0) {
            try {
                patientMeta = senc.encrypt(PMDUtils.readServerBytes(din));
            } catch (EncryptionException e) {
                PMDUtils.logError(e, "Could not encrypt patient meta " + id);
                patientMeta = null;
            }
        } else {
            patientMeta = null;
        }

        // Meta bytes follow when withPatient is positive or exactly -1, or when closedBy is
        // positive. For example, withPatient 0 with closedBy 7 still reads them.
        long closedByPatient = din.readLong();
        long withPatient = din.readLong();
        if (withPatient > 0 || withPatient == -1 || closedByPatient > 0) {
            try {
                withPatientMeta = senc.encrypt(PMDUtils.readServerBytes(din));
            } catch (EncryptionException e) {
                PMDUtils.logError(e, "Could not encrypt with patient meta " + id);
                withPatientMeta = null;
            }
        } else {
            withPatientMeta = null;
        }

        groupConversationId = din.readLong();
        // Metadata is optional, announced by a boolean, and parsed from raw bytes rather than from
        // a UTF string.
        if (din.readBoolean()) {
            metadata = MessageMetadata.fromJson(PMDUtils.readServerBytes(din));
        } else {
            metadata = null;
        }

        // No stored attachment ids or participants JSON are passed, so the constructor looks
        // nothing up and creates empty participants. The server attachments are set afterwards for
        // insertOrUpdateRecords.
        PMDMessage pmdMessage = new PMDMessage(c, id, fromJSON, bodyEncrypted, createTime, isRead, conversationId, isFromMe,
                        isDraft, conversationParticipantsDisplayJSON, localMessageId, null, null, aboutPatient, patientMeta, withPatient,
                        withPatientMeta, closedByPatient, groupConversationId, metadata, false);
        pmdMessage.attachmentsDown = attachmentsDown;
        return pmdMessage;
    }

    @Override
    public final long getId() {
        return id;
    }

    public final String getFrom() {
        return fromJSON;
    }

    public final Body getBody(Context c, boolean limitDisplay) {
        // Locks on the ciphertext array itself, so concurrent calls for one message run one at a
        // time while different messages decrypt in parallel. Messages without a body share the
        // single generic lock.
        synchronized (bodyEncrypted == null ? genericEncryptionMutex : bodyEncrypted) {
            // The first successful call caches bodyNote, so later calls get that same Body,
            // except that a call with limitDisplay false replaces a truncated body with the full
            // text. When decryption fails nothing is cached, null is returned and the next call
            // tries again.
            if (bodyNote == null || (!limitDisplay && bodyNote.isTruncated)) {
                try {
                    if (limitDisplay) {
                        // Display-limited path: the raw bytes are decoded up to
                        // NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY. A body over that limit
                        // yields text ending in "…" with isTruncated true, and one under it is
                        // returned whole with isTruncated false.
                        final Pair<String, Boolean> bodyNoteAndIsTruncated =
                                        PMDUtils.toString(Encryption.get(c).decryptRaw(bodyEncrypted),
                                                        NUM_BYTES_OF_BODY_TEXT_TO_INITIALLY_DISPLAY);
                        if (bodyNoteAndIsTruncated.first != null) {
                            bodyNote =
                                            new Body(String.format("%s%s",
                                                            bodyNoteAndIsTruncated.first,
                                                            bodyNoteAndIsTruncated.second ? "…" : ""),
                                                            bodyNoteAndIsTruncated.second);
                        } else {
                            bodyNote = new Body(null, bodyNoteAndIsTruncated.second);
                        }
                    } else {
                        // Full path: decrypt returns the whole string, which is cached as not
                        // truncated, so later limited calls reuse the full text.
                        String decryptedBodyString = Encryption.get(c).decrypt(bodyEncrypted);
                        bodyNote = new Body(decryptedBodyString, false);
                    }
                } catch (EncryptionException e) {
                    PMDUtils.logError(e, "Could not decrypt body note of message " + getId());
                }
            }
            return bodyNote;
        }
    }

    /**
     * Decrypts afresh on every call with no caching, and returns null when decryption fails.
     */
    public byte[] getBodyRaw(Context c) {
        synchronized (bodyEncrypted == null ? genericEncryptionMutex : bodyEncrypted) {
            try {
                return Encryption.get(c).decryptRaw(bodyEncrypted);
            } catch (EncryptionException e) {
                PMDUtils.logError(e, "Could not decrypt body note of message " + getId());
                return null;
            }
        }
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final boolean isRead() {
        return isRead;
    }

    public final void markAsRead() {
        isRead = true;
    }

    public final long getConversationId() {
        return conversationId;
    }

    private String groupConvoOrRegularConvoIdString;

    /**
     * Computed once and cached. Both ids are final, so the cached key cannot go stale.
     */
    public final String getGroupConvoOrRegularConvoIdString() {
        if (groupConvoOrRegularConvoIdString == null) {
            groupConvoOrRegularConvoIdString =
                            PMDUtils.getConversationKeyFromConvoAndGroupConvoIds(this.getConversationId(), this.getGroupConversationId());
        }
        return groupConvoOrRegularConvoIdString;
    }

    public final boolean isFromMe() {
        return isFromMe;
    }

    public final boolean isDraft() {
        return isDraft;
    }

    public void setIsDraft(boolean isDraft) {
        this.isDraft = isDraft;
    }

    public long getClosedBy() {
        return closedBy;
    }

    /**
     * Never returns null, which lets getParticipants always hand the parser a string.
     */
    public final String getConversationParticipantsDisplayJSON() {
        return conversationParticipantsDisplayJSON == null ? "" : conversationParticipantsDisplayJSON;
    }

    /**
     * Parse the JSON. Without side effects. Warning: this could be a slow operation.
     */
    public ConversationParticipants getParticipants() {
        // Nothing is cached, so each call parses again; searchMessage calls it once per message.
        final String recipientString = this.getConversationParticipantsDisplayJSON();
        return DatabaseHelper.get().getMessages().parseConversationParticipantsDisplayJSON(recipientString);

    }

    public final void setLocalMessageID(long localMessageID) {
        this.localMessageId = localMessageID;
    }

    public final long getLocalMessageID() {
        return localMessageId;
    }

    /**
     * Compares this object to the specified object to determine their relative order.
     *
     * @param another the object to compare to this instance.
     * @return -1 if this instance comes before {@code another}, otherwise 1; never 0.
     */
    @Override
    public int compareTo(Object another) {
        // Null or non-message arguments sort before this. Then sent messages (positive id) come
        // before unsent ones, earlier creation time comes first, and lower id decides ties. For
        // example, ids 5 and -3 give -1 from the first message, placing the sent one above.
        if ((another == null) || !(another instanceof PMDMessage)) {
            return 1;
        }
        final PMDMessage anotherMessage = (PMDMessage) another;

        // A non-positive id is a message that has not yet been sent to the server. It should be below in the message list
        if (id <= 0 && anotherMessage.getId() > 0) {
            return 1;
        }
        if (id > 0 && anotherMessage.getId() <= 0) {
            return -1;
        }
        // When neither message has a creation time, this one is placed after the other.
        if (createTime <= 0 && anotherMessage.getCreateTime() <= 0) {
            return 1;
        }
        if (createTime < anotherMessage.getCreateTime()) {
            return -1;
        }
        if (createTime > anotherMessage.getCreateTime()) {
            return 1;
        }

        // Same create time: order by id
        if (getId() < anotherMessage.getId()) {
            return -1;
        }
        return 1;
    }

    /**
     * Reads columns by position: the row id first, then the same 19 fields in prepareInsertQuery's
     * order, so the query's select list must follow that order. isCreateAttachments is passed as
     * recreateAttachments, so true skips resolving stored attachment ids.
     */
    public final static PMDMessage createFromCursor(Context c, Cursor cursor, boolean isCreateAttachments) {
        int columnIndex = 0;

        final long localMessageId = cursor.getLong(columnIndex++); // this is the ID used in the database for the message row

        final long id = cursor.getLong(columnIndex++);
        final String fromJSON = cursor.getString(columnIndex++);
        final byte[] bodyEncrypted = cursor.getBlob(columnIndex++);
        final long createTime = cursor.getLong(columnIndex++);
        // Integer flag columns count as true for any positive value.
        final boolean isRead = cursor.getLong(columnIndex++) > 0;
        columnIndex++; // db flags not currently in use

        final long conversationId = cursor.getLong(columnIndex++);
        final boolean isFromMe = cursor.getLong(columnIndex++) > 0;
        final boolean isDraft = cursor.getLong(columnIndex++) > 0;

        final String conversationParticipantsDisplayJSON = cursor.getString(columnIndex++);

        final String attachments = cursor.getString(columnIndex++);

        final String participantsJSON = cursor.getString(columnIndex++);

        final long aboutPatient = cursor.getLong(columnIndex++);
        final byte[] patientMeta = cursor.getBlob(columnIndex++);

        final long withPatient = cursor.getLong(columnIndex++);
        final byte[] withPatientMeta = cursor.getBlob(columnIndex++);
        final long closedByPatient = cursor.getLong(columnIndex++);
        final long groupConversationId = cursor.getLong(columnIndex++);
        final MessageMetadata metadata = MessageMetadata.fromJson(cursor.getString(columnIndex++));

        return new PMDMessage(c, id, fromJSON, bodyEncrypted, createTime, isRead, conversationId, isFromMe, isDraft,
                        conversationParticipantsDisplayJSON, localMessageId, attachments, participantsJSON, aboutPatient, patientMeta,
                        withPatient, withPatientMeta, closedByPatient, groupConversationId, metadata, isCreateAttachments);
    }

    /**
     * The body is decrypted with limitDisplay true, so a long body appears shortened with an
     * ellipsis.
     */
    public final String toString(Context c) {
        StringBuilder s = new StringBuilder();
        s.append("id: " + this.id + "\n")
                        .append("from: " + fromJSON + "\n")
                        .append("body: " + getBody(c, true).text + "\n")
                        .append("createTime: " + createTime + "\n")
                        .append("conversationId: " + conversationId + "\n")
                        .append("isFromMe: " + isFromMe + "\n")
                        .append("isDraft: " + isDraft + "\n")
                        .append("conversationParticipantsDisplay: " + conversationParticipantsDisplayJSON + "\n")
                        .append("localMessageId: " + localMessageId + "\n")
                        .append("profiles: " + profileIds + "\n")
                        .append("invitees: " + invitedContacts + "\n")
                        .append("patients: " + patientContacts);

        return s.toString();
    }

    /**
     * Splits on commas and returns the trimmed first piece, or "" for null or empty input; for
     * example "Doe, Jane" gives "Doe". StringUtils.split drops empty pieces, so ",Jane" gives
     * "Jane".
     */
    private final static String getLastName(String firstLastName) {
        final String[] elements = StringUtils.split(firstLastName, ",");
        String firstName = "";
        if (elements != null && elements.length >= 1) {
            firstName = StringUtils.trim(elements[0]);
        }
        return firstName;
    }

    /**
     * Returns the trimmed second comma-separated piece, or "" when there are fewer than two; for
     * example "Doe, Jane" gives "Jane".
     */
    private final static String getFirstName(String firstLastName) {
        final String[] elements = StringUtils.split(firstLastName, ",");
        String lastName = "";
        if (elements != null && elements.length >= 2) {
            lastName = StringUtils.trim(elements[1]);
        }
        return lastName;
    }

    /**
     * Takes the first letter of the second piece followed by the first two letters of the first
     * piece: "Doe, Jane" gives "J" + "Do" = "JDo". A name without a comma gives only its first two
     * letters.
     */
    public static String getInitials(String firstLastName) {
        return StringUtils.left(getFirstName(firstLastName), 1) + StringUtils.left(getLastName(firstLastName), 2);
    }

    /**
     * Serializes this message in the form the server would send for the given response type.
     *
     * @param responseMessageType the response type written first
     * @return the serialized bytes
     * @throws IOException
     */
    public final byte[] serializeForSync(int responseMessageType, final Context c) throws IOException {
        // For MESSAGE_COMPOSED, the type is followed by the local id, then either the recipients
        // of a new conversation or a reply's conversation id with empty placeholders, then
        // aboutPatient, a false flag, the full body and optional attachment ids. For the read or
        // delete types only the message id follows, and any other type writes just the type.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream(baos);

        dout.writeInt(responseMessageType);
        if (LocalChange.MESSAGE_COMPOSED == responseMessageType) {
            // Long ids are written as 4-byte ints, so values outside int range keep only their low
            // 32 bits.
            dout.writeInt((int) localMessageId);
            // A negative conversation id marks a conversation the server does not have yet, so 0
            // is sent in its place and the recipients are listed: profile ids, group ids, then
            // invitees and patients as JSON, each list behind a presence flag.
            if (this.conversationId < 0) {
                dout.writeInt(0);
                dout.writeInt(profileIds.size());
                for (Long id : profileIds) {
                    dout.writeInt(id.intValue());
                }
                dout.writeInt(groupIds.size());
                for (Long id : groupIds) {
                    dout.writeInt(id.intValue());
                }
                boolean isContainInvitees = !invitedContacts.isEmpty();
                dout.writeBoolean(isContainInvitees);
                if (isContainInvitees) {
                    final String inviteesAsJSON = PMDUtils.notNull(new Gson().toJson(invitedContacts));
                    dout.writeUTF(inviteesAsJSON);
                    // The SMS capability flag is written only when invitees are present.
                    dout.writeBoolean(PMDUtils.hasSmsCapability(c));
                }
                boolean isContainPatients = !patientContacts.isEmpty();
                dout.writeBoolean(isContainPatients);
                if (isContainPatients) {
                    String patientsAsJSON = PMDUtils.notNull(new Gson().toJson(patientContacts));
                    dout.writeUTF(patientsAsJSON);
                }
            } else { // this is a reply
                // The reply form keeps the same field sequence. The conversation id takes the slot
                // where a new conversation writes 0, followed by zero counts and false flags.
                dout.writeInt((int) conversationId);
                dout.writeInt(0);
                dout.writeInt(0);
                dout.writeBoolean(false);
                dout.writeBoolean(false);
            }

            dout.writeInt((int) aboutPatient);

            dout.writeBoolean(false); // not supported for outgoing message
            // The body is requested with limitDisplay false, so the full text is sent rather than
            // the shortened display form.
            PMDUtils.writeBytesForSync(dout, PMDUtils.notNull(getBody(c, false).text));

            // The flag reflects any attachment, but the JSON lists only attachments with a
            // positive server id, so it can hold an empty list.
            boolean isAttachment = !attachments.isEmpty();
            dout.writeBoolean(isAttachment);
            if (isAttachment) {
                String attachmentServerIdsAsJsonString = getServerAttachmentIdsJsonStr();
                dout.writeUTF(attachmentServerIdsAsJsonString);
            }

        } else if (LocalChange.LEGACY_DO_NOT_USE_ANYMORE_MESSAGE_READ == responseMessageType
                        || LocalChange.MESSAGE_DELETED == responseMessageType) {
            dout.writeInt((int) id);
        }

        return baos.toByteArray();
    }

    public final String getPatientMetaString(Context c) {
        // Follows the same lazy pattern as getBody: the value is cached after the first successful
        // decryption, under a lock on the ciphertext. A failure logs, returns null and is retried
        // on the next call.
        synchronized (patientMeta == null ? genericEncryptionMutex : patientMeta) {
            if (patientMetaString == null) {
                try {
                    patientMetaString = Encryption.get(c).decrypt(patientMeta);
                } catch (EncryptionException e) {
                    PMDUtils.logError(e, "Could not decrypt patient meta " + getId());
                }
            }
            return patientMetaString;
        }
    }

    public final String getWithPatientMetaString(Context c) {
        // Mirrors getPatientMetaString for the with-patient blob, with its own cache field and
        // lock.
        synchronized (withPatientMeta == null ? genericEncryptionMutex : withPatientMeta) {
            if (withPatientMetaString == null) {
                try {
                    withPatientMetaString = Encryption.get(c).decrypt(withPatientMeta);
                } catch (EncryptionException e) {
                    PMDUtils.logError(e, "Could not decrypt with patient meta " + getId());
                }
            }
            return withPatientMetaString;
        }
    }

    public byte[] getWithPatientMetaBytes() {
        return this.withPatientMeta;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    /**
     * Removes only the first attachment with that local id; with no match the list is unchanged.
     */
    public void removeAttachment(long localId) {
        Iterator<Attachment> it = attachments.iterator();
        while (it.hasNext()) {
            Attachment attachment = it.next();
            if (attachment.getLocalId() == localId) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Serializes every attachment's local id, including those without a server id. This is the
     * value bound into the row and read back by the private constructor.
     */
    public String getLocalAttachmentIdsJsonStr() {
        AttachmentIds attachmentIds = new AttachmentIds();
        List<AttachmentId> attachmentIdsUnwrapped = attachmentIds.attachments;
        for (final Attachment attachment : attachments) {
            AttachmentId id = new AttachmentId(attachment.getLocalId());
            attachmentIdsUnwrapped.add(id);
        }

        return PMDUtils.getJSONParser().toJson(attachmentIds);
    }

    private String getServerAttachmentIdsJsonStr() {
        AttachmentIds attachmentIds = new AttachmentIds();
        List<AttachmentId> attachmentIdsUnwrapped = attachmentIds.attachments;
        for (final Attachment attachment : attachments) {
            if (attachment.getId() > 0) {
                AttachmentId id = new AttachmentId(attachment.getId());
                attachmentIdsUnwrapped.add(id);
            }
        }
        return PMDUtils.getJSONParser().toJson(attachmentIds);
    }

    public List<Attachment> getAttachments() {
        // Returns the live list, so changes made through it affect what is later stored and sent.
        return attachments;
    }

    /**
     * A fresh list of local ids in attachment order.
     */
    public ArrayList<Long> getAttachmentLocalIds() {
        ArrayList<Long> ret = new ArrayList<>();
        for (Attachment attachment : attachments) {
            ret.add(attachment.getLocalId());
        }
        return ret;
    }

    public List<Long> getProfileIds() {
        return profileIds;
    }

    public List<InvitedContact> getInvitedContacts() {
        return invitedContacts;
    }

    public List<PatientContact> getPatientContacts() {
        return patientContacts;
    }

    public PMDMessageDisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public long getGroupConversationId() {
        return groupConversationId;
    }

    public long getAboutPatient() {
        return aboutPatient;
    }

    public long getWithPatient() {
        return withPatient;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public MessageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Reflection includes every instance field, including the encrypted arrays and any cached
        // decrypted strings.
        return ToStringBuilder.reflectionToString(this);
    }

}
