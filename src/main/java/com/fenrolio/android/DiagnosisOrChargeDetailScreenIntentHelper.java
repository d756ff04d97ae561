/*
 * Typed wrapper over the Intent for DiagnosisOrChargeDetailScreen. The Context constructor starts
 * an intent aimed at that screen for the chainable with setters, and the Intent constructor wraps
 * a received intent for the getters. Each value is stored as an extra under a fixed key matching
 * its name.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class DiagnosisOrChargeDetailScreenIntentHelper
  extends ActivityIntentHelper<DiagnosisOrChargeDetailScreenIntentHelper> {

  protected DiagnosisOrChargeDetailScreenIntentHelper(Context context) {
    super(context, DiagnosisOrChargeDetailScreen.class);
  }

  protected DiagnosisOrChargeDetailScreenIntentHelper(Intent intent) {
    super(intent);
  }

  public String getShortName() {
    return getIntent().getStringExtra("shortName");
  }

  public DiagnosisOrChargeDetailScreenIntentHelper withShortName(String value) {
    getIntent().putExtra("shortName", value);
    return this;
  }

  public String getLongName() {
    return getIntent().getStringExtra("longName");
  }

  public DiagnosisOrChargeDetailScreenIntentHelper withLongName(String value) {
    getIntent().putExtra("longName", value);
    return this;
  }

  public String getOtherText() {
    return getIntent().getStringExtra("otherText");
  }

  public DiagnosisOrChargeDetailScreenIntentHelper withOtherText(String value) {
    getIntent().putExtra("otherText", value);
    return this;
  }

  public boolean getIsDiagnosis() {
    // A missing extra reads as false, so the charge title is the default.
    return getIntent().getBooleanExtra("isDiagnosis", false);
  }

  public DiagnosisOrChargeDetailScreenIntentHelper withIsDiagnosis(boolean value) {
    getIntent().putExtra("isDiagnosis", value);
    return this;
  }
}
