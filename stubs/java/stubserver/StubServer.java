// Stands in for the app's backend server: a local replacement for the sync server and its /api endpoints.
package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import stubserver.Model.*;

/**
 * Serves {@code POST /sync} (binary sync protocol), {@code /api/...} (JSON), {@code /s3/<uuid>}
 * (the upload/download address it hands out) and a small HTML page for any other GET, on
 * 127.0.0.1 only. Run on its own with
 * {@code java -cp target/classes:<gson jar> stubserver.StubServer stubs/data/practice.json [port]}.
 * The getters expose the in-memory store so tests can check what reached the server.
 */
public final class StubServer {
  public static final int DEFAULT_PORT = 18080;

  private final HttpServer http;
  private final ExecutorService executor;
  private final Store store;

  private StubServer(HttpServer http, ExecutorService executor, Store store) {
    this.http = http;
    this.executor = executor;
    this.store = store;
  }

  /** Starts a server on 127.0.0.1:port with the practice in dataFile (null: stubs/data/practice.json). */
  public static StubServer start(int port, Path dataFile) throws IOException {
    Store store = Store.load(dataFile);
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    ExecutorService executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stubserver");
      t.setDaemon(true);
      return t;
    });
    ApiHandler api = new ApiHandler(store);
    http.createContext("/sync", new SyncHandler(store));
    http.createContext("/api/", api);
    http.createContext("/s3/", api);
    http.createContext("/", StubServer::page);
    http.setExecutor(executor);
    http.start();
    return new StubServer(http, executor, store);
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    Path data = args.length > 0 ? Path.of(args[0]) : null;
    int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
    StubServer server = start(port, data);
    System.out.println("stubserver: listening on http://127.0.0.1:" + server.getPort());
  }

  // ---------------------------------------------------------------- what reached the server

  /** Every parsed upload record, in arrival order. */
  public List<Change> getUploadedChanges() {
    synchronized (store) { return new ArrayList<>(store.changes); }
  }

  /** Upload records of one change type (e.g. 1024 message, 16 visit created, 2048 document answer). */
  public List<Change> getUploadedChanges(int type) {
    synchronized (store) { return store.changes.stream().filter(c -> c.type == type).collect(Collectors.toList()); }
  }

  public List<Message> getMessages() {
    synchronized (store) { return new ArrayList<>(store.messages.values()); }
  }

  public List<Conversation> getConversations() {
    synchronized (store) { return new ArrayList<>(store.conversations.values()); }
  }

  public List<Visit> getVisits() {
    synchronized (store) { return new ArrayList<>(store.visits.values()); }
  }

  public List<Patient> getPatients() {
    synchronized (store) { return new ArrayList<>(store.patients.values()); }
  }

  public List<CareMember> getCareTeam() {
    synchronized (store) { return new ArrayList<>(store.careTeam.values()); }
  }

  public List<Answer> getAnswers() {
    synchronized (store) { return new ArrayList<>(store.answers.values()); }
  }

  public List<Attachment> getAttachments() {
    synchronized (store) { return new ArrayList<>(store.attachments.values()); }
  }

  public List<Device> getDevices() {
    synchronized (store) { return new ArrayList<>(store.devices.values()); }
  }

  public List<Call> getCalls() {
    synchronized (store) { return new ArrayList<>(store.calls.values()); }
  }

  /** Posted records of one kind: "supportRequest", "contacts", "callEvent", "inviteResend", "createProfile". */
  public List<Posted> getPosted(String kind) {
    synchronized (store) { return store.posted.stream().filter(p -> p.kind.equals(kind)).collect(Collectors.toList()); }
  }

  public List<Posted> getCallEvents() {
    return getPosted("callEvent");
  }

  public List<Posted> getSupportRequests() {
    return getPosted("supportRequest");
  }

  public List<Posted> getPostedContacts() {
    return getPosted("contacts");
  }

  public Profile getProfile(String username) {
    synchronized (store) { return store.userByName(username); }
  }

  /** The user's preferences as last uploaded (UserPreferencesUp keys), or the data file's. */
  public Map<String, String> getUserPreferences(String username) {
    synchronized (store) { return Map.copyOf(store.userByName(username).userPreferences); }
  }

  /** The latest one-time code for a phone number or a profile id. */
  public static String latestOtp(String phoneOrProfileId) {
    return Store.latestOtp(phoneOrProfileId);
  }

  /** The token a device sends (util/PmdPasswordHash). */
  public static String authToken(String password, long deviceId) {
    return Store.token(password, deviceId);
  }

  /** A message from one user to others, as if sent from that user's device; delivered on the recipients' next sync. */
  public Message postMessage(String fromUsername, List<String> toUsernames, String body) {
    synchronized (store) {
      List<Long> members = new ArrayList<>();
      members.add(store.userByName(fromUsername).id);
      for (String u : toUsernames) members.add(store.userByName(u).id);
      return store.addMessage(store.conversationFor(members, List.of(), List.of()), members.get(0), body);
    }
  }

  /** A patient attachment as if uploaded from another device of the user; the patient's attachment list names it. */
  public Attachment addPatientAttachment(String fromUsername, long patientId, String filename, byte[] bytes) {
    synchronized (store) {
      Device elsewhere = new Device();
      elsewhere.profileId = store.userByName(fromUsername).id;
      Attachment a = store.newAttachment(elsewhere, 0, filename, bytes);
      a.uuid = store.randomHex(16);
      a.mappingType = "PATIENT";
      a.patientId = patientId;
      return a;
    }
  }

  /** Tags an attachment as if tagged on the web; the tag is listed with the patient's attachments. */
  public AttachmentTag tagAttachment(long attachmentId, String name, String color) {
    synchronized (store) {
      Attachment a = store.attachments.get(attachmentId);
      AttachmentTag t = new AttachmentTag();
      t.id = attachmentId * 100 + a.tags.size() + 1;
      t.categoryId = 1;
      t.order = a.tags.size();
      t.name = name;
      t.color = color;
      a.tags.add(t);
      return t;
    }
  }

  /** Changes a patient as if changed on the web or another device; devices receive it on their next sync. */
  public Patient changePatient(long patientId, java.util.function.Consumer<Patient> change) {
    synchronized (store) {
      Patient p = store.patients.get(patientId);
      change.accept(p);
      p.seq = store.nextSeq();
      return p;
    }
  }

  /** A visit drafted for a user as if on the web (status 1, a draft of that user, dated now); devices receive it on their next sync. */
  public Visit addDraftVisit(String creatorUsername, long patientId, long locationId, List<Long> diagnosisIds, List<Long> chargeIds) {
    synchronized (store) {
      Visit v = new Visit();
      v.id = store.visits.keySet().stream().mapToLong(Long::longValue).max().orElse(500) + 1;
      v.patientId = patientId;
      v.creatorId = store.userByName(creatorUsername).id;
      v.locationId = locationId;
      v.date = System.currentTimeMillis();
      v.messageCreationTimeOnServer = v.date;
      v.diagnoses = new ArrayList<>(diagnosisIds);
      for (long chargeId : chargeIds) {
        VisitCharge c = new VisitCharge();
        c.chargeId = chargeId;
        v.charges.add(c);
      }
      v.seq = store.nextSeq();
      store.visits.put(v.id, v);
      return v;
    }
  }

  /** A group as if set up on the web (type 1 messaging, 2 census), with these users as members. */
  public Group addGroup(long id, int typeId, String name, List<String> memberUsernames) {
    synchronized (store) {
      Group g = new Group();
      g.id = id;
      g.typeId = typeId;
      g.name = name;
      for (String u : memberUsernames) g.members.add(store.userByName(u).id);
      g.seq = store.nextSeq();
      store.groups.put(id, g);
      return g;
    }
  }

  /** One of a user's preferences as if changed on the web (e.g. "isMultiCensusGroup", "true"); sent on the next sync. */
  public void setUserPreference(String username, String key, String value) {
    synchronized (store) {
      Profile p = store.userByName(username);
      p.userPreferences.put(key, value);
      p.prefsSeq = store.nextSeq();
    }
  }

  /** Changes a user's password as if changed elsewhere: every device of the user then gets 401 until it logs in again. */
  public void setPassword(String username, String password) {
    synchronized (store) {
      Profile p = store.userByName(username);
      p.password = password;
      for (Device d : store.devices.values()) if (d.profileId == p.id) d.password = password;
    }
  }

  /** Changes the practice as if its data file said so (e.g. its notices: newFeaturePage, upgradeUrl); sent from the next sync on. */
  public void changePractice(java.util.function.Consumer<Practice> change) {
    synchronized (store) { change.accept(store.practice); }
  }

  /** true (default): upload and download addresses point at /s3/ on this server; false: the direct endpoints. */
  public void setUrlFlow(boolean urlFlow) {
    synchronized (store) { store.urlFlow = urlFlow; }
  }

  /** true (default): registering a second phone for a user answers 409 unless the device override is asked for. */
  public void setSingleDevicePerUser(boolean single) {
    synchronized (store) { store.singleDevicePerUser = single; }
  }

  // ---------------------------------------------------------------- HTTP helpers

  /** Any other GET (forgot-password and other Url_* links, the new-feature page): a small page naming the path. */
  private static void page(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      boolean get = ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
      String html = "<!DOCTYPE html><html><head><title>" + path + "</title></head><body><h1>" + path
          + "</h1><p>This page is served by the local stand-in server.</p></body></html>";
      send(ex, get ? 200 : 404, get ? html.getBytes(StandardCharsets.UTF_8) : null, "text/html; charset=utf-8");
    }
  }

  static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
    if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
    boolean empty = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(status, empty ? -1 : body.length);
    if (!empty) ex.getResponseBody().write(body);
  }

  static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
    send(ex, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
  }

  static long parseLong(String s) {
    try {
      return s == null ? 0 : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Sets a response header with its name spelled exactly as given. The JDK's Headers rewrites
   * names as "Pmdreadyforsync", but the app looks its headers up case-sensitively in
   * getHeaderFields(), and the JVM's HttpURLConnection (as used under Robolectric) keeps the
   * server's spelling. So the name goes straight into Headers' backing map, reached through
   * sun.misc.Unsafe because jdk.httpserver does not open that field. Android's own client
   * matches names case-insensitively, so the normal path is kept as the fallback.
   */
  @SuppressWarnings("unchecked")
  static void exactHeader(HttpExchange ex, String name, String value) {
    Headers headers = ex.getResponseHeaders();
    try {
      Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
      Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      Object unsafe = theUnsafe.get(null);
      long offset = (long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
      Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
      map.put(name, new ArrayList<>(List.of(value)));
    } catch (ReflectiveOperationException | RuntimeException e) {
      headers.set(name, value);
    }
  }
}
