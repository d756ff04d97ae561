/*
 * Wraps an Intent for InitialSyncScreen, with a chainable with... setter and a getter for each
 * extra, keyed by string names. The Context constructor builds a fresh launch intent; the Intent
 * constructor reads a received one, as InitialSyncScreen does in onCreate and onClick. Missing
 * extras read as false, 0 or null.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/** Simple helper to generate intents for starting the {@link InitialSyncScreen} */
public class InitialSyncScreenIntentHelper extends ActivityIntentHelper<InitialSyncScreenIntentHelper> {

  protected InitialSyncScreenIntentHelper(Context context) {
    super(context, InitialSyncScreen.class);
  }

  protected InitialSyncScreenIntentHelper(Intent intent) {
    super(intent);
  }

  /**
   * In password-only mode the screen shows its sign-in-code option.
   */
  public boolean getPasswordOnly() {
    return getIntent().getBooleanExtra("passwordOnly", false);
  }

  public InitialSyncScreenIntentHelper withPasswordOnly(boolean passwordOnly) {
    getIntent().putExtra("passwordOnly", passwordOnly);
    return this;
  }

  /**
   * Reads 0 when the extra is absent.
   */
  public long getProfileId() {
    return getIntent().getLongExtra("profileId", 0);
  }

  public InitialSyncScreenIntentHelper withProfileId(long profileId) {
    getIntent().putExtra("profileId", profileId);
    return this;
  }

  /**
   * Reads null when absent; the screen checks with isBlank, so null and blank are treated alike.
   */
  public String getUsername() {
    return getIntent().getStringExtra("username");
  }

  public InitialSyncScreenIntentHelper withUsername(String username) {
    getIntent().putExtra("username", username);
    return this;
  }

  /**
   * Set together with a username, it makes the screen start syncing as soon as it is created.
   */
  public String getPassword() {
    return getIntent().getStringExtra("password");
  }

  public InitialSyncScreenIntentHelper withPassword(String password) {
    getIntent().putExtra("password", password);
    return this;
  }

  public String getName() {
    return getIntent().getStringExtra("name");
  }

  public InitialSyncScreenIntentHelper withName(String name) {
    getIntent().putExtra("name", name);
    return this;
  }

  public String getPhoneNumber() {
    return getIntent().getStringExtra("phoneNumber");
  }

  public InitialSyncScreenIntentHelper withPhoneNumber(String phoneNumber) {
    getIntent().putExtra("phoneNumber", phoneNumber);
    return this;
  }

  /**
   * Used only for a sync started from the launch extras; a manual start ignores it.
   */
  public boolean getAllowDeviceOverride() {
    return getIntent().getBooleanExtra("allowDeviceOverride", false);
  }

  public InitialSyncScreenIntentHelper withAllowDeviceOverride(boolean allowDeviceOverride) {
    getIntent().putExtra("allowDeviceOverride", allowDeviceOverride);
    return this;
  }

  /**
   * Passed to every SyncRequest the screen builds.
   */
  public boolean getIsOtpTriggeredSync() {
    return getIntent().getBooleanExtra("isOtpTriggeredSync", false);
  }

  public InitialSyncScreenIntentHelper withIsOtpTriggeredSync(boolean isOtpTriggeredSync) {
    getIntent().putExtra("isOtpTriggeredSync", isOtpTriggeredSync);
    return this;
  }
}
