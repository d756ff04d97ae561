// Stands in for the app's backend server: applies a device's uploaded changes to the practice store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Model.*;

/**
 * Applies parsed upload records in order and builds the clientChanges reply
 * (sync/IncrementalSyncJsonResponse). Each change bumps the records it touches, so the uploading
 * device gets the server's copy back and the other devices concerned get it on their next sync.
 */
final class Uploads {
  private final Store s;

  Uploads(Store s) {
    this.s = s;
  }

  /** Stores the changes and returns the reply JSON; every parsed record is acknowledged. */
  String apply(Device d, List<Change> changes) {
    Profile me = s.profiles.get(d.profileId);
    long now = System.currentTimeMillis();
    JsonArray ids = new JsonArray();
    JsonArray answerAcks = new JsonArray();
    JsonObject visitTimes = new JsonObject();
    for (Change c : changes) {
      c.deviceId = d.id;
      c.profileId = me.id;
      c.receivedAt = now;
      s.changes.add(c);
      try {
        apply(d, me, c, now, answerAcks, visitTimes);
      } catch (RuntimeException e) {
        System.err.println("stubserver: could not apply " + c + ": " + e);
      }
      ids.add(c.localChangeId);
    }
    JsonObject reply = new JsonObject();
    reply.add("clientChangeIdsReceived", ids);
    reply.add("questionAnswerAcks", answerAcks);
    reply.addProperty("updatedBy", me.name);
    reply.add("newVisitIdTimestamps", visitTimes);
    return reply.toString();
  }

  private void apply(Device d, Profile me, Change c, long now, JsonArray answerAcks, JsonObject visitTimes) {
    int t = c.type;
    if (t >= 0 && t <= 15) {
      patient(d, c);
    } else if (t == 16 || t == 64) {
      Visit v = s.visits.get(c.l("visitId"));
      if (v == null || v.deleted) {
        v = new Visit();
        v.id = c.l("visitId");
        v.creatorId = me.id;
        v.messageCreationTimeOnServer = now;
        s.visits.put(v.id, v);
        visitTimes.addProperty(String.valueOf(v.id), now);
      }
      v.patientId = c.l("patientId");
      v.date = c.l("date");
      v.locationId = c.l("locationId");
      v.referralId = c.l("referralId");
      v.otherReferralNote = c.s("otherReferralNote");
      v.note = c.s("note");
      v.diagnoses = c.list("diagnoses");
      v.otherDiagnosisNote = c.s("otherDiagnosisNote");
      @SuppressWarnings("unchecked") List<VisitCharge> charges = (List<VisitCharge>) c.fields.get("charges");
      v.charges = charges;
      v.otherProcedureNote = c.s("otherProcedureNote");
      v.assistedById = c.l("assistedById");
      v.censusGroupId = c.l("censusGroupId");
      v.status = 1;
      v.statusMessage = "";
      v.deleted = false;
      v.seq = s.nextSeq();
      s.noteIdUsed(d, v.id, false);
    } else if (t == 32 || t == 128) {
      Visit v = s.visits.get(c.l("visitId"));
      if (v == null) return;
      if (t == 32) v.status = 0; else v.deleted = true;
      v.seq = s.nextSeq();
    } else if (t == 256 || t == 4096) {
      Message m = s.messages.get(c.l("messageId"));
      if (m == null) return;
      if (t == 256) m.readBy.add(me.id); else m.deletedFor.add(me.id);
      m.seq = s.nextSeq();
    } else if (t == 1024) {
      message(d, me, c);
    } else if (t == 2048) {
      JsonObject j = JsonParser.parseString(c.s("json")).getAsJsonObject();
      Answer a = s.answer(j.get("patientId").getAsLong(), j.get("visitId").getAsLong(), j.get("templateId").getAsLong(), j.get("questionId").getAsLong());
      a.answerValue = j.has("answerValue") && !j.get("answerValue").isJsonNull() ? j.get("answerValue").getAsString() : null;
      a.updatedTime = now;
      a.updatedByProfileId = me.id;
      a.seq = s.nextSeq();
      JsonObject ack = new JsonObject();
      ack.addProperty("clientQuestionAnswerId", j.get("clientId").getAsLong());
      ack.addProperty("serverUpdateTimestamp", now);
      answerAcks.add(ack);
    } else if (t == 8192 || t == 16384) {
      long conversationId = c.l("conversationId");
      for (Message m : s.messages.values()) {
        if (t == 8192 ? m.conversationId == conversationId : c.list("messageIds").contains(m.id)) {
          if (t == 8192) m.deletedFor.add(me.id); else m.readBy.add(me.id);
          m.seq = s.nextSeq();
        }
      }
    } else if (t == 32768) {
      for (Map.Entry<String, JsonElement> e : JsonParser.parseString(c.s("json")).getAsJsonObject().entrySet()) {
        if (!e.getValue().isJsonNull()) me.userPreferences.put(e.getKey(), e.getValue().getAsString());
      }
      me.prefsSeq = s.nextSeq();
      s.touchAway(me.id);
    } else if (t == 65536) {
      CareMember m = new CareMember();
      m.patientId = c.l("patientId");
      m.relationshipType = c.i("relationshipType");
      m.profileId = c.l("profileId");
      m.name = c.s("name") == null ? "" : c.s("name");
      m.deleted = c.b("removed");
      s.putCareMember(m);
    } else if (t == 131072) {
      Conversation conv = s.conversations.get(c.l("conversationId"));
      if (conv == null) return;
      conv.closedBy = c.l("closedBy");
      s.touchConversation(conv.id);
    } else if (t == 262144) {
      Patient p = s.patients.get(c.l("patientId"));
      if (p == null) return;
      p.cellPhone = c.s("cellPhone");
      p.seq = s.nextSeq();
    }
  }

  /** A created or changed patient; only the sections named by the flags are present. */
  private void patient(Device d, Change c) {
    int flags = c.i("flags");
    Patient p = s.patients.computeIfAbsent(c.l("patientId"), id -> {
      Patient n = new Patient();
      n.id = id;
      return n;
    });
    if ((flags & 2) != 0) p.clinicalNote = c.s("clinicalNote");
    if ((flags & 4) != 0) {
      p.ssn = c.i("ssn");
      p.mrn = c.s("mrn");
    }
    if ((flags & 8) != 0) {
      p.isActive = c.b("isActive");
      p.dobMillis = c.l("dob");
      p.isMale = c.b("isMale");
      p.fullName = c.s("fullName");
      p.pcpId = c.l("pcpId");
      p.otherPcpNote = c.s("otherPcpNote");
      p.owningProviderId = c.l("owningProviderId");
      if (c.b("hasActiveBlock")) {
        p.roundingProviderId = c.l("roundingProviderId");
        p.admitDateMillis = c.l("admitDate");
        p.dischargeDateMillis = c.l("dischargeDate");
        p.room = c.s("room");
        p.locationId = c.l("locationId");
      }
      // Multi-census: the change activates or deactivates the patient in one census group.
      long group = c.l("censusGroupId");
      if (group > 0) {
        if (c.b("isActive")) p.censusGroups.put(group, c.l("roundingProviderId")); else p.censusGroups.remove(group);
        p.isActive = !p.censusGroups.isEmpty();
      }
    }
    p.deleted = false;
    p.seq = s.nextSeq();
    s.noteIdUsed(d, p.id, true);
  }

  /** A sent message: a reply names its conversation; a new one lists its recipients. */
  private void message(Device d, Profile me, Change c) {
    Conversation conv = s.conversations.get(c.l("conversationId"));
    if (conv == null) {
      List<Long> members = new ArrayList<>();
      members.add(me.id);
      for (long id : c.list("profileIds")) if (!members.contains(id)) members.add(id);
      List<String> guests = new ArrayList<>();
      for (String key : new String[] {"inviteesJson", "patientsJson"}) {
        if (c.s(key) == null) continue;
        for (JsonElement e : JsonParser.parseString(c.s(key)).getAsJsonArray()) {
          JsonObject o = e.getAsJsonObject();
          guests.add(str(o, "lastName") + ", " + str(o, "firstName"));
          // A patient contact not yet invited gets the invite: pending until the patient joins.
          Patient p = key.equals("patientsJson") && o.has("patientId") ? s.patients.get(o.get("patientId").getAsLong()) : null;
          if (p != null && p.inviteStatus == 0 && !str(o, "phone").isBlank()) {
            p.cellPhone = str(o, "phone");
            p.inviteStatus = 1;
            p.seq = s.nextSeq();
          }
        }
      }
      conv = s.conversationFor(members, c.list("groupIds"), guests);
    }
    Message m = s.addMessage(conv, me.id, c.s("body"));
    m.originDeviceId = d.id;
    m.localMessageId = c.l("localMessageId");
    m.aboutPatientId = c.l("aboutPatientId");
    if (c.s("attachmentsJson") != null) {
      for (JsonElement e : JsonParser.parseString(c.s("attachmentsJson")).getAsJsonObject().getAsJsonArray("attachments")) {
        long id = e.getAsJsonObject().get("id").getAsLong();
        if (s.attachments.containsKey(id)) m.attachmentIds.add(id);
      }
    }
  }

  static String str(JsonObject o, String key) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }
}
