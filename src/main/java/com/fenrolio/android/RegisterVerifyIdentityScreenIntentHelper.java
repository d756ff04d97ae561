package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class RegisterVerifyIdentityScreenIntentHelper extends
    ActivityIntentHelper<RegisterVerifyIdentityScreenIntentHelper> {

  protected RegisterVerifyIdentityScreenIntentHelper(Context context) {
    super(context, RegisterVerifyIdentityScreen.class);
  }

  protected RegisterVerifyIdentityScreenIntentHelper(Intent intent) {
    super(intent);
  }

  /**
   * @return Long; extra with key "profileId"
   */
  public long getProfileId() {
    return getIntent().getLongExtra("profileId", 0);
  }

  /**
   * Inserts Long; extra with key "profileId".
   */
  public RegisterVerifyIdentityScreenIntentHelper withProfileId(long profileId) {
    getIntent().putExtra("profileId", profileId);
    return this;
  }

  /**
   * @return String; extra with key "username"
   */
  public String getUsername() {
    return getIntent().getStringExtra("username");
  }

  /**
   * Inserts String; extra with key "username".
   */
  public RegisterVerifyIdentityScreenIntentHelper withUsername(String username) {
    getIntent().putExtra("username", username);
    return this;
  }

  /**
   * @return String; extra with key "name"
   */
  public String getName() {
    return getIntent().getStringExtra("name");
  }

  /**
   * Inserts String; extra with key "name".
   */
  public RegisterVerifyIdentityScreenIntentHelper withName(String name) {
    getIntent().putExtra("name", name);
    return this;
  }

}
