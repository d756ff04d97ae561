/*
 * Chooses the sync server's base URL and sends sync requests to it. The base URL starts as the
 * production address, and init can replace it with a build resource. While it still equals
 * production, getBaseUrl swaps it for production or for the fallback, depending on whether initial
 * DNS discovery succeeded. doRequest posts a body to the sync endpoint with pmd* request headers
 * chosen from the action and the credentials. It reads pmd* response headers through the getHeader
 * overloads and returns them with the body in a ConnectionResponse. A separate probe checks
 * whether a captive portal is intercepting traffic.
 */
package com.fenrolio.android.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.LoginInfo;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.fcm.FcmIntentService;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class Connection {

  protected static String CLAYTON_LOCAL_URL = "http://10.0.2.2:8080";
  protected static String CLAYTON_HOME_URL = "http://192.168.1.217:8080";
  protected static String CLAYTON_WORK_URL = "http://192.168.0.136:8080";
  protected static String LUCAS_LOCAL_URL = "http://192.168.0.84:8080";
  protected static String ANTHONY_LOCAL_URL = "http://10.128.124.220:8080";
  protected static String ANTHONY_LOCAL_URL_2 = "http://192.168.0.80:8080";
  protected static String ADAM_LOCAL_URL_OFFLINE_2 = "http://192.168.1.39:808a0";
  protected static String SIAVOSH_LOCAL_URL = "http://192.168.0.75:8080";
  protected static String GADI_LOCAL_URL = "http://192.168.0.72:8080";
  protected static String ROBERT_LOCAL_URL = "http://192.168.0.186:8080";
  protected static String LUCAS_HOME_URL = "http://192.168.1.7:8080";
  protected static String TEST_CENTER_URL = "https://test.syncserver.example";
  protected static String TEST2_CENTER_URL = "https://test2.syncserver.example";
  protected static String PRODUCTION_CENTER_URL = "https://secure1.syncserver.example";
  protected static String FALLBACK_PRODUCTION_CENTER_URL = "https://secure.fallbacksync.example";

  /**
   * Sent as the pmdVersion header on every sync request.
   */
  public static final String SYNC_PROTOCOL_VERSION = "1260";

  /**
   * isTestEnvironment checks membership in this list; neither production address is in it.
   */
  private static final String[] TEST_URLS = {
      CLAYTON_LOCAL_URL,
      CLAYTON_HOME_URL,
      CLAYTON_WORK_URL,
      ANTHONY_LOCAL_URL,
      ANTHONY_LOCAL_URL_2,
      TEST_CENTER_URL,
      ADAM_LOCAL_URL_OFFLINE_2,
      SIAVOSH_LOCAL_URL,
      GADI_LOCAL_URL,
      ROBERT_LOCAL_URL,
      TEST2_CENTER_URL,
      LUCAS_LOCAL_URL,
      LUCAS_HOME_URL
  };

  /**
   * Shared mutable base URL. It is written by init, by getBaseUrl, and by the background tasks
   * those two start.
   */
  private static String BASE_URL = PRODUCTION_CENTER_URL;

  /**
   * Re-resolves only while the URL equals the production address. Once it becomes the fallback or
   * a build-supplied URL, it is never checked again. With isSynchronous false the lookup runs in
   * the background and this call returns the value held before it, so the switch shows only on
   * later calls.
   */
  public static String getBaseUrl(boolean isSynchronous) {
    if (BASE_URL.equals(PRODUCTION_CENTER_URL)) {
      if (isSynchronous) {
        BASE_URL = getBaseUrlFromPmdPing();
      } else {
        Threading.runBackgroundWork(() -> BASE_URL = getBaseUrlFromPmdPing());
      }
    }

    return BASE_URL;
  }

  /**
   * Returns production when initial DNS discovery succeeded, otherwise the fallback address.
   */
  private static String getBaseUrlFromPmdPing() {
    if (Singletons.getPmdDnsDiscovery().getInitialDnsSucceeded()) {
      return PRODUCTION_CENTER_URL;
    }
    return FALLBACK_PRODUCTION_CENTER_URL;
  }

  /**
   * Always returns the production address, whatever BASE_URL currently holds.
   */
  public static String getDnsCheckUrl() {
    return PRODUCTION_CENTER_URL;
  }

  private static final boolean LOAD_FROM_BUILD = true;

  /**
   * Call this before the URL getters. A non-empty build resource replaces the base URL. The
   * background re-resolution that follows changes something only if the URL is still the
   * production address.
   */
  public static void init(Context context) {
    if (LOAD_FROM_BUILD) {
      final String url = context.getString(R.string.Connection_BaseUrl);
      if (!TextUtils.isEmpty(url)) {
        BASE_URL = url;
      }
    }

    Threading.runBackgroundWork(() -> getBaseUrl(true));
  }

  /**
   * Uses the non-blocking lookup, so it can still return production while a background switch to
   * the fallback is pending.
   */
  public static String getSyncUrl() {
    return getBaseUrl(false) + "/sync";
  }

  // Use this for any non-sync requests to the client api.
  public static String getClientApiUrl() {
    // Resolves the base URL on the calling thread before appending the path.
    return getBaseUrl(true) + "/api";
  }

  public static boolean isTestEnvironment() {
    // Exact string match, so the fallback and any build URL not in the list count as non-test.
    return ArrayUtils.contains(TEST_URLS, BASE_URL);
  }

  public static boolean isProductionEnvironment() {
    // True for either production address. Any other URL, including a build-supplied one, counts as
    // non-production.
    return PRODUCTION_CENTER_URL.equals(BASE_URL) || FALLBACK_PRODUCTION_CENTER_URL.equals(BASE_URL);
  }

  /**
   * True when productionKey equals isProductionEnvironment(). For example, a false key while on
   * the fallback URL returns false.
   */
  public static boolean doEnvironmentsMatch(boolean productionKey) {
    if (productionKey) {
      return isProductionEnvironment();
    } else {
      return !isProductionEnvironment();
    }
  }

  /**
   * Blocks for the base-URL lookup, the same way getClientApiUrl does.
   */
  public static final String getCrashReporterUrlWhileBlocking() {
    return getBaseUrl(true) + "/servlet/crashReporter";
  }

  public static final String URL_WIFI_TEST = "http://www.wifitest.example";
  private static final String URL_CAPTIVE_PORTAL_TEST = "http://www.google.com/generate_204";

  private Connection() {
    // prevent instantiation
  }

  /**
   * POSTs to the sync URL and returns the status, the body and the pmd* response headers. action
   * must be non-null. It throws MissingTelephonyIdException before any body is written when the
   * device ID is blank, and wraps every IOException in ConnectionException.
   */
  public static ConnectionResponse doRequest(
      String action,
      String pmdUsername,
      String pmdPassword,
      long serverDeviceId,
      String deviceAuthToken,
      boolean overrideInitialSync,
      byte[] data,
      Context context,
      int numberOfRecordsADeviceCanSend,
      boolean isInitialSync,
      boolean ignoreSessionCookieAndPasswords,
      String sessionCookie)
      throws ConnectionException, MissingTelephonyIdException {
    try {
      HttpURLConnection h = PMDUtils.connectToHttpPost(getSyncUrl());
      h.setUseCaches(false);

      if (isInitialSync) {
        h.setReadTimeout(PMDUtils.INITIAL_SYNC_HTTP_CONNECTION_TIMEOUT_MILLIS); // for the initial sync, we'll wait up to 10 min for response
      }

      boolean registerAction = isInitSyncRegisterAction(action);
      boolean getServerChanges = isGetServerChangesAction(action);
      boolean clientChanges = isClientChangesAction(action);

      // Credentials go only with initSyncRegister or getServerChanges, only when both are
      // non-blank, and only while ignore is off. The token goes when ignore is on, or for
      // getServerChanges or clientChanges with a non-blank token.
      final boolean hasPmdAuth =
          !ignoreSessionCookieAndPasswords
              && registerAction
              && StringUtils.isNotBlank(pmdUsername)
              && StringUtils.isNotBlank(pmdPassword);
      final boolean willSendToken =
          ignoreSessionCookieAndPasswords
              || ((getServerChanges || clientChanges) && StringUtils.isNotBlank(deviceAuthToken));

      final boolean willSendSessionCookie =
          !ignoreSessionCookieAndPasswords && getServerChanges && StringUtils.isNotBlank(pmdUsername)
              && StringUtils.isNotBlank(pmdPassword);

      if (hasPmdAuth || willSendSessionCookie) {
        h.setRequestProperty("pmdUserName", pmdUsername);
        h.setRequestProperty("pmdPassword", pmdPassword);
      }

      // For getServerChanges with a username and password present, only the credentials are sent,
      // even if a token exists. For clientChanges willSendSessionCookie is false, so the token is
      // sent alone.
      if (willSendToken && !willSendSessionCookie) {
        h.setRequestProperty("pmdDeviceAuthToken", deviceAuthToken);
      }

      if (ignoreSessionCookieAndPasswords) {
        // Always force override initial sync when session cookie and passwords are ignored.
        h.setRequestProperty("pmdOverrideInitialSync", String.valueOf(true));
      } else {
        h.setRequestProperty("pmdOverrideInitialSync", String.valueOf(overrideInitialSync));
      }

      // A zero serverDeviceId omits the header.
      if ((ignoreSessionCookieAndPasswords || getServerChanges || clientChanges)
          && serverDeviceId != 0) {
        h.setRequestProperty("pmdServerDeviceId", String.valueOf(serverDeviceId));
      }

      String deviceId = PMDUtils.getDeviceId();
      if (StringUtils.isBlank(deviceId)) {
        // This exception is not an IOException, so it escapes the catch below unwrapped.
        throw new MissingTelephonyIdException();
      }
      // Sends at most the first 40 characters of the device ID.
      h.setRequestProperty("pmdDeviceId", StringUtils.left(deviceId, 40));

      h.setRequestProperty("pmdAction", action);
      h.setRequestProperty("pmdVersion", SYNC_PROTOCOL_VERSION);
      h.setRequestProperty("pmdAndroidAppVersion", String.valueOf(PMDUtils.APP_VERSION_CODE));
      h.setRequestProperty("isInitialSync", String.valueOf(isInitialSync));
      // If no FCM ID is stored yet, this value is the empty one read before storing was requested.
      h.setRequestProperty("pushDeviceToken", getRegistrationId(context));

      LoginInfo info = DatabaseHelper.get().getLoginInfo().getLoginInfo(context);

      // Carriage returns, newlines and tabs become spaces so the text fits on one header line, and
      // it is then cut to 1600 characters. The error time is sent only together with the error
      // text.
      String error = info.getErrorDetails();
      if (!StringUtils.isBlank(error)) {
        h.setRequestProperty("pmdLastErrorInfo", StringUtils.left(
            error.replaceAll("\\r|\\n|\\t", " "), 1600));
        h.setRequestProperty("pmdLastErrorTime", String.valueOf(info.getErrorTime()));
      }
      h.setRequestProperty("pmdDeviceHardware", PMDUtils.getDeviceHardware());

      h.setRequestProperty("pmdNumberOfRecordsOfEachType", String.valueOf(numberOfRecordsADeviceCanSend));

      // With null data no request body is written.
      if (data != null) {
        h.setDoOutput(true);
        OutputStream os = h.getOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        dos.write(data);
        dos.flush();
        dos.close();
      } else {
        h.setDoOutput(false);
      }

      int responseCode = h.getResponseCode();
      // Response headers are read before the status check, so non-200 responses still carry them.
      Map<String, List<String>> headers = h.getHeaderFields();
      boolean readyForSync = getHeader(headers, "pmdReadyForSync", false);
      long newDeviceId = getHeader(headers, "pmdNewDeviceId", 0L);
      boolean isKeepSyncing = getHeader(headers, "pmdKeepSyncing", false);
      String upgradeUrl = getHeader(headers, "pmdUpgradeUrl", "");
      boolean upgradeIsMandatory = getHeader(headers, "pmdUpgradeIsMandatory", false);
      String upgradeVersionName = getHeader(headers, "pmdUpgradeVersionName", "");
      String eligibilityErrors = getHeader(headers, "pmdEligibleErrors", "");
      String eligibilityWarnings = getHeader(headers, "pmdEligibleWarnings", "");
      String newFeatureUrl = getHeader(headers, "pmdNewFeatureUrl", "");

      // Any status other than 200, including other 2xx codes, returns an empty body without
      // reading the stream.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return new ConnectionResponse(responseCode, new byte[0],
            readyForSync, isKeepSyncing, newDeviceId,
            upgradeUrl, upgradeIsMandatory, upgradeVersionName, eligibilityErrors,
            eligibilityWarnings, newFeatureUrl);
      }

      InputStream inputStream = h.getInputStream();
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];

        int bytesRead = -1;
        // Copies the stream in 2048-byte chunks until read returns -1.
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
          bos.write(buffer, 0, bytesRead);
        }

        bos.flush();

        return new ConnectionResponse(responseCode, bos.toByteArray(),
            readyForSync, isKeepSyncing, newDeviceId,
            upgradeUrl, upgradeIsMandatory, upgradeVersionName, eligibilityErrors,
            eligibilityWarnings, newFeatureUrl);
      } finally {
        // Close failures are ignored so they cannot replace the response that is being returned.
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            // suppress error
          }
        }
      }

    } catch (IOException ex) {
      // Connect, write and read failures all surface as ConnectionException.
      throw new ConnectionException(ex);
    }
  }

  public interface StringParser<T> {
    T parse(String str) throws Exception;
  }

  /**
   * Only the first value for the key is used. A missing key, an empty list or a parser exception
   * gives def. For example, a pmdNewDeviceId of "abc" makes Long.parseLong throw, so 0 is
   * returned.
   */
  public static <T> T getHeader(Map<String, List<String>> headers, String key, T def, StringParser<T> parser) {
    if (headers.containsKey(key) && !headers.get(key).isEmpty()) {
      try {
        return parser.parse(headers.get(key).get(0));
      } catch (Exception e) {
        return def;
      }
    }
    return def;
  }

  public static boolean getHeader(Map<String, List<String>> headers, String key, boolean def) {
    // Boolean.parseBoolean never throws. Anything other than "true", in any letter case, yields
    // false even when def is true.
    return getHeader(headers, key, def, Boolean::parseBoolean);
  }

  public static long getHeader(Map<String, List<String>> headers, String key, long def) {
    return getHeader(headers, key, def, Long::parseLong);
  }

  public static String getHeader(Map<String, List<String>> headers, String key, String def) {
    // The identity parser returns the first raw value unchanged.
    return getHeader(headers, key, def, str -> str);
  }

  /**
   * When no FCM ID is stored, asks for the current token to be stored. It still returns the value
   * read before that request, so this call returns the empty value.
   */
  private static String getRegistrationId(Context context) {
    String fcmId = DatabaseHelper.get().getUserInfo().getFcmId(context);
    if (TextUtils.isEmpty(fcmId)) {
      FcmIntentService.storeCurrentToken(context);
    }

    return fcmId;
  }

  private static String getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private static boolean isInitSyncRegisterAction(String action) {
    // Exact, case-sensitive match against the action name; the other two checks below work the
    // same way.
    return action.equals("initSyncRegister");
  }

  private static boolean isGetServerChangesAction(String action) {
    return action.equals("getServerChanges");
  }

  private static boolean isClientChangesAction(String action) {
    return action.equals("clientChanges");
  }

  /**
   * Returns true when the probe URL answers with anything other than 204, which indicates
   * that a captive portal intercepted the request.
   */
  public static boolean isCaptivePortalRedirect() {
    // Any exception, such as a timeout or no network, gives false, the same result as a clean 204.
    // Redirects are not followed, so a portal's redirect shows up as its own status code.
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(URL_CAPTIVE_PORTAL_TEST);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setConnectTimeout(2000);
      urlConnection.setReadTimeout(2000);
      urlConnection.setInstanceFollowRedirects(false);
      urlConnection.setUseCaches(false);
      urlConnection.getInputStream();
      urlConnection.setConnectTimeout(3000);
      int statusCode = urlConnection.getResponseCode();
      return statusCode != 204;
    } catch (Exception e) {
      return false;
    } finally {
      TrafficStats.clearThreadStatsTag();
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }
}
