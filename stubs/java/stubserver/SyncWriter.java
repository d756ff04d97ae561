// Stands in for the app's backend server: writes the binary getServerChanges download stream.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Model.*;

/**
 * Builds a device's download: blocks of {@code i32 dataType} + payload, in an order where each
 * block only relies on earlier ones. Field order follows the app's readers (sync/DataPipe and each
 * record class's createFromData). Per-record types send what changed since the device's
 * acknowledged cursor; all-or-nothing types send their full set when their version moved.
 */
final class SyncWriter {
  static final int[] ORDER = {4, 32, 2, 1, 8, 128, 1024, 256, 2048, 8192, 262144, 131072, 16, 32768, 64, 512, 16384, 4096};

  private final Store s;

  SyncWriter(Store s) {
    this.s = s;
  }

  /** The response body for one getServerChanges request; keep[0] is set when records were held back. */
  byte[] serverChanges(Device d, int maxRecords, boolean[] keep) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    Profile me = s.profiles.get(d.profileId);
    d.inflight.clear();
    d.inflightEcho.clear();
    for (int type : ORDER) {
      long committed = d.committed.getOrDefault(type, 0L);
      if (type == 4) {
        if (d.uniquesSeq <= committed) continue;
        s.allocateRanges(d);
        out.writeInt(4);
        out.writeInt((int) d.patientNext);
        out.writeInt((int) d.patientLast);
        out.writeInt((int) d.visitNext);
        out.writeInt((int) d.visitLast);
        out.writeInt((int) me.id);
        d.inflight.put(4, d.uniquesSeq);
      } else if (type == 32) {
        long version = Math.max(s.typeVersion.get(32), me.prefsSeq);
        if (version <= committed) continue;
        out.writeInt(32);
        writePreferences(out, me);
        d.inflight.put(32, version);
      } else if (s.typeVersion.containsKey(type)) {
        long version = s.typeVersion.get(type);
        if (version <= committed) continue;
        out.writeInt(type);
        writeAll(out, type);
        d.inflight.put(type, version);
      } else {
        List<Synced> pending = new ArrayList<>();
        for (Synced r : records(type, me)) {
          boolean tombstone = r.deleted || (r instanceof Message && ((Message) r).deletedFor.contains(me.id));
          if (r.seq > committed && !(tombstone && committed == 0)) pending.add(r);
        }
        if (pending.isEmpty()) continue;
        pending.sort(Comparator.comparingLong(r -> r.seq));
        boolean truncated = pending.size() > maxRecords;
        if (truncated) {
          pending = pending.subList(0, maxRecords);
          keep[0] = true;
        }
        out.writeInt(type);
        out.writeInt(pending.size());
        for (Synced r : pending) writeRecord(out, type, r, d, me);
        d.inflight.put(type, truncated ? pending.get(pending.size() - 1).seq : s.currentSeq());
      }
    }
    return bytes.toByteArray();
  }

  /** The records of a per-record type that this user may see. */
  private Collection<? extends Synced> records(int type, Profile me) {
    switch (type) {
      case 1: return s.locations.values();
      case 8: return s.referrals.values();
      case 16: return s.patients.values();
      case 64: return s.visits.values();
      case 512: return s.appointments.values();
      case 16384: return s.answers.values();
      case 32768: return s.careTeam.values();
      case 131072: return s.awayNotices.values();
      case 262144: return s.groups.values();
      case 4096: {
        List<Synced> mine = new ArrayList<>();
        for (Message m : s.messages.values()) {
          if (s.recipients(s.conversations.get(m.conversationId)).contains(me.id)) mine.add(m);
        }
        return mine;
      }
      default: throw new IllegalArgumentException("type " + type);
    }
  }

  // ---------------------------------------------------------------- all-or-nothing types

  private void writeAll(DataOutputStream out, int type) throws IOException {
    switch (type) {
      case 2: // data/Profile.createFromData
        out.writeInt(s.profiles.size());
        for (Profile p : s.profiles.values()) {
          out.writeInt((int) p.id);
          out.writeUTF(p.name);
          out.writeUTF(nz(p.credentials));
          out.writeUTF(nz(p.timeZone));
          out.writeInt(p.roleId);
          out.writeInt(p.isDisabled ? 1 : 0);
          out.writeBoolean(p.isMessageable);
          out.writeBoolean(p.isPendingInvite);
          JsonObject meta = new JsonObject();
          meta.addProperty("isProvider", p.roleId != 30);
          meta.addProperty("contactType", p.contactType);
          meta.addProperty("messagingId", p.messagingId);
          meta.add("profileIds", longs(List.of(p.id)));
          meta.addProperty("version", "1");
          JsonArray practices = new JsonArray();
          practices.add(s.practice.name);
          meta.add("practiceNames", practices);
          JsonObject community = new JsonObject();
          community.addProperty("communityId", 0);
          community.addProperty("communityName", "");
          meta.add("communityMeta", community);
          sbytes(out, meta.toString());
        }
        break;
      case 128: // data/DiagnosisCode.createFromData
        out.writeInt(s.diagnoses.size());
        for (Diagnosis x : s.diagnoses) {
          out.writeInt((int) x.id);
          out.writeUTF(x.shortName);
          out.writeBoolean(x.deleted);
          out.writeUTF(x.longName);
          out.writeInt(x.suggested.size());
          for (long id : x.suggested) out.writeLong(id);
        }
        break;
      case 1024: // data/Modifier.createFromData
        out.writeInt(s.modifiers.size());
        for (Modifier x : s.modifiers) {
          out.writeInt((int) x.id);
          out.writeUTF(x.name);
          out.writeBoolean(x.deleted);
        }
        break;
      case 256: // DataPipe.readServerProcedures, then data/ChargeCode.createFromData
        out.writeBoolean(!s.chargeGroupings.isEmpty());
        if (!s.chargeGroupings.isEmpty()) {
          out.writeInt(s.chargeGroupings.size());
          for (Grouping g : s.chargeGroupings) {
            out.writeLong(g.id);
            out.writeUTF(g.name);
            out.writeBoolean(!g.members.isEmpty());
            if (!g.members.isEmpty()) {
              out.writeInt(g.members.size());
              for (long id : g.members) out.writeLong(id);
            }
          }
        }
        out.writeInt(s.charges.size());
        for (Charge x : s.charges) {
          out.writeInt((int) x.id);
          out.writeUTF(x.name);
          out.writeBoolean(x.isDischarge);
          out.writeBoolean(x.isConsult);
          out.writeBoolean(x.doNotMarkPatientAsSeen);
          out.writeChar(x.badge == null || x.badge.isEmpty() ? ' ' : x.badge.charAt(0));
          out.writeBoolean(x.deleted);
          out.writeUTF(x.longName);
        }
        break;
      case 2048: // data/Edit.createFromData
        out.writeInt(s.edits.size());
        for (Edit x : s.edits) {
          out.writeInt((int) x.id);
          out.writeUTF(x.shortName);
          out.writeUTF(x.description);
          out.writeUTF(x.whereToShowError);
          for (List<Long> ids : List.of(x.locations, x.demographics, x.diagnoses, x.secondaryDiagnoses, x.charges, x.secondaryCharges)) {
            out.writeInt(ids.size());
            for (long id : ids) out.writeInt((int) id);
          }
          out.writeInt(0);                       // age triggers: none held
          out.writeBoolean(x.answerQuestionId > 0);
          if (x.answerQuestionId > 0) {
            out.writeLong(x.answerQuestionId);
            out.writeUTF(x.answerValue);
          }
          out.writeLong(x.dateFrom);
          out.writeLong(x.dateTo);
          for (List<Long> ids : List.of(x.chargeOutputs, x.diagnosisOutputs)) {
            out.writeInt(ids.size());
            for (long id : ids) out.writeInt((int) id);
          }
          out.writeInt(x.templateOutputs.size());
          for (TemplateOutput t : x.templateOutputs) {
            out.writeLong(t.templateId);
            out.writeBoolean(t.isRequired);
          }
        }
        break;
      case 8192: // data/Template.createFromData
        out.writeInt(s.templates.size());
        for (JsonObject t : s.templates.values()) out.writeUTF(t.toString());
        break;
      default: throw new IllegalArgumentException("type " + type);
    }
  }

  /** data/Preferences.createFromData, then UserPreferencesManager.saveNewPreferencesFromSyncDown. */
  private void writePreferences(DataOutputStream out, Profile me) throws IOException {
    Preferences p = s.preferences;
    int[] values = {p.autoSyncFrequencySeconds, b(p.isMrnMandatory), b(p.isSsnHidden), 0, b(p.isMrnHidden),
        b(p.isDobOptional), 0, b(p.isCptClear), 0, b(p.disableProviderFilter), p.censusSortOrder,
        p.patientsShouldBeVisitedEveryXDays, p.showOldAppointmentsForXDays, b(p.allowReviewAndApproveOnDevice),
        b(p.allowMessageCompose)};
    for (int v : values) out.writeInt(v);
    JsonObject json = s.userPreferencesDefaults.deepCopy();
    json.addProperty("productLine", me.productLine);
    json.addProperty("messagingId", me.messagingId);
    for (var e : me.userPreferences.entrySet()) {
      if (e.getKey().equals("videoCallingEnabled") || e.getKey().equals("showMessageContentInNotifications")) {
        json.addProperty(e.getKey(), "Yes".equals(e.getValue()));
      } else {
        json.addProperty(e.getKey(), e.getValue());
      }
    }
    // "-" (use the group default) goes down blank: the app then stores the company default as the value.
    for (String k : new String[] {"messageReminderTimingSMS", "messageReminderTimingVoice", "messageReminderTimingEmail"}) {
      if (json.has(k) && json.get(k).isJsonPrimitive() && "-".equals(json.get(k).getAsString())) json.addProperty(k, "");
    }
    sbytes(out, json.toString());
  }

  // ---------------------------------------------------------------- per-record types

  private void writeRecord(DataOutputStream out, int type, Synced r, Device d, Profile me) throws IOException {
    switch (type) {
      case 1: { // data/Location.createFromDataIncludingDeletedStatus
        Location x = (Location) r;
        out.writeBoolean(x.deleted);
        out.writeInt((int) x.id);
        out.writeUTF(x.name);
        out.writeUTF(nz(x.placeOfServiceCode));
        break;
      }
      case 8: { // data/Referral.createFromData
        Referral x = (Referral) r;
        out.writeBoolean(x.deleted);
        out.writeInt((int) x.id);
        if (!x.deleted) {
          out.writeUTF(x.name);
          out.writeBoolean(x.isMessageable);
        }
        break;
      }
      case 16: writePatient(out, (Patient) r); break;
      case 64: writeVisit(out, (Visit) r); break;
      case 512: writeAppointment(out, (Appointment) r); break;
      case 32768: { // data/CarePerson.createFromData
        CareMember x = (CareMember) r;
        out.writeBoolean(x.deleted);
        out.writeInt((int) x.patientId);
        out.writeInt(x.relationshipType);
        if (!x.deleted) {
          out.writeLong(x.profileId);
          if (x.profileId == 1) sbytes(out, x.name);
        }
        break;
      }
      case 16384: { // DataPipe: QuestionDownloadJson
        Answer a = (Answer) r;
        JsonObject t = s.templates.getOrDefault(a.templateId, new JsonObject());
        JsonObject q = s.templateQuestion(a.templateId, a.questionId);
        Profile by = s.profiles.get(a.updatedByProfileId);
        JsonObject json = new JsonObject();
        json.addProperty("documentId", a.documentId);
        json.addProperty("visitId", a.visitId);
        json.addProperty("patientId", a.patientId);
        json.addProperty("templateId", a.templateId);
        json.addProperty("protocolVersion", 2);
        json.addProperty("questionId", a.questionId);
        json.addProperty("ordering", q.has("ordering") ? q.get("ordering").getAsInt() : 0);
        json.addProperty("questionLabel", q.has("label") ? q.get("label").getAsString() : "");
        json.addProperty("isShowOnCensus", q.has("isShowOnCensus") && q.get("isShowOnCensus").getAsBoolean());
        json.addProperty("answerValue", a.answerValue);
        json.addProperty("defaultValue", q.has("defaultValue") ? q.get("defaultValue").getAsString() : "");
        json.addProperty("updatedTimeServerTimestamp", a.updatedTime);
        json.addProperty("updatedByPersonString", by == null ? "" : by.name);
        json.addProperty("documentTitle", t.has("label") ? t.get("label").getAsString() : "");
        json.addProperty("isDocumentShared", t.has("isShared") && t.get("isShared").getAsBoolean());
        out.writeBoolean(false);
        sbytes(out, json.toString());
        break;
      }
      case 131072: { // DataPipe + data/AwayMessage.createFromData
        Profile p = s.profiles.get(((AwayNotice) r).profileId);
        String text = p.userPreferences.get("awayCustomMessage");
        out.writeBoolean(false);
        out.writeLong(0);
        out.writeUTF(p.messagingId);
        sbytes(out, !p.isAway() ? "" : text == null || text.isBlank() ? "Away" : text);
        sbytes(out, "");
        break;
      }
      case 262144: { // data/Group.createFromData, data/GroupMember.createFromData
        Group g = (Group) r;
        out.writeBoolean(false);
        out.writeInt((int) g.id);
        out.writeBoolean(g.deleted);
        out.writeInt(g.typeId);
        sbytes(out, g.name);
        List<Profile> members = new ArrayList<>();
        for (long id : g.members) if (s.profiles.containsKey(id)) members.add(s.profiles.get(id));
        out.writeInt(members.size());
        for (Profile p : members) {
          out.writeInt((int) p.id);
          out.writeUTF(p.messagingId);
          sbytes(out, initials(p.name));
          sbytes(out, p.name);
          out.writeInt(p.roleId);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("isActive", g.isActive);
        meta.addProperty("communityVisible", g.communityVisible);
        meta.add("companyIds", longs(List.of(s.practice.companyId)));
        meta.addProperty("isProviderChatRouter", g.isProviderChatRouter);
        meta.addProperty("isPatientChatRouter", g.isPatientChatRouter);
        sbytes(out, meta.toString());
        break;
      }
      case 4096: writeMessage(out, (Message) r, d, me); break;
      default: throw new IllegalArgumentException("type " + type);
    }
  }

  /** data/Patient.createFromData, with the patient's census group entries (none on a single census). */
  private void writePatient(DataOutputStream out, Patient p) throws IOException {
    out.writeBoolean(p.deleted);
    out.writeInt((int) p.id);
    if (p.deleted) return;
    out.writeUTF(nz(p.clinicalNote));
    out.writeInt(p.ssn);
    out.writeUTF(nz(p.mrn));
    out.writeBoolean(p.isActive);
    out.writeLong(p.dobMillis);
    out.writeBoolean(p.isMale);
    out.writeUTF(nz(p.cellPhone));
    out.writeInt(p.inviteStatus);
    out.writeUTF(nz(p.fullName));
    out.writeInt((int) p.pcpId);
    out.writeUTF(nz(p.otherPcpNote));
    out.writeInt((int) p.owningProviderId);
    out.writeInt(p.censusGroups.size());
    for (Map.Entry<Long, Long> g : p.censusGroups.entrySet()) {
      out.writeInt(g.getKey().intValue());
      out.writeInt(g.getValue().intValue());
    }
    if (p.isActive) {
      out.writeInt((int) p.roundingProviderId);
      out.writeLong(p.admitDateMillis);
      out.writeLong(p.dischargeDateMillis);
      out.writeUTF(nz(p.room));
      out.writeInt((int) p.locationId);
    }
  }

  /** data/Visit.createFromData. */
  private void writeVisit(DataOutputStream out, Visit v) throws IOException {
    out.writeBoolean(v.deleted);
    out.writeInt((int) v.id);
    if (v.deleted) return;
    out.writeInt((int) v.patientId);
    out.writeLong(v.date);
    out.writeInt((int) v.creatorId);
    out.writeInt((int) v.locationId);
    out.writeInt((int) v.referralId);
    out.writeUTF(nz(v.otherReferralNote));
    out.writeUTF(nz(v.note));
    out.writeInt(v.diagnoses.size());
    for (long id : v.diagnoses) out.writeInt((int) id);
    out.writeUTF(nz(v.otherDiagnosisNote));
    out.writeInt(v.charges.size());
    for (VisitCharge c : v.charges) {
      out.writeInt((int) c.chargeId);
      out.writeInt(c.modifiers.size());
      for (long id : c.modifiers) out.writeInt((int) id);
      out.writeInt(c.linkedDiagnoses.size());
      for (long id : c.linkedDiagnoses) out.writeInt((int) id);
    }
    out.writeUTF(nz(v.otherProcedureNote));
    out.writeInt((int) v.assistedById);
    out.writeInt(v.status);
    out.writeUTF(nz(v.statusMessage));
    out.writeInt((int) v.censusGroupId);
    out.writeLong(v.messageCreationTimeOnServer);
  }

  /** data/Appointment.createFromData. */
  private void writeAppointment(DataOutputStream out, Appointment a) throws IOException {
    out.writeBoolean(a.deleted);
    out.writeInt((int) a.id);
    if (a.deleted) return;
    for (long v : new long[] {a.providerId, a.locationId, a.meetingId, a.patientId}) out.writeInt((int) v);
    out.writeLong(a.startMillis);
    out.writeLong(a.endMillis);
    out.writeUTF(nz(a.description));
    out.writeInt(0);      // ignored by the reader
    out.writeInt(0);      // recurrence type: none
    out.writeLong(0);     // recurrence end
    out.writeInt(0);      // recurrence exceptions
    out.writeInt(a.charges.size());
    for (long id : a.charges) out.writeLong(id);
    sbytes(out, nz(a.chargeNote));
    out.writeInt(a.diagnoses.size());
    for (long id : a.diagnoses) out.writeLong(id);
    sbytes(out, nz(a.diagnosisNote));
  }

  /** data/PMDMessage.createFromData, or DataPipe's deleted-message form; rendered for this user. */
  private void writeMessage(DataOutputStream out, Message m, Device d, Profile me) throws IOException {
    Conversation c = s.conversations.get(m.conversationId);
    if (m.deletedFor.contains(me.id)) {
      out.writeBoolean(true);
      out.writeInt((int) m.id);
      out.writeLong(c.id);
      out.writeLong(c.closedBy);
      out.writeLong(0);
      if (c.closedBy > 0) sbytes(out, patientMeta(null, c.closedBy));
      return;
    }
    Profile from = s.profiles.get(m.fromProfileId);
    JsonObject fromJson = new JsonObject();
    fromJson.addProperty("name", from.name);
    fromJson.addProperty("uniqueId", String.valueOf(from.id));
    fromJson.addProperty("messagingId", from.messagingId);
    out.writeBoolean(false);
    out.writeInt((int) m.id);
    out.writeUTF(fromJson.toString());
    sbytes(out, m.body);
    out.writeLong(m.createTime);
    out.writeBoolean(m.readBy.contains(me.id));
    out.writeLong(c.id);
    out.writeBoolean(m.fromProfileId == me.id);
    out.writeBoolean(false);
    out.writeUTF(participants(c, m));
    long localId = m.originDeviceId == d.id && !m.echoDone ? m.localMessageId : 0;
    if (localId != 0) d.inflightEcho.add(m.id);
    out.writeLong(localId);
    out.writeBoolean(!m.attachmentIds.isEmpty());
    if (!m.attachmentIds.isEmpty()) out.writeUTF(attachmentsDown(m));
    out.writeLong(m.aboutPatientId);
    if (m.aboutPatientId > 0) sbytes(out, patientMeta(s.patients.get(m.aboutPatientId), 0));
    out.writeLong(c.closedBy);
    out.writeLong(0);     // charting patient: none
    if (c.closedBy > 0) sbytes(out, patientMeta(null, c.closedBy));
    out.writeLong(0);     // group conversation id: ordinary conversation
    JsonObject metadata = m.metadataByProfile.get(me.id);
    out.writeBoolean(metadata != null);
    if (metadata != null) sbytes(out, metadata.toString());
  }

  /** The v2 participants display JSON (MessagesTableHelper.parseConversationParticipantsDisplayJSON). */
  private String participants(Conversation c, Message m) {
    JsonArray list = new JsonArray();
    for (long id : s.recipients(c)) {
      Profile p = s.profiles.get(id);
      if (p == null) continue;
      long groupId = 0;
      if (!c.profileIds.contains(id)) {
        for (long g : c.groupIds) if (s.groups.containsKey(g) && s.groups.get(g).members.contains(id)) groupId = g;
      }
      list.add(participant(p.name, p.isPendingInvite, p.roleId != 30, m.readBy.contains(id), p.messagingId, groupId));
    }
    for (String guest : c.guestNames) list.add(participant(guest, true, false, false, "", 0));
    JsonObject json = new JsonObject();
    json.add("participants.v2", list);
    json.add("groupIds", longs(c.groupIds));
    return json.toString();
  }

  private static JsonObject participant(String name, boolean pending, boolean provider, boolean read, String messagingId, long groupId) {
    JsonObject o = new JsonObject();
    o.addProperty("name", name);
    o.addProperty("isPending", pending);
    o.addProperty("isProvider", provider);
    o.addProperty("readMessage", read);
    o.addProperty("messagingId", messagingId);
    o.addProperty("groupId", groupId);
    return o;
  }

  private String attachmentsDown(Message m) {
    JsonArray list = new JsonArray();
    for (long id : m.attachmentIds) {
      Attachment a = s.attachments.get(id);
      if (a == null) continue;
      JsonObject o = new JsonObject();
      o.addProperty("id", a.id);
      o.addProperty("companyId", s.practice.companyId);
      o.addProperty("creatorProfileId", a.ownerProfileId);
      o.addProperty("createdTime", a.createdTime);
      o.addProperty("filename", a.filename);
      o.addProperty("sizeInBytes", a.bytes == null ? 0 : a.bytes.length);
      o.addProperty("fileStorageId", a.uuid);
      o.addProperty("doNotAutomaticallyDownload", false);
      list.add(o);
    }
    JsonObject json = new JsonObject();
    json.add("attachments", list);
    return json.toString();
  }

  /** data/json/PatientMetaJson: the patient a message is about, or only who closed the conversation. */
  private String patientMeta(Patient p, long closedBy) {
    JsonObject o = new JsonObject();
    o.addProperty("name", p == null ? "" : p.fullName);
    o.addProperty("dob", p == null || p.dobMillis == 0 ? "" : Instant.ofEpochMilli(p.dobMillis).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString());
    o.add("messagingIds", new JsonArray());
    o.addProperty("mrn", p == null ? "" : nz(p.mrn));
    o.addProperty("sex", p == null ? "" : p.isMale ? "M" : "F");
    Profile closer = s.profiles.get(closedBy);
    o.addProperty("closedByName", closer == null ? "" : closer.name);
    o.addProperty("version_code", 9930);
    return o.toString();
  }

  // ---------------------------------------------------------------- primitives

  /** PMDUtils.writeBytesForSync: i32 byte length, then the string in "UTF-16" (BOM + big-endian). */
  static void sbytes(DataOutputStream out, String value) throws IOException {
    byte[] b = nz(value).getBytes("UTF-16");
    out.writeInt(b.length);
    out.write(b);
  }

  static String nz(String s) {
    return s == null ? "" : s;
  }

  private static int b(boolean v) {
    return v ? 1 : 0;
  }

  static JsonArray longs(Collection<Long> values) {
    JsonArray a = new JsonArray();
    for (long v : values) a.add(v);
    return a;
  }

  /** First letters of the first and last name of "Last, First". */
  static String initials(String name) {
    String[] parts = nz(name).split(",", 2);
    String first = parts.length > 1 ? parts[1].trim() : "";
    String last = parts[0].trim();
    return (first.isEmpty() ? "" : first.substring(0, 1)) + (last.isEmpty() ? "" : last.substring(0, 1));
  }
}
