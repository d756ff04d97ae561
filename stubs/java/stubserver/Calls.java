// Stands in for the app's backend server: the call endpoints under /api/video and /api/voice.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Model.*;

/**
 * Starting a call hands out a room and an access token, and posts a message into the conversation
 * whose MEETING_STARTED metadata (per participant: own token, own state) lets the others join
 * from the message. Call events move each participant between pending, connected and left.
 */
final class Calls {
  private final Store s;
  private final byte[] tokenKey;

  Calls(Store s) {
    this.s = s;
    this.tokenKey = s.randomHex(32).getBytes(StandardCharsets.US_ASCII);
  }

  void start(HttpExchange ex, Profile me, JsonObject b, boolean video) throws IOException {
    Conversation conv = s.conversations.get(b.has("conversationId") ? b.get("conversationId").getAsLong() : 0);
    long toId = b.get("recipientProfileId").getAsLong();
    // A call placed from a conversation names only the conversation: its first other member is the one checked.
    if (toId == 0 && conv != null) toId = s.recipients(conv).stream().filter(id -> id != me.id).findFirst().orElse(0L);
    Profile to = s.profiles.get(toId);
    boolean reachable = to != null && s.devices.values().stream().anyMatch(x -> x.active && x.profileId == to.id);
    int status = to == null ? 404 : "No".equals(to.userPreferences.get("videoCallingEnabled")) ? 406
        : to.isAway() ? 428 : !reachable ? 426 : 200;
    if (status != 200) {
      StubServer.send(ex, status, null, null);
      return;
    }
    if (conv == null) conv = s.conversationFor(List.of(me.id, to.id), List.of(), List.of());
    Call c = s.newCall(me.id, video);
    c.conversationId = conv.id;
    for (long pid : s.recipients(conv)) c.participants.put(pid, pid == me.id ? "connected" : "pending");
    Message m = s.addMessage(conv, me.id, video ? "Video call" : "Voice call");
    c.messageId = m.id;
    refreshCallMessage(c);
    JsonObject r = new JsonObject();
    r.addProperty("accessToken", accessToken(c, me));
    r.addProperty("roomName", c.roomName);
    r.addProperty("callId", c.id);
    JsonObject added = new JsonObject();
    added.add(String.valueOf(to.id), added(to));
    r.add("participantAddedResponses", added);
    StubServer.sendJson(ex, 200, r);
  }

  void addParticipants(HttpExchange ex, Profile me, JsonObject b) throws IOException {
    Call c = s.calls.get(b.get("videoCallId").getAsLong());
    JsonArray r = new JsonArray();
    if (c == null) {
      StubServer.sendJson(ex, 404, r);
      return;
    }
    Conversation conv = s.conversations.get(c.conversationId);
    List<Long> ids = new ArrayList<>();
    for (JsonElement e : b.has("profileIds") ? b.getAsJsonArray("profileIds") : new JsonArray()) ids.add(e.getAsLong());
    for (JsonElement e : b.has("groupIds") ? b.getAsJsonArray("groupIds") : new JsonArray()) {
      Group g = s.groups.get(e.getAsLong());
      if (g != null) for (long pid : g.members) if (pid != me.id && !ids.contains(pid)) ids.add(pid);
    }
    for (long pid : ids) {
      Profile p = s.profiles.get(pid);
      if (p == null) {
        JsonObject o = new JsonObject();
        o.addProperty("profileId", pid);
        o.addProperty("errorMessage", "Unknown profile");
        o.addProperty("httpStatus", 404);
        r.add(o);
        continue;
      }
      conv.profileIds.add(pid);
      c.participants.putIfAbsent(pid, "pending");
      r.add(added(p));
    }
    for (JsonElement e : b.has("patientIds") ? b.getAsJsonArray("patientIds") : new JsonArray()) {
      JsonObject o = new JsonObject();
      o.addProperty("profileId", 0);
      o.addProperty("errorMessage", "Patient " + e.getAsLong() + " cannot join calls");
      o.addProperty("httpStatus", 406);
      r.add(o);
    }
    refreshCallMessage(c);
    StubServer.sendJson(ex, 200, r);
  }

  private static JsonObject added(Profile p) {
    JsonObject o = new JsonObject();
    o.addProperty("profileId", p.id);
    o.addProperty("messagingId", p.messagingId);
    o.add("errorMessage", JsonNull.INSTANCE);
    o.addProperty("httpStatus", 200);
    return o;
  }

  /** video/util/CallParticipantsResponse, keyed by the identity inside each participant's access token. */
  void participants(HttpExchange ex, Profile me, Call c) throws IOException {
    if (c == null) {
      StubServer.send(ex, 404, null, null);
      return;
    }
    JsonObject map = new JsonObject();
    for (Map.Entry<Long, String> e : c.participants.entrySet()) {
      Profile p = s.profiles.get(e.getKey());
      JsonObject info = new JsonObject();
      info.addProperty("profileId", p.id);
      info.addProperty("groupId", 0);
      JsonArray expanded = new JsonArray();
      expanded.add(p.id);
      info.add("expandedProfileIds", expanded);
      JsonObject o = new JsonObject();
      o.add("participantInfo", info);
      o.addProperty("displayName", p.name);
      o.addProperty("isPending", e.getValue().equals("pending"));
      o.addProperty("hasLeft", e.getValue().equals("left"));
      o.addProperty("isPatient", p.roleId == 30);
      o.add("patientIds", new JsonArray());
      o.addProperty("isProvider", p.roleId != 30);
      o.addProperty("isDisplayPrioritized", p.id == c.callerProfileId);
      o.addProperty("isLeading", p.id == c.callerProfileId);
      o.addProperty("isMe", p.id == me.id);
      o.addProperty("connectionStateDisplay", stateName(e.getValue()));
      o.addProperty("isGroupCallingCompatible", true);
      map.add(p.messagingId, o);
    }
    JsonObject r = new JsonObject();
    r.add("participants", map);
    StubServer.sendJson(ex, 200, r);
  }

  /** Records the event and moves the sender's state in the call: 300/470 connected; 270, 320, 340, 360, 361, 380 left. */
  void event(HttpExchange ex, Device d, Profile me, JsonObject b) throws IOException {
    s.post("callEvent", d, b);
    Call c = null;
    for (Call x : s.calls.values()) if (x.roomName.equals(Uploads.str(b, "roomName"))) c = x;
    if (c == null) {
      StubServer.send(ex, 404, null, null);
      return;
    }
    int event = b.get("event").getAsInt();
    if (event == 300 || event == 470) c.participants.put(me.id, "connected");
    if (List.of(270, 320, 340, 360, 361, 380).contains(event)) c.participants.put(me.id, "left");
    c.ended = !c.participants.containsValue("connected") && (event == 320 || !c.participants.containsValue("pending"));
    refreshCallMessage(c);
    StubServer.send(ex, 200, null, null);
  }

  /** Rewrites the call's message metadata (MEETING_STARTED) for every participant and re-sends it. */
  private void refreshCallMessage(Call c) {
    Message m = s.messages.get(c.messageId);
    for (Map.Entry<Long, String> e : c.participants.entrySet()) {
      Profile p = s.profiles.get(e.getKey());
      JsonObject md = new JsonObject();
      md.addProperty("type", 0);
      md.addProperty("version", 1);
      md.addProperty("entityId", c.id);
      md.addProperty("callType", c.video ? 1 : 0);
      md.addProperty("amCaller", p.id == c.callerProfileId);
      md.addProperty("callOngoing", !c.ended);
      md.addProperty("roomName", c.roomName);
      md.addProperty("accessToken", accessToken(c, p));
      md.addProperty("participantDuration", "");
      md.addProperty("showParticipantDuration", false);
      JsonObject state = new JsonObject();
      state.addProperty("generalState", stateName(e.getValue()));
      state.addProperty("enumValue", e.getValue().equals("connected") ? 200 : e.getValue().equals("left") ? 300 : 100);
      md.add("callParticipantConnectionState", state);
      md.addProperty("meetingWebLink", "");
      m.metadataByProfile.put(p.id, md);
    }
    m.seq = s.nextSeq();
  }

  private static String stateName(String state) {
    return state.equals("connected") ? "Connected" : state.equals("left") ? "Left" : "Ringing";
  }

  /**
   * A JWT shaped like a Twilio access token (identity = messaging id, video grant for the room),
   * signed with this server's own key. Twilio would reject it: there are no real media rooms here.
   */
  private String accessToken(Call c, Profile p) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    JsonObject header = new JsonObject();
    header.addProperty("typ", "JWT");
    header.addProperty("alg", "HS256");
    header.addProperty("cty", "twilio-fpa;v=1");
    JsonObject video = new JsonObject();
    video.addProperty("room", c.roomName);
    JsonObject grants = new JsonObject();
    grants.addProperty("identity", p.messagingId);
    grants.add("video", video);
    JsonObject payload = new JsonObject();
    payload.addProperty("jti", "stub-" + c.id + "-" + p.id);
    // Twilio's own tokens carry the API key sid as iss and the account sid as sub. They build jti
    // from the key sid. This stub puts fixed strings in iss and sub, and builds jti from the call
    // and profile ids.
    payload.addProperty("iss", "stubserver");
    payload.addProperty("sub", "stubserver");
    payload.addProperty("exp", System.currentTimeMillis() / 1000 + 14_400);
    payload.add("grants", grants);
    String unsigned = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
        + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
      return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
