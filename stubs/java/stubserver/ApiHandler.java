// Stands in for the app's backend server: the JSON endpoints under /api and the upload/download URLs it hands out.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Model.*;

/**
 * Every /api call the app makes, plus {@code /s3/<uuid>},
 * the unauthenticated PUT/GET address handed out when {@link Store#urlFlow} is on. Authenticated
 * calls carry {@code Authorization: Basic username:token} and {@code deviceId}; a bad token is
 * 401, an unknown or replaced device 409.
 */
final class ApiHandler implements HttpHandler {
  private static final Pattern ID = Pattern.compile("/(\\d+)(?:/(\\d+))?$");
  private final Store s;
  private final Calls calls;

  ApiHandler(Store s) {
    this.s = s;
    this.calls = new Calls(s);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try (ex) {
      byte[] body = ex.getRequestBody().readAllBytes();
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      Matcher m = ID.matcher(path);
      boolean found = m.find();
      long id = found ? Long.parseLong(m.group(1)) : 0;
      long id2 = found && m.group(2) != null ? Long.parseLong(m.group(2)) : 0;
      String route = method + " " + path.replaceAll("/\\d+", "/#");
      synchronized (s) {
        if (!unauthenticated(ex, route, path, id, body)) authenticated(ex, route, id, id2, body);
      }
    } catch (Exception e) {
      e.printStackTrace();
      StubServer.send(ex, 500, null, null);
    }
  }

  // ---------------------------------------------------------------- registration (no auth)

  private boolean unauthenticated(HttpExchange ex, String route, String path, long id, byte[] body) throws IOException {
    Map<String, String> q = query(ex);
    Profile p = s.profiles.get(id);
    switch (route) {
      case "POST /api/user/register/createProfile": {
        JsonObject b = json(body);
        String first = Uploads.str(b, "firstName").trim(), last = Uploads.str(b, "lastName").trim();
        if (first.isEmpty() || last.isEmpty() || Uploads.str(b, "phoneNumber").isBlank()) {
          StubServer.send(ex, 400, null, null);
          return true;
        }
        Profile n = new Profile();
        n.id = s.newProfileId();
        n.name = last + ", " + first;
        n.timeZone = ZoneId.getAvailableZoneIds().contains(Uploads.str(b, "timezone")) ? Uploads.str(b, "timezone") : "America/New_York";
        n.productLine = 3;
        n.messagingId = "m" + n.id;
        n.phone = Uploads.str(b, "phoneNumber");
        String base = (first.substring(0, 1) + last).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        n.username = base;
        for (int i = 2; s.userByName(n.username) != null; i++) n.username = base + i;
        n.userPreferences.put("isAway", "No");
        s.profiles.put(n.id, n);
        s.bumpType(2);
        s.touchAway(n.id);
        s.post("createProfile", null, b).profileId = n.id;
        JsonObject r = new JsonObject();
        r.addProperty("profileId", n.id);
        r.addProperty("username", n.username);
        StubServer.sendJson(ex, 200, r);
        return true;
      }
      case "POST /api/user/register/smsVerificationCode/#":
        StubServer.send(ex, p == null ? 404 : s.newOtp(p) == null ? 403 : 200, null, null);
        return true;
      case "POST /api/user/register/verificationCode/#":
        StubServer.send(ex, p != null && s.otpMatches(p.id, Uploads.str(json(body), "verificationCode")) ? 200 : 404, null, null);
        return true;
      case "GET /api/user/registerNewDeviceCheck/#":
        StubServer.send(ex, p == null ? 404 : s.hasOtherDevice(p.id, cut(q.get("pmdDeviceId"))) ? 409 : 200, null, null);
        return true;
      case "POST /api/user/registerNewDevice/password/#":
      case "POST /api/user/saveNewDevicePassword/#":
        setPassword(ex, p, q, json(body), route.contains("saveNewDevicePassword"));
        return true;
      case "POST /api/user/register/addContacts/#": {
        JsonObject b = json(body);
        JsonArray names = new JsonArray();
        for (JsonElement e : b.has("contactPhoneNumbers") ? b.getAsJsonArray("contactPhoneNumbers") : new JsonArray()) {
          String digits = Store.digits(e.getAsString());
          for (Profile c : s.profiles.values()) {
            if (c.id != id && !digits.isEmpty() && digits.equals(Store.digits(c.phone)) && !names.contains(new com.google.gson.JsonPrimitive(c.name))) names.add(c.name);
          }
        }
        s.post("contacts", null, b).profileId = id;
        JsonObject r = new JsonObject();
        r.addProperty("count", names.size());
        r.add("namesAdded", names);
        StubServer.sendJson(ex, 200, r);
        return true;
      }
      default:
        break;
    }
    if (route.startsWith("GET /api/user/register/v2/accountsAndInvitations/")) {
      String digits = Store.digits(path.substring(path.lastIndexOf('/') + 1));
      JsonObject matches = new JsonObject();
      for (Profile c : s.profiles.values()) {
        if (!digits.isEmpty() && digits.equals(Store.digits(c.phone))) matches.add(String.valueOf(c.id), account(c));
      }
      JsonObject r = new JsonObject();
      r.add("matchingProfilesForPhoneNumber", matches);
      if (matches.size() == 0) StubServer.send(ex, 204, null, null); else StubServer.sendJson(ex, 200, r);
      return true;
    }
    if (path.startsWith("/s3/")) {
      String uuid = path.substring(4);
      if (route.startsWith("PUT ") && s.uploadsByUuid.containsKey(uuid)) {
        s.uploadsByUuid.put(uuid, body);
        StubServer.send(ex, 200, null, null);
      } else {
        Attachment a = route.startsWith("GET ") ? attachmentByUuid(uuid) : null;
        StubServer.send(ex, a == null ? 404 : 200, a == null ? null : a.bytes, "application/octet-stream");
      }
      return true;
    }
    return false;
  }

  /** registerNewDevice and saveNewDevicePassword: checks the one-time code, sets the password, answers pmdnewdeviceid. */
  private void setPassword(HttpExchange ex, Profile p, Map<String, String> q, JsonObject b, boolean existingDevice) throws IOException {
    String password = Uploads.str(b, "password");
    if (p == null) {
      StubServer.send(ex, 404, null, null);
      return;
    }
    if (!s.otpMatches(p.id, Uploads.str(b, "verificationCode"))) {
      StubServer.send(ex, 403, null, null);
      return;
    }
    boolean chosen = !"true".equals(q.get("isAutoGenerated"));
    int strength = chosen ? strength(password, p) : 0;
    if (strength < 0) {
      JsonObject r = new JsonObject();
      r.addProperty("strength", strength);
      StubServer.sendJson(ex, 400, r);
      return;
    }
    String androidId = cut(q.get("pmdDeviceId"));
    boolean override = "true".equals(ex.getRequestHeaders().getFirst("pmdOverrideInitialSync"));
    Device d = existingDevice ? s.devices.get(StubServer.parseLong(q.get("serverDeviceId"))) : null;
    if (d != null && d.active && d.profileId == p.id) {
      d.password = password;
    } else {
      if (!override && s.hasOtherDevice(p.id, androidId)) {
        StubServer.send(ex, 409, null, null);
        return;
      }
      d = s.newDevice(p.id, androidId, password, override);
    }
    d.hardware = ex.getRequestHeaders().getFirst("pmdDeviceHardware");
    if (chosen) p.password = password;
    s.consumeOtp(p.id);
    StubServer.exactHeader(ex, "pmdnewdeviceid", String.valueOf(d.id));
    StubServer.send(ex, 200, null, null);
  }

  /** The password rules behind RegisterSetPasswordScreen.getPasswordMessage's codes. */
  static int strength(String pw, Profile p) {
    if (pw == null || pw.isBlank()) return -1;
    String lower = pw.toLowerCase(Locale.ROOT);
    String[] names = p.name.toLowerCase(Locale.ROOT).split(",\\s*", 2);
    if (names.length > 1 && names[1].length() > 2 && lower.contains(names[1].trim())) return -2;
    if (names[0].length() > 2 && lower.contains(names[0].trim())) return -3;
    if (p.username != null && lower.contains(p.username.toLowerCase(Locale.ROOT))) return -4;
    if (pw.contains(" ")) return -7;
    if (pw.length() < 10) return -6;
    int kinds = (pw.matches(".*[a-z].*") ? 1 : 0) + (pw.matches(".*[A-Z].*") ? 1 : 0) + (pw.matches(".*[0-9].*") ? 1 : 0)
        + (pw.matches(".*[^a-zA-Z0-9].*") ? 1 : 0);
    return kinds < 3 ? -5 : 0;
  }

  private JsonObject account(Profile c) {
    JsonObject o = new JsonObject();
    o.addProperty("profileId", c.id);
    o.addProperty("fullName", c.name);
    o.addProperty("isFreeUser", c.productLine == 3);
    o.addProperty("isPendingInvite", c.isPendingInvite);
    o.addProperty("companyId", s.practice.companyId);
    o.addProperty("companyName", s.practice.name);
    o.addProperty("userName", c.username);
    o.addProperty("roleName", c.roleId == 1 ? "Doctor" : c.roleId == 30 ? "Patient" : c.roleId == 20 ? "Messaging" : "Nurse/Staff");
    o.addProperty("roleId", String.valueOf(c.roleId));
    o.addProperty("messagingId", c.messagingId);
    return o;
  }

  // ---------------------------------------------------------------- authenticated calls

  private void authenticated(HttpExchange ex, String route, long id, long id2, byte[] body) throws IOException, java.security.GeneralSecurityException {
    Device d = auth(ex);
    if (d == null) return;
    Profile me = s.profiles.get(d.profileId);
    Headers h = ex.getRequestHeaders();
    String base = "http://" + h.getFirst("Host");
    switch (route) {
      case "GET /api/user/pmdSupportTopics": {
        JsonObject r = new JsonObject();
        r.add("topics", Store.GSON.toJsonTree(s.supportTopics));
        StubServer.sendJson(ex, 200, r);
        break;
      }
      case "POST /api/user/contactPractice": {
        JsonObject b = json(body);
        Group g = s.groups.get(b.get("groupId").getAsLong());
        if (g == null) {
          StubServer.send(ex, 404, null, null);
          break;
        }
        s.post("supportRequest", d, b);
        s.addMessage(s.conversationFor(List.of(me.id), List.of(g.id), List.of()), me.id, Uploads.str(b, "message"));
        StubServer.send(ex, 200, null, null);
        break;
      }
      case "POST /api/mobilepatient/resend": {
        JsonObject b = json(body);
        Patient p = s.patients.get(b.get("patientId").getAsLong());
        int status = p == null ? 404 : p.cellPhone == null || p.cellPhone.isBlank() ? 400 : p.inviteStatus >= 2 ? 412 : 200;
        if (status == 200) {
          p.inviteStatus = 1;
          p.seq = s.nextSeq();
          s.post("inviteResend", d, b);
        }
        StubServer.send(ex, status, null, null);
        break;
      }
      case "POST /api/device/keyUpload":
        d.publicKey = ChangeParser.sbytes(new DataInputStream(new ByteArrayInputStream(body)));
        StubServer.send(ex, 200, null, null);
        break;
      case "GET /api/file/v2/mobileupload/url": {
        // Never reports an earlier upload (attachmentId stays 0): message and patient attachments
        // come from separate local tables, so a device's fromClientId values repeat across them.
        String uuid = s.randomHex(16);
        JsonObject r = new JsonObject();
        r.addProperty("type", s.urlFlow ? 1 : 0);
        if (s.urlFlow) {
          s.uploadsByUuid.put(uuid, null);
          r.addProperty("url", base + "/s3/" + uuid);
        }
        r.addProperty("uuid", uuid);
        StubServer.sendJson(ex, 200, r);
        break;
      }
      case "POST /api/file/v2/mobileupload/records3upload": {
        JsonObject b = json(body);
        String uuid = Uploads.str(b, "uuid");
        Attachment a = attachmentByUuid(uuid);
        if (a == null && s.uploadsByUuid.get(uuid) != null) {
          a = s.newAttachment(d, StubServer.parseLong(h.getFirst("fromClientId")), Uploads.str(b, "filename"), s.uploadsByUuid.remove(uuid));
          a.uuid = uuid;
          map(a, b.has("patientId") ? String.valueOf(b.get("patientId").getAsLong()) : null, b.has("visitId") ? b.get("visitId").getAsLong() : 0);
        }
        if (a == null) StubServer.send(ex, 404, null, null); else StubServer.sendJson(ex, 200, uploadResponse(a));
        break;
      }
      case "POST /api/file/mobileupload": {
        long clientId = StubServer.parseLong(h.getFirst("fromClientId"));
        String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
        if (!md5.equalsIgnoreCase(String.valueOf(h.getFirst("fileMd5Hash"))) || StubServer.parseLong(h.getFirst("fileSizeInBytes")) != body.length) {
          StubServer.send(ex, 400, null, null);
          break;
        }
        Attachment a = s.newAttachment(d, clientId, h.getFirst("filename"), body);
        a.uuid = s.randomHex(16);
        map(a, h.getFirst("patientId"), StubServer.parseLong(h.getFirst("visitId")));
        StubServer.sendJson(ex, 200, uploadResponse(a));
        break;
      }
      case "GET /api/file/v2/mobiledownload/url/#": {
        Attachment a = s.attachments.get(id);
        if (a == null || a.deleted) {
          StubServer.send(ex, 404, null, null);
          break;
        }
        JsonObject r = new JsonObject();
        r.addProperty("type", s.urlFlow ? 1 : 0);
        if (s.urlFlow) r.addProperty("url", base + "/s3/" + a.uuid);
        StubServer.sendJson(ex, 200, r);
        break;
      }
      case "GET /api/file/mobiledownload/#": {
        Attachment a = s.attachments.get(id);
        StubServer.send(ex, a == null || a.deleted ? 404 : 200, a == null || a.deleted ? null : a.bytes, "application/octet-stream");
        break;
      }
      case "GET /api/file/v2/patientAttachments/#": {
        JsonArray list = new JsonArray();
        for (Attachment a : s.attachments.values()) {
          if (a.deleted || a.patientId != id || !"PATIENT".equals(a.mappingType)) continue;
          JsonObject o = new JsonObject();
          o.addProperty("attachmentId", a.id);
          o.addProperty("mappingId", a.patientId);
          o.addProperty("fileSize", a.bytes.length);
          o.addProperty("visitDate", "");
          o.addProperty("fileName", a.filename);
          o.addProperty("uploadedDateTime", a.createdTime);
          o.addProperty("uploadedDateTimeFormatted", Instant.ofEpochMilli(a.createdTime).atZone(s.zone(me.id)).toLocalDateTime().toString());
          o.addProperty("type", "PATIENT");
          JsonArray tags = new JsonArray();
          for (AttachmentTag t : a.tags) {
            JsonObject tag = new JsonObject();
            tag.addProperty("id", t.id);
            tag.addProperty("attachmentId", a.id);
            tag.addProperty("name", t.name);
            tag.addProperty("color", t.color);
            tag.addProperty("canBeRemoved", t.canBeRemoved);
            tag.addProperty("categoryId", t.categoryId);
            tag.addProperty("order", t.order);
            tags.add(tag);
          }
          o.add("tags", tags);
          list.add(o);
        }
        StubServer.sendJson(ex, 200, list);
        break;
      }
      case "DELETE /api/file/v2/patientAttachments/#/#": {
        Attachment a = s.attachments.get(id2);
        boolean found = a != null && !a.deleted && a.patientId == id;
        if (found) a.deleted = true;
        StubServer.send(ex, found ? 200 : 404, null, null);
        break;
      }
      case "POST /api/video/v2":
      case "POST /api/voice/v2":
        calls.start(ex, me, json(body), route.contains("video"));
        break;
      case "POST /api/video/v2/addParticipants":
      case "POST /api/voice/v2/addParticipants":
        calls.addParticipants(ex, me, json(body));
        break;
      case "GET /api/video/v3/participants/#":
      case "GET /api/voice/v3/participants/#":
        calls.participants(ex, me, s.calls.get(id));
        break;
      case "POST /api/video/event":
        calls.event(ex, d, me, json(body));
        break;
      default:
        StubServer.send(ex, 404, null, null);
    }
  }

  private Device auth(HttpExchange ex) throws IOException {
    String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    String[] userToken = header.startsWith("Basic ")
        ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
    Profile p = userToken.length == 2 ? s.userByName(userToken[0]) : null;
    Device d = s.devices.get(StubServer.parseLong(ex.getRequestHeaders().getFirst("deviceId")));
    if (p == null) {
      StubServer.send(ex, 401, null, null);
      return null;
    }
    if (d == null || !d.active || d.profileId != p.id) {
      StubServer.send(ex, 409, null, null);
      return null;
    }
    if (!Store.token(d.password, d.id).equals(userToken[1])) {
      StubServer.send(ex, 401, null, null);
      return null;
    }
    return d;
  }

  private void map(Attachment a, String patientId, long visitId) {
    if (patientId != null) {
      a.mappingType = "PATIENT";
      a.patientId = StubServer.parseLong(patientId);
    } else if (visitId > 0) {
      a.mappingType = "VISIT";
      a.visitId = visitId;
    }
  }

  private Attachment attachmentByUuid(String uuid) {
    for (Attachment a : s.attachments.values()) if (!a.deleted && uuid.equals(a.uuid)) return a;
    return null;
  }

  private static JsonObject uploadResponse(Attachment a) {
    JsonObject r = new JsonObject();
    r.addProperty("attachmentId", a.id);
    r.addProperty("size", a.bytes.length);
    r.addProperty("timestamp", a.createdTime);
    r.addProperty("filename", a.filename);
    return r;
  }

  // ---------------------------------------------------------------- helpers

  static JsonObject json(byte[] body) {
    JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return q;
  }

  private static String cut(String androidId) {
    String id = String.valueOf(androidId);
    return id.length() > 40 ? id.substring(0, 40) : id;
  }

  private static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }
}
