// Stands in for the app's backend server: POST /sync, the binary sync protocol (sync/Connection, common/PMDSyncUtils).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import stubserver.Model.Device;
import stubserver.Model.Practice;
import stubserver.Model.Profile;

/**
 * The three pmdAction values. Status codes are the ones the client tells apart: 401 bad password,
 * 409 unknown or replaced device (or another phone owns the account), 429 too many requests.
 */
final class SyncHandler implements HttpHandler {
  /** Requests a phone may make per minute before it gets 429. */
  static final int REQUESTS_PER_MINUTE = 300;

  private final Store s;
  private final SyncWriter writer;
  private final Uploads uploads;
  private final Map<String, Deque<Long>> requestTimes = new HashMap<>();

  SyncHandler(Store s) {
    this.s = s;
    this.writer = new SyncWriter(s);
    this.uploads = new Uploads(s);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try (ex) {
      byte[] body = ex.getRequestBody().readAllBytes();
      Headers h = ex.getRequestHeaders();
      String action = String.valueOf(h.getFirst("pmdAction"));
      synchronized (s) {
        if (tooMany(String.valueOf(h.getFirst("pmdDeviceId")))) {
          StubServer.send(ex, 429, null, null);
        } else if (action.equals("initSyncRegister")) {
          register(ex, h);
        } else if (action.equals("getServerChanges")) {
          serverChanges(ex, h, body);
        } else if (action.equals("clientChanges")) {
          Device d = device(ex, h);
          if (d == null) return;
          ByteArrayOutputStream reply = new ByteArrayOutputStream();
          SyncWriter.sbytes(new DataOutputStream(reply), uploads.apply(d, ChangeParser.parse(body)));
          StubServer.send(ex, 200, reply.toByteArray(), null);
        } else {
          StubServer.send(ex, 400, null, null);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      StubServer.send(ex, 500, null, null);
    }
  }

  /** Username and password (typed in), or the token of a device made by /api/user/registerNewDevice (OTP). */
  private void register(HttpExchange ex, Headers h) throws IOException {
    String user = h.getFirst("pmdUserName"), pass = h.getFirst("pmdPassword");
    String androidId = androidId(h);
    boolean override = "true".equals(h.getFirst("pmdOverrideInitialSync"));
    Device d;
    if (user != null && pass != null) {
      Profile p = s.userByName(user);
      if (p == null || !pass.equals(p.password)) {
        StubServer.send(ex, 401, null, null);
        return;
      }
      if (!override && s.hasOtherDevice(p.id, androidId)) {
        StubServer.send(ex, 409, null, null);
        return;
      }
      d = s.newDevice(p.id, androidId, pass, override);
    } else {
      d = device(ex, h);
      if (d == null) return;
      s.resetDevice(d);
    }
    d.hardware = h.getFirst("pmdDeviceHardware");
    d.pushToken = h.getFirst("pushDeviceToken");
    StubServer.exactHeader(ex, "pmdReadyForSync", "true");
    StubServer.exactHeader(ex, "pmdNewDeviceId", String.valueOf(d.id));
    StubServer.send(ex, 200, null, null);
  }

  private void serverChanges(HttpExchange ex, Headers h, byte[] body) throws IOException {
    if (h.getFirst("pmdPassword") != null) {
      // The lock screen's password check (LoginUtils.validateUsernamePassword): nothing is sent.
      Profile p = s.userByName(String.valueOf(h.getFirst("pmdUserName")));
      Device d = s.devices.get(StubServer.parseLong(h.getFirst("pmdServerDeviceId")));
      String pass = h.getFirst("pmdPassword");
      if (p == null || !(pass.equals(p.password) || d != null && d.profileId == p.id && pass.equals(d.password))) {
        StubServer.send(ex, 401, null, null);
      } else if (d == null || !d.active || d.profileId != p.id) {
        StubServer.send(ex, 409, null, null);
      } else {
        d.password = pass;
        StubServer.send(ex, 200, null, null);
      }
      return;
    }
    Device d = device(ex, h);
    if (d == null) return;
    DataInputStream acks = new DataInputStream(new ByteArrayInputStream(body));
    while (acks.available() >= 4) s.commit(d, acks.readInt());
    if (h.getFirst("pushDeviceToken") != null) d.pushToken = h.getFirst("pushDeviceToken");
    int max = (int) StubServer.parseLong(h.getFirst("pmdNumberOfRecordsOfEachType"));
    boolean[] keep = {false};
    byte[] out = writer.serverChanges(d, max > 0 ? max : 250, keep);
    StubServer.exactHeader(ex, "pmdKeepSyncing", String.valueOf(keep[0]));
    notices(ex, h);
    StubServer.send(ex, 200, out, null);
  }

  /** The practice's notices (Connection reads them): a new-feature page, an upgrade and eligibility warnings, each only when set. */
  private void notices(HttpExchange ex, Headers h) {
    Practice p = s.practice;
    if (p.newFeaturePage != null) StubServer.exactHeader(ex, "pmdNewFeatureUrl", "http://" + h.getFirst("Host") + "/pages/" + p.newFeaturePage);
    if (p.upgradeUrl != null) {
      StubServer.exactHeader(ex, "pmdUpgradeUrl", p.upgradeUrl);
      StubServer.exactHeader(ex, "pmdUpgradeIsMandatory", String.valueOf(p.upgradeIsMandatory));
    }
    if (p.upgradeVersionName != null) StubServer.exactHeader(ex, "pmdUpgradeVersionName", p.upgradeVersionName);
    if (p.eligibleWarnings != null) StubServer.exactHeader(ex, "pmdEligibleWarnings", p.eligibleWarnings);
  }

  /** The device named by pmdServerDeviceId, checked against the phone and the auth token; null after sending 409 or 401. */
  private Device device(HttpExchange ex, Headers h) throws IOException {
    Device d = s.devices.get(StubServer.parseLong(h.getFirst("pmdServerDeviceId")));
    if (d == null || !d.active || !d.androidId.equals(androidId(h))) {
      StubServer.send(ex, 409, null, null);
      return null;
    }
    if (!Store.token(d.password, d.id).equals(h.getFirst("pmdDeviceAuthToken"))) {
      StubServer.send(ex, 401, null, null);
      return null;
    }
    return d;
  }

  static String androidId(Headers h) {
    String id = String.valueOf(h.getFirst("pmdDeviceId"));
    return id.length() > 40 ? id.substring(0, 40) : id;
  }

  private boolean tooMany(String phone) {
    long now = System.currentTimeMillis();
    Deque<Long> times = requestTimes.computeIfAbsent(phone, k -> new ArrayDeque<>());
    while (!times.isEmpty() && times.peekFirst() < now - 60_000) times.pollFirst();
    times.addLast(now);
    return times.size() > REQUESTS_PER_MINUTE;
  }
}
