// Stands in for the app's backend server: the in-memory practice store behind the replacement server.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Model.*;

/**
 * Holds a practice's data and what devices uploaded. Callers lock on the store for the whole of a
 * request. Every change takes a fresh {@link #nextSeq()} so devices receive it on their next sync.
 */
public final class Store {
  static final Gson GSON = new Gson();
  private static final long DAY = 86_400_000L;
  private static final int RANGE_SIZE = 1000;
  private static final Map<String, String> LATEST_OTP = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  final Practice practice;
  final Preferences preferences;
  final JsonObject userPreferencesDefaults;
  final Map<Long, Profile> profiles = new LinkedHashMap<>();
  final Map<Long, Location> locations = new LinkedHashMap<>();
  final Map<Long, Referral> referrals = new LinkedHashMap<>();
  final List<Diagnosis> diagnoses;
  final List<Charge> charges;
  final List<Grouping> chargeGroupings;
  final List<Modifier> modifiers;
  final List<Edit> edits;
  final Map<Long, JsonObject> templates = new LinkedHashMap<>();
  final Map<Long, Group> groups = new LinkedHashMap<>();
  final List<SupportTopic> supportTopics;
  final Map<Long, Patient> patients = new LinkedHashMap<>();
  final Map<String, CareMember> careTeam = new LinkedHashMap<>();
  final Map<Long, Appointment> appointments = new LinkedHashMap<>();
  final Map<Long, Visit> visits = new LinkedHashMap<>();
  final Map<String, Answer> answers = new LinkedHashMap<>();
  final Map<Long, AwayNotice> awayNotices = new LinkedHashMap<>();
  final Map<Long, Conversation> conversations = new LinkedHashMap<>();
  final Map<Long, Message> messages = new LinkedHashMap<>();
  final Map<Long, Attachment> attachments = new LinkedHashMap<>();
  final Map<String, byte[]> uploadsByUuid = new HashMap<>();
  final Map<Long, Call> calls = new LinkedHashMap<>();
  final Map<Long, Device> devices = new LinkedHashMap<>();
  final List<Change> changes = new ArrayList<>();
  final List<Posted> posted = new ArrayList<>();
  /** Versions of the all-or-nothing download types (2, 128, 256, 1024, 2048, 8192) and of the practice preferences (32). */
  final Map<Integer, Long> typeVersion = new HashMap<>();
  private final Map<Long, List<Long>> otpSentTimes = new HashMap<>();
  private final Map<Long, String> otpByProfile = new HashMap<>();

  private long seq;
  private long nextDeviceId = 1001, nextProfileId = 9000, nextMessageId = 50_000, nextConversationId = 7000;
  private long nextAttachmentId = 30_000, nextCallId = 800, nextDocumentId = 60_000;
  private long nextPatientRange = 1_000_000, nextVisitRange = 1_000_000;
  /** One active device per user: registering another phone needs the override. */
  boolean singleDevicePerUser = true;
  /** Upload and download URLs point back at this server (type 1) instead of the direct endpoints (type 0). */
  boolean urlFlow = true;

  Store(PracticeData d) {
    practice = d.practice;
    preferences = d.preferences;
    userPreferencesDefaults = d.userPreferences;
    diagnoses = d.diagnoses;
    charges = d.charges;
    chargeGroupings = d.chargeGroupings;
    modifiers = d.modifiers;
    edits = d.edits;
    supportTopics = d.supportTopics;
    for (int t : new int[] {2, 32, 128, 256, 1024, 2048, 8192}) typeVersion.put(t, nextSeq());
    for (Profile p : d.profiles) {
      if (p.messagingId == null) p.messagingId = "m" + p.id;
      p.userPreferences.putIfAbsent("isAway", "No");
      profiles.put(p.id, p);
      nextProfileId = Math.max(nextProfileId, p.id + 1);
      if (p.username != null) touchAway(p.id);
    }
    for (Location l : d.locations) { l.seq = nextSeq(); locations.put(l.id, l); }
    for (Referral r : d.referrals) { r.seq = nextSeq(); referrals.put(r.id, r); }
    for (JsonObject t : d.templates) templates.put(t.get("id").getAsLong(), t);
    for (Group g : d.groups) { g.seq = nextSeq(); groups.put(g.id, g); }
    LocalDate today = LocalDate.now(zone(0));
    for (Patient p : d.patients) {
      if (p.dob != null) p.dobMillis = LocalDate.parse(p.dob).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
      if (p.admitDaysAgo != null) p.admitDateMillis = today.minusDays(p.admitDaysAgo).atStartOfDay(zone(0)).toInstant().toEpochMilli();
      for (CareMember c : p.careTeam) { c.patientId = p.id; putCareMember(c); }
      p.careTeam = new ArrayList<>();
      p.seq = nextSeq();
      patients.put(p.id, p);
    }
    for (Appointment a : d.appointments) {
      ZonedDateTime start = LocalDate.now(zone(a.providerId)).plusDays(a.day).atTime(LocalTime.parse(a.start)).atZone(zone(a.providerId));
      a.startMillis = start.toInstant().toEpochMilli();
      a.endMillis = a.startMillis + a.minutes * 60_000L;
      a.seq = nextSeq();
      appointments.put(a.id, a);
    }
    for (Visit v : d.visits) {
      if (v.daysAgo != null) v.date = System.currentTimeMillis() - v.daysAgo * DAY;
      v.messageCreationTimeOnServer = System.currentTimeMillis();
      v.seq = nextSeq();
      visits.put(v.id, v);
    }
  }

  static Store load(Path dataFile) throws IOException {
    if (dataFile == null) {
      Path local = Path.of("stubs/data/practice.json");
      if (Files.exists(local)) {
        dataFile = local;
      } else {
        try (InputStream in = Store.class.getResourceAsStream("/stubs/data/practice.json")) {
          if (in == null) throw new IOException("No data file: stubs/data/practice.json");
          return new Store(GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), PracticeData.class));
        }
      }
    }
    return new Store(GSON.fromJson(Files.readString(dataFile), PracticeData.class));
  }

  long nextSeq() {
    return ++seq;
  }

  long currentSeq() {
    return seq;
  }

  ZoneId zone(long profileId) {
    Profile p = profiles.get(profileId);
    if (p == null) p = profiles.values().stream().filter(x -> x.username != null).findFirst().orElse(null);
    return ZoneId.of(p == null ? "America/New_York" : p.timeZone);
  }

  void bumpType(int type) {
    typeVersion.put(type, nextSeq());
  }

  // ---------------------------------------------------------------- users, devices and auth

  /** The device auth token of util/PmdPasswordHash: upper-case hex HMAC-SHA1 with the app's literal strings. */
  static String token(String password, long deviceId) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(("HMAC_KEY_PREFIX_PLACEHOLDER" + deviceId + "HMAC_KEY_SUFFIX_PLACEHOLDER").getBytes(), "HmacSHA1"));
      byte[] digest = mac.doFinal(("PEPPER_PREFIX_PLACEHOLDER" + password + "PEPPER_MIDDLE_PLACEHOLDER" + deviceId + "PEPPER_SUFFIX_PLACEHOLDER").getBytes());
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02X", b));
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  Profile userByName(String username) {
    for (Profile p : profiles.values()) {
      if (p.username != null && p.username.equalsIgnoreCase(username)) return p;
    }
    return null;
  }

  /** True if another active device (a different phone) is registered for this user. */
  boolean hasOtherDevice(long profileId, String androidId) {
    if (!singleDevicePerUser) return false;
    for (Device d : devices.values()) {
      if (d.active && d.profileId == profileId && !Objects.equals(d.androidId, androidId)) return true;
    }
    return false;
  }

  /** Creates a device; the user's other devices on the same phone, or all of them on override, stop working (409). */
  Device newDevice(long profileId, String androidId, String password, boolean override) {
    for (Device d : devices.values()) {
      if (d.profileId == profileId && (override || Objects.equals(d.androidId, androidId))) d.active = false;
    }
    Device d = new Device();
    d.id = nextDeviceId++;
    d.profileId = profileId;
    d.androidId = androidId;
    d.password = password;
    d.createdTime = System.currentTimeMillis();
    devices.put(d.id, d);
    resetDevice(d);
    return d;
  }

  /** An initial sync starts from nothing: every type is sent again, with fresh id ranges. */
  void resetDevice(Device d) {
    d.committed.clear();
    d.inflight.clear();
    d.inflightEcho.clear();
    d.uniquesSeq = nextSeq();
  }

  /** Hands the device fresh patient and visit id ranges (download type 4). */
  void allocateRanges(Device d) {
    d.patientNext = nextPatientRange;
    d.patientLast = nextPatientRange + RANGE_SIZE - 1;
    nextPatientRange += RANGE_SIZE;
    d.visitNext = nextVisitRange;
    d.visitLast = nextVisitRange + RANGE_SIZE - 1;
    nextVisitRange += RANGE_SIZE;
  }

  /** Called with each patient or visit id a device uploads; asks for new ranges when one is nearly used up. */
  void noteIdUsed(Device d, long id, boolean patient) {
    long last = patient ? d.patientLast : d.visitLast;
    long first = last - RANGE_SIZE + 1;
    if (id >= first && id <= last && id > last - RANGE_SIZE / 10 && d.committed.getOrDefault(4, 0L) >= d.uniquesSeq) {
      d.uniquesSeq = nextSeq();
    }
  }

  void commit(Device d, int type) {
    Long v = d.inflight.remove(type);
    if (v != null) d.committed.put(type, Math.max(v, d.committed.getOrDefault(type, 0L)));
    if (type == 4096) {
      for (long id : d.inflightEcho) {
        Message m = messages.get(id);
        if (m != null) m.echoDone = true;
      }
      d.inflightEcho.clear();
    }
  }

  // ---------------------------------------------------------------- one-time codes

  /** The latest one-time code sent to a phone number or profile id (as a decimal string). */
  static String latestOtp(String phoneOrProfileId) {
    return LATEST_OTP.get(digits(phoneOrProfileId));
  }

  /** Generates a code for the profile, or returns null when more than five were asked for in ten minutes. */
  String newOtp(Profile p) {
    long now = System.currentTimeMillis();
    List<Long> times = otpSentTimes.computeIfAbsent(p.id, k -> new ArrayList<>());
    times.removeIf(t -> t < now - 600_000);
    if (times.size() >= 5) return null;
    times.add(now);
    String code = String.format("%06d", random.nextInt(1_000_000));
    otpByProfile.put(p.id, code);
    LATEST_OTP.put(String.valueOf(p.id), code);
    if (p.phone != null) LATEST_OTP.put(digits(p.phone), code);
    System.out.println("stubserver: one-time code for profile " + p.id + " (" + p.phone + "): " + code);
    String file = System.getProperty("stubserver.otpFile");
    if (file != null) {
      try {
        Files.writeString(Path.of(file), p.id + " " + p.phone + " " + code + "\n", StandardCharsets.UTF_8,
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
      } catch (IOException e) {
        System.err.println("stubserver: cannot write " + file + ": " + e);
      }
    }
    return code;
  }

  boolean otpMatches(long profileId, String code) {
    return code != null && code.equals(otpByProfile.get(profileId));
  }

  void consumeOtp(long profileId) {
    otpByProfile.remove(profileId);
  }

  static String digits(String s) {
    if (s == null) return "";
    String d = s.replaceAll("[^0-9]", "");
    return d.length() > 10 ? d.substring(d.length() - 10) : d;
  }

  long newProfileId() {
    return nextProfileId++;
  }

  // ---------------------------------------------------------------- practice records

  static String careKey(long patientId, int relationshipType) {
    return patientId + "/" + relationshipType;
  }

  void putCareMember(CareMember c) {
    c.seq = nextSeq();
    careTeam.put(careKey(c.patientId, c.relationshipType), c);
  }

  void touchAway(long profileId) {
    AwayNotice a = awayNotices.computeIfAbsent(profileId, k -> new AwayNotice());
    a.profileId = profileId;
    a.seq = nextSeq();
  }

  /** Finds the answer record for (patient, visit, template, question) or makes one. */
  Answer answer(long patientId, long visitId, long templateId, long questionId) {
    return answers.computeIfAbsent(patientId + "/" + visitId + "/" + templateId + "/" + questionId, k -> {
      Answer a = new Answer();
      a.patientId = patientId;
      a.visitId = visitId;
      a.templateId = templateId;
      a.questionId = questionId;
      for (Answer other : answers.values()) {
        if (other.patientId == patientId && other.visitId == visitId && other.templateId == templateId) a.documentId = other.documentId;
      }
      if (a.documentId == 0) a.documentId = nextDocumentId++;
      return a;
    });
  }

  JsonObject templateQuestion(long templateId, long questionId) {
    JsonObject t = templates.get(templateId);
    if (t != null && t.has("questions")) {
      for (var q : t.getAsJsonArray("questions")) {
        if (q.getAsJsonObject().get("id").getAsLong() == questionId) return q.getAsJsonObject();
      }
    }
    return new JsonObject();
  }

  // ---------------------------------------------------------------- messaging

  /** The profile ids a conversation reaches: its members plus the members of its groups. */
  List<Long> recipients(Conversation c) {
    List<Long> ids = new ArrayList<>(c.profileIds);
    for (long g : c.groupIds) {
      Group group = groups.get(g);
      if (group != null) for (long m : group.members) if (!ids.contains(m)) ids.add(m);
    }
    return ids;
  }

  /** Reuses a conversation with exactly these members, groups and guests, or starts one. */
  Conversation conversationFor(List<Long> profileIds, List<Long> groupIds, List<String> guests) {
    for (Conversation c : conversations.values()) {
      if (c.profileIds.equals(new java.util.LinkedHashSet<>(profileIds)) && c.groupIds.equals(groupIds) && c.guestNames.equals(guests)) return c;
    }
    Conversation c = new Conversation();
    c.id = nextConversationId++;
    c.profileIds.addAll(profileIds);
    c.groupIds.addAll(groupIds);
    c.guestNames.addAll(guests);
    conversations.put(c.id, c);
    return c;
  }

  Message addMessage(Conversation c, long fromProfileId, String body) {
    Message m = new Message();
    m.id = nextMessageId++;
    m.conversationId = c.id;
    m.fromProfileId = fromProfileId;
    m.body = body == null ? "" : body;
    m.createTime = System.currentTimeMillis();
    m.readBy.add(fromProfileId);
    m.seq = nextSeq();
    messages.put(m.id, m);
    return m;
  }

  /** Re-sends the newest message of a conversation, which carries its closed state. */
  void touchConversation(long conversationId) {
    Message newest = null;
    for (Message m : messages.values()) if (m.conversationId == conversationId) newest = m;
    if (newest != null) newest.seq = nextSeq();
  }

  Attachment newAttachment(Device d, long clientId, String filename, byte[] bytes) {
    Attachment a = new Attachment();
    a.id = nextAttachmentId++;
    a.deviceId = d.id;
    a.ownerProfileId = d.profileId;
    a.clientId = clientId;
    a.filename = filename;
    a.bytes = bytes;
    a.createdTime = System.currentTimeMillis();
    attachments.put(a.id, a);
    return a;
  }

  Call newCall(long callerProfileId, boolean video) {
    Call c = new Call();
    c.id = nextCallId++;
    c.callerProfileId = callerProfileId;
    c.video = video;
    c.roomName = "room-" + c.id + "-" + Long.toHexString(random.nextLong());
    calls.put(c.id, c);
    return c;
  }

  Posted post(String kind, Device d, JsonObject body) {
    Posted p = new Posted();
    p.kind = kind;
    p.profileId = d == null ? 0 : d.profileId;
    p.deviceId = d == null ? 0 : d.id;
    p.time = System.currentTimeMillis();
    p.body = body;
    posted.add(p);
    return p;
  }

  String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }
}
