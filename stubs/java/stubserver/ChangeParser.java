// Stands in for the app's backend server: parses the clientChanges upload stream.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.Model.Change;

/**
 * Reads {@code i32 syncVersion} + change bytes + {@code i64 localChangeId} records. There is no
 * length prefix, so every change type is read field by field, in the order the app's writers
 * (the serialize methods of data/*Change, Patient, Visit, PMDMessage, Conversation) put them.
 */
final class ChangeParser {
  private ChangeParser() {}

  /** Parses records until the body ends; stops at the first record it cannot read and returns those before it. */
  static List<Change> parse(byte[] body) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    List<Change> result = new ArrayList<>();
    try {
      while (in.available() > 0) {
        int version = in.readInt();
        if (version != 1260) throw new IOException("sync version " + version);
        Change c = new Change();
        c.type = in.readInt();
        readChange(in, c);
        c.localChangeId = in.readLong();
        result.add(c);
      }
    } catch (IOException | RuntimeException e) {
      System.err.println("stubserver: cannot read upload record " + (result.size() + 1) + ": " + e);
    }
    return result;
  }

  private static void readChange(DataInputStream in, Change c) throws IOException {
    int t = c.type;
    if (t >= 0 && t <= 15) {
      readPatient(in, c);
    } else if (t == 16 || t == 64) {
      readVisit(in, c);
    } else if (t == 32 || t == 128) {                  // VisitApprovedChange, VisitDeletedChange
      c.fields.put("visitId", in.readInt());
    } else if (t == 256 || t == 4096) {                // legacy read, delete message
      c.fields.put("messageId", in.readInt());
    } else if (t == 1024) {
      readMessage(in, c);
    } else if (t == 2048) {                            // DocumentAnswerUpdatedChange
      in.readInt();
      c.fields.put("json", sbytes(in));
    } else if (t == 8192) {                            // Conversation.serializeDeleteForSync
      c.fields.put("conversationId", in.readInt());
    } else if (t == 16384) {                           // ConversationMessagesReadChange
      in.readInt();
      c.fields.put("conversationId", in.readLong());
      c.fields.put("messageIds", longList(in));
      c.fields.put("newestPerSender", longList(in));
    } else if (t == 32768) {                           // UserPreferencesUpdatedChange
      in.readInt();
      c.fields.put("json", sbytes(in));
    } else if (t == 65536) {                           // CareTeamUpdatedChange
      in.readInt();
      c.fields.put("patientId", in.readInt());
      c.fields.put("removed", in.readBoolean());
      c.fields.put("relationshipType", in.readInt());
      long profileId = in.readLong();
      c.fields.put("profileId", profileId);
      if (profileId == 1) c.fields.put("name", sbytes(in));
    } else if (t == 131072) {                          // ConversationClosedStatusUpdatedChange
      c.fields.put("conversationId", in.readInt());
      c.fields.put("closedBy", in.readInt());
    } else if (t == 262144) {                          // PatientCellPhoneUpdatedChange
      in.readInt();
      c.fields.put("patientId", in.readInt());
      c.fields.put("cellPhone", sbytes(in));
    } else {
      throw new IOException("unknown change type " + t);
    }
  }

  /** Patient.serializeForSync: the flags as written, with flag 1 implying 2, 4 and 8. */
  private static void readPatient(DataInputStream in, Change c) throws IOException {
    int flags = c.type;
    if ((flags & 1) != 0) flags |= 2 | 4 | 8;
    c.fields.put("flags", flags);
    c.fields.put("patientId", in.readInt());
    if ((flags & 2) != 0) c.fields.put("clinicalNote", in.readUTF());
    if ((flags & 4) != 0) {
      c.fields.put("ssn", in.readInt());
      c.fields.put("mrn", in.readUTF());
    }
    if ((flags & 8) != 0) {
      c.fields.put("isActive", in.readBoolean());
      c.fields.put("dob", in.readLong());
      c.fields.put("isMale", in.readBoolean());
      c.fields.put("fullName", in.readUTF());
      c.fields.put("pcpId", in.readInt());
      c.fields.put("otherPcpNote", in.readUTF());
      c.fields.put("owningProviderId", in.readInt());
      boolean active = in.readBoolean();
      c.fields.put("hasActiveBlock", active);
      if (active) {
        c.fields.put("roundingProviderId", in.readInt());
        c.fields.put("admitDate", in.readLong());
        c.fields.put("dischargeDate", in.readLong());
        c.fields.put("room", in.readUTF());
        c.fields.put("locationId", in.readInt());
      }
      c.fields.put("censusGroupId", in.readInt());
    }
  }

  /** Visit.serializeForSync for create (16) and update (64). */
  private static void readVisit(DataInputStream in, Change c) throws IOException {
    c.fields.put("visitId", in.readInt());
    c.fields.put("patientId", in.readInt());
    c.fields.put("date", in.readLong());
    c.fields.put("locationId", in.readInt());
    c.fields.put("referralId", in.readInt());
    c.fields.put("otherReferralNote", in.readUTF());
    c.fields.put("note", in.readUTF());
    c.fields.put("diagnoses", intList(in));
    c.fields.put("otherDiagnosisNote", in.readUTF());
    int n = in.readInt();
    List<Model.VisitCharge> charges = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      Model.VisitCharge vc = new Model.VisitCharge();
      vc.chargeId = in.readInt();
      vc.modifiers = intList(in);
      vc.linkedDiagnoses = intList(in);
      charges.add(vc);
    }
    c.fields.put("charges", charges);
    c.fields.put("otherProcedureNote", in.readUTF());
    c.fields.put("assistedById", in.readInt());
    c.fields.put("censusGroupId", in.readInt());
  }

  /** PMDMessage.serializeForSync(1024): a reply and a new conversation share one layout. */
  private static void readMessage(DataInputStream in, Change c) throws IOException {
    c.fields.put("localMessageId", in.readInt());
    c.fields.put("conversationId", in.readInt());
    c.fields.put("profileIds", intList(in));
    c.fields.put("groupIds", intList(in));
    if (in.readBoolean()) {
      c.fields.put("inviteesJson", in.readUTF());
      c.fields.put("deviceHasSms", in.readBoolean());
    }
    if (in.readBoolean()) c.fields.put("patientsJson", in.readUTF());
    c.fields.put("aboutPatientId", in.readInt());
    in.readBoolean();
    c.fields.put("body", sbytes(in));
    if (in.readBoolean()) c.fields.put("attachmentsJson", in.readUTF());
  }

  private static List<Long> intList(DataInputStream in) throws IOException {
    int n = in.readInt();
    List<Long> list = new ArrayList<>();
    for (int i = 0; i < n; i++) list.add((long) in.readInt());
    return list;
  }

  private static List<Long> longList(DataInputStream in) throws IOException {
    int n = in.readInt();
    List<Long> list = new ArrayList<>();
    for (int i = 0; i < n; i++) list.add(in.readLong());
    return list;
  }

  /** PMDUtils.readServerBytes: i32 byte length, then "UTF-16" text. */
  static String sbytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b, "UTF-16");
  }
}
