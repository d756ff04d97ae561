/*
 * Replaces the default handling of a tap on the "Other" entry in the referrals list with a dialog
 * that asks for last and first name. On OK the two names are joined as "last, first" into the
 * OtherTextState, and then the inherited handling runs. Cancel leaves the state unchanged.
 */
package com.fenrolio.android.searchablelists;

import android.app.AlertDialog;
import android.view.LayoutInflater;

import com.fenrolio.android.R;
import com.fenrolio.android.databinding.DialogOtherReferralBinding;

public class ReferralsListActivity extends DatabaseInsertableListActivity {

    @Override
    protected void onOtherSearchTextClicked(OtherTextState otherTextState) {
        // Previous text is stored as "last, first"
        String[] previousName = null;
        // Splits on commas, so "Doe, Jane" gives ["Doe", " Jane"], and each part is trimmed below.
        // Text with no comma fills only the last name, and parts after the second are ignored.
        if(otherTextState.getOtherText() != null) {
            previousName = otherTextState.getOtherText().split(",");
        }

        DialogOtherReferralBinding binding = DialogOtherReferralBinding.inflate(LayoutInflater.from(this));
        if (previousName != null && previousName.length > 0) {
            binding.dialogOtherReferralLastName.setText(previousName[0].trim());
        }
        if (previousName != null && previousName.length > 1) {
            binding.dialogOtherReferralFirstName.setText(previousName[1].trim());
        }

        new AlertDialog.Builder(this)
                .setView(binding.getRoot())
                .setCancelable(true)
                .setTitle(getSearchableListTitle())
                .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
                    // Empty fields keep the separator, so a blank last name with first name "Jane"
                    // gives ", Jane".
                    final String names = binding.dialogOtherReferralLastName.getText().toString() + ", " + binding.dialogOtherReferralFirstName.getText().toString();
                    otherTextState.setOtherText(names);
                    // The inherited handler runs only after the text is set, so it sees the new
                    // names.
                    ReferralsListActivity.super.onOtherSearchTextClicked(otherTextState);
                })
                .setNegativeButton(R.string.Action_Cancel, null)
                .show();
    }
}
