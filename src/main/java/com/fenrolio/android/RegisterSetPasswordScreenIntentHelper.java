package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Typed access to the extras RegisterSetPasswordScreen reads. Each getter and its setter must use
 * the same key.
 */
public class RegisterSetPasswordScreenIntentHelper
    extends ActivityIntentHelper<RegisterSetPasswordScreenIntentHelper> {

  /**
   * @param context the context from which the intent activity will be launched. If launching from a
   *     service, use getApplicationContext()
   */
  protected RegisterSetPasswordScreenIntentHelper(final Context context) {
    super(context, RegisterSetPasswordScreen.class);
  }

  /** Wraps an existing intent so its extras can be read */
  protected RegisterSetPasswordScreenIntentHelper(
      final Intent intent) {
    super(intent);
  }

  /**
   * Returns 0 when the extra is missing.
   */
  public long getProfileId() {
    return getIntent().getLongExtra("profileId", 0);
  }

  /**
   * @return this for fluency
   */
  public RegisterSetPasswordScreenIntentHelper withProfileId(long profileId) {
    getIntent().putExtra("profileId", profileId);
    return this;
  }

  /**
   * Like the other string getters, this returns null when the extra is missing.
   */
  public String getUsername() {
    return getIntent().getStringExtra("username");
  }

  /**
   * @return this for fluency
   */
  public RegisterSetPasswordScreenIntentHelper withUsername(String username) {
    getIntent().putExtra("username", username);
    return this;
  }

  public String getName() {
    return getIntent().getStringExtra("name");
  }

  /**
   * @return this for fluency
   */
  public RegisterSetPasswordScreenIntentHelper withName(String name) {
    getIntent().putExtra("name", name);
    return this;
  }

  public String getVerificationCode() {
    return getIntent().getStringExtra("verificationCode");
  }

  /**
   * @return this for fluency
   */
  public RegisterSetPasswordScreenIntentHelper withVerificationCode(
      String verificationCode) {
    getIntent().putExtra("verificationCode", verificationCode);
    return this;
  }

  /**
   * Defaults to false. Only callers that use withShowSuccessDialogue get the verification dialog.
   */
  public boolean getShowSuccessDialogue() {
    return getIntent().getBooleanExtra("showSuccessDialogue", false);
  }

  /**
   * @return this for fluency
   */
  public RegisterSetPasswordScreenIntentHelper withShowSuccessDialogue(
      boolean showSuccessDialogue) {
    getIntent().putExtra("showSuccessDialogue", showSuccessDialogue);
    return this;
  }
}
