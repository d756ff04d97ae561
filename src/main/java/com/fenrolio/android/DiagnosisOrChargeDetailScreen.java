/*
 * Read-only screen for one diagnosis or charge code. The newIntent overloads fill a
 * DiagnosisOrChargeDetailScreenIntentHelper from a DiagnosisCode or ChargeCode, and onCreate reads
 * the same extras back to fill the label, body text and title. The back button only finishes the
 * activity.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;

import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.databinding.ActivityDiagnosisChargeDetailsBinding;

import java.util.List;

public final class DiagnosisOrChargeDetailScreen extends PMDActivity {

  /**
   * Adds no extras, so the screen would show empty text under the charge title, because
   * isDiagnosis defaults to false.
   */
  public static DiagnosisOrChargeDetailScreenIntentHelper newIntent(Context context) {
    return new DiagnosisOrChargeDetailScreenIntentHelper(context);
  }

  public static DiagnosisOrChargeDetailScreenIntentHelper newIntent(Context context, DiagnosisCode diagnosisCode) {
    return new DiagnosisOrChargeDetailScreenIntentHelper(context)
            .withLongName(diagnosisCode.getLongName())
            .withShortName(diagnosisCode.getName())
            .withIsDiagnosis(true);
  }

  public static DiagnosisOrChargeDetailScreenIntentHelper newIntent(Context context, ChargeCode chargeCode) {
  return new DiagnosisOrChargeDetailScreenIntentHelper(context)
          .withLongName(chargeCode.getLongName())
          .withShortName(chargeCode.getName())
          .withIsDiagnosis(false);
  }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityDiagnosisChargeDetailsBinding root = ActivityDiagnosisChargeDetailsBinding.inflate(getLayoutInflater());
        setContentView(root.getRoot());

        DiagnosisOrChargeDetailScreenIntentHelper diagnosisChangeDetailsScreenIntentHelper
                = new DiagnosisOrChargeDetailScreenIntentHelper(getIntent());
        String shortName = diagnosisChangeDetailsScreenIntentHelper.getShortName();
        String longName = diagnosisChangeDetailsScreenIntentHelper.getLongName();
        // The newIntent overloads never set otherText; it is present only when a caller adds it
        // with withOtherText.
        String otherText = diagnosisChangeDetailsScreenIntentHelper.getOtherText();

        // Only the short name is trimmed. A missing one stays null and leaves the label empty.
        if(shortName != null) {
            shortName = shortName.trim();
        }

      root.activityDiagnosisChargeDetailsLabel.setText(shortName);

      // otherText takes priority over longName whenever it is present, even when it is empty.
      root.activityDiagnosisChargeDetailsLongText.setText(otherText != null ? otherText : longName);

    root.activityDiagnosisChargeDetailsTitle.setText(diagnosisChangeDetailsScreenIntentHelper.getIsDiagnosis() ?
            R.string.Visits_DiagnosisChargeDetails_Title_Diagnosis : R.string.Visits_DiagnosisChargeDetails_Title_Charge);

        root.activityDiagnosisChargeDetailsBack.setOnClickListener(v -> DiagnosisOrChargeDetailScreen.this.finish());
    }

    /**
     * Nothing on this screen is refreshed when data downloads.
     */
    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {

    }

    // Intent extras read and written by DiagnosisOrChargeDetailScreenIntentHelper
    private static class IntentHelperStub {
        String shortName;
        String longName;
        String otherText;
        boolean isDiagnosis;
    }
}
