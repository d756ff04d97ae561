// Stands in for the app's backend server: the practice's records as the replacement server holds them.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain records. Field names double as the data file's JSON keys (read with Gson), so the data
 * file and the test accessors see the same names. Records sent per record in the download stream
 * extend {@link Synced}: a change bumps {@code seq}, and each device is sent what has a higher
 * seq than it acknowledged.
 */
public final class Model {
  private Model() {}

  public abstract static class Synced {
    public long seq;
    public boolean deleted;
  }

  /** The data file's top level. */
  public static final class PracticeData {
    public Practice practice = new Practice();
    public Preferences preferences = new Preferences();
    public JsonObject userPreferences = new JsonObject();
    public List<Profile> profiles = new ArrayList<>();
    public List<Location> locations = new ArrayList<>();
    public List<Referral> referrals = new ArrayList<>();
    public List<Diagnosis> diagnoses = new ArrayList<>();
    public List<Charge> charges = new ArrayList<>();
    public List<Grouping> chargeGroupings = new ArrayList<>();
    public List<Modifier> modifiers = new ArrayList<>();
    public List<Edit> edits = new ArrayList<>();
    public List<JsonObject> templates = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    public List<SupportTopic> supportTopics = new ArrayList<>();
    public List<Patient> patients = new ArrayList<>();
    public List<Appointment> appointments = new ArrayList<>();
    public List<Visit> visits = new ArrayList<>();
  }

  public static final class Practice {
    public String name = "Practice";
    public long companyId = 1;
    /** Notices sent as sync response headers, each only when set: a page name under /pages/, an upgrade, a warning text. */
    public String newFeaturePage, upgradeUrl, upgradeVersionName, eligibleWarnings;
    public boolean upgradeIsMandatory;
  }

  /** Download type 32, the fixed part. */
  public static final class Preferences {
    public int autoSyncFrequencySeconds = 15;
    public boolean isMrnMandatory, isSsnHidden, isMrnHidden, isDobOptional, isCptClear, disableProviderFilter;
    public int censusSortOrder, patientsShouldBeVisitedEveryXDays, showOldAppointmentsForXDays = 7;
    public boolean allowReviewAndApproveOnDevice = true, allowMessageCompose = true;
  }

  /** A person (download type 2). Those with a username can log in. */
  public static final class Profile {
    public long id;
    public String name = "";             // "Last, First"
    public String credentials = "";
    public String timeZone = "America/New_York";
    public int roleId = 1;
    public int productLine = 1;
    public boolean isDisabled, isPendingInvite;
    public boolean isMessageable = true;
    public int contactType = 1000;
    public String messagingId;
    public String username, password, phone;
    /** User preferences as last uploaded (UserPreferencesUp keys: isAway, awayCustomMessage, ...). */
    public Map<String, String> userPreferences = new LinkedHashMap<>();
    public transient long prefsSeq;

    public boolean isAway() {
      return "Yes".equals(userPreferences.get("isAway"));
    }
  }

  public static final class Location extends Synced {
    public long id;
    public String name = "", placeOfServiceCode = "";
  }

  public static final class Referral extends Synced {
    public long id;
    public String name = "";
    public boolean isMessageable;
  }

  public static final class Diagnosis {
    public long id;
    public String shortName = "", longName = "";
    public boolean deleted;
    public List<Long> suggested = new ArrayList<>();
  }

  public static final class Charge {
    public long id;
    public String name = "", longName = "", badge = " ";
    public boolean isDischarge, isConsult, doNotMarkPatientAsSeen, deleted;
  }

  public static final class Grouping {
    public long id;
    public String name = "";
    public List<Long> members = new ArrayList<>();
  }

  public static final class Modifier {
    public long id;
    public String name = "";
    public boolean deleted;
  }

  /**
   * A billing edit (download type 2048): the visit inputs that trigger it (each non-empty list
   * must match; an answer trigger when answerQuestionId > 0) and the outputs that satisfy it.
   */
  public static final class Edit {
    public long id;
    public String shortName = "", description = "", whereToShowError = "";
    public List<Long> locations = new ArrayList<>(), demographics = new ArrayList<>(), diagnoses = new ArrayList<>(),
        secondaryDiagnoses = new ArrayList<>(), charges = new ArrayList<>(), secondaryCharges = new ArrayList<>();
    public long answerQuestionId, dateFrom, dateTo;
    public String answerValue = "";
    public List<Long> chargeOutputs = new ArrayList<>(), diagnosisOutputs = new ArrayList<>();
    public List<TemplateOutput> templateOutputs = new ArrayList<>();
  }

  public static final class TemplateOutput {
    public long templateId;
    public boolean isRequired;
  }

  /** Download type 262144; members are profile ids. */
  public static final class Group extends Synced {
    public long id;
    public int typeId = 1;
    public String name = "";
    public List<Long> members = new ArrayList<>();
    public boolean isActive = true, communityVisible, isProviderChatRouter, isPatientChatRouter;
  }

  public static final class SupportTopic {
    public long groupId;
    public String topic = "";
  }

  public static final class Patient extends Synced {
    public long id;
    public String fullName = "", clinicalNote = "", mrn = "", cellPhone = "", otherPcpNote = "", room = "";
    public int ssn, inviteStatus;
    public String dob;                    // yyyy-MM-dd in the data file
    public long dobMillis;
    public boolean isActive, isMale;
    /** Multi-census: census group id to the patient's rounding provider there; empty on a single census. */
    public Map<Long, Long> censusGroups = new LinkedHashMap<>();
    public long pcpId, owningProviderId, roundingProviderId, locationId, admitDateMillis, dischargeDateMillis;
    public Integer admitDaysAgo;          // data file only
    public List<CareMember> careTeam = new ArrayList<>();   // data file only; then held in the store's care team
  }

  /** Download type 32768, keyed by (patientId, relationshipType). */
  public static final class CareMember extends Synced {
    public long patientId, profileId;
    public int relationshipType = 1;
    public String name = "";
  }

  public static final class Appointment extends Synced {
    public long id, providerId, locationId, meetingId, patientId, startMillis, endMillis;
    public String description = "", chargeNote = "", diagnosisNote = "";
    public int day;                       // data file: days from today
    public String start = "09:00";        // data file: local time in the provider's zone
    public int minutes = 15;
    public List<Long> charges = new ArrayList<>(), diagnoses = new ArrayList<>();
  }

  public static final class Visit extends Synced {
    public long id, patientId, date, creatorId, locationId, referralId, assistedById, censusGroupId;
    public long messageCreationTimeOnServer;
    public int status = 1;                // 1 draft, 0 approved
    public String otherReferralNote = "", note = "", otherDiagnosisNote = "", otherProcedureNote = "", statusMessage = "";
    public List<Long> diagnoses = new ArrayList<>();
    public List<VisitCharge> charges = new ArrayList<>();
    public Integer daysAgo;               // data file only
  }

  public static final class VisitCharge {
    public long chargeId;
    public List<Long> modifiers = new ArrayList<>(), linkedDiagnoses = new ArrayList<>();
  }

  /** A document answer (download type 16384), keyed by patient, visit, template and question. */
  public static final class Answer extends Synced {
    public long documentId, patientId, visitId, templateId, questionId, updatedTime, updatedByProfileId;
    public String answerValue;
  }

  /** Download type 131072: one per user; an empty text means "not away". */
  public static final class AwayNotice extends Synced {
    public long profileId;
  }

  public static final class Conversation {
    public long id, closedBy;
    public Set<Long> profileIds = new LinkedHashSet<>();
    public List<Long> groupIds = new ArrayList<>();
    /** Invited contacts and patients, shown as pending participants. */
    public List<String> guestNames = new ArrayList<>();
  }

  public static final class Message extends Synced {
    public long id, conversationId, fromProfileId, createTime, aboutPatientId;
    public String body = "";
    public List<Long> attachmentIds = new ArrayList<>();
    public Set<Long> readBy = new LinkedHashSet<>(), deletedFor = new LinkedHashSet<>();
    /** The uploading device and its local row id, echoed to that device until it applied it. */
    public long originDeviceId, localMessageId;
    public boolean echoDone;
    /** Call metadata JSON per recipient profile (MEETING_STARTED). */
    public Map<Long, JsonObject> metadataByProfile = new HashMap<>();
  }

  public static final class Attachment {
    public long id, ownerProfileId, deviceId, clientId, patientId, visitId, createdTime;
    public String filename, uuid, mappingType = "MESSAGE";
    public transient byte[] bytes;
    public boolean deleted;
    /** Tags given on the server (patient attachments), listed with the attachment's metadata. */
    public List<AttachmentTag> tags = new ArrayList<>();
  }

  public static final class AttachmentTag {
    public long id, categoryId, order;
    public String name, color;
    public boolean canBeRemoved = true;
  }

  public static final class Call {
    public long id, conversationId, callerProfileId, messageId;
    public String roomName;
    public boolean video, ended;
    /** Profile id to state: "pending", "connected", "left". */
    public Map<Long, String> participants = new LinkedHashMap<>();
  }

  public static final class Device {
    public long id, profileId, createdTime;
    public String androidId, password, pushToken, hardware, publicKey;
    public boolean active = true;
    public long patientNext, patientLast, visitNext, visitLast, uniquesSeq;
    public final Map<Integer, Long> committed = new HashMap<>(), inflight = new HashMap<>();
    public final Set<Long> inflightEcho = new LinkedHashSet<>();
  }

  /** One parsed upload record; fields hold the values in the order the app wrote them. */
  public static final class Change {
    public int type;
    public long localChangeId, deviceId, profileId, receivedAt;
    public final Map<String, Object> fields = new LinkedHashMap<>();

    public long l(String k) { Object v = fields.get(k); return v == null ? 0 : ((Number) v).longValue(); }
    public int i(String k) { return (int) l(k); }
    public boolean b(String k) { return Boolean.TRUE.equals(fields.get(k)); }
    public String s(String k) { Object v = fields.get(k); return v == null ? null : v.toString(); }
    @SuppressWarnings("unchecked") public List<Long> list(String k) { Object v = fields.get(k); return v == null ? new ArrayList<>() : (List<Long>) v; }
    @Override public String toString() { return "Change" + type + fields; }
  }

  /** Anything posted to an /api endpoint worth checking later: support requests, contacts, call events, invites. */
  public static final class Posted {
    public String kind;
    public long profileId, deviceId, time;
    public JsonObject body;
    @Override public String toString() { return kind + " from " + profileId + ": " + body; }
  }
}
