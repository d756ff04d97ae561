/*
 * Rebuilds a patient's custom-field rows as a Runnable that can be posted to run later. It first
 * checks that the data package still matches the patient now shown by its holder, and does nothing
 * if not. Otherwise it clears the container and inflates one row per display entry. Each row reads
 * as a bold trimmed label, a colon, then the answer, which is colored when a color string is
 * given.
 */
package com.fenrolio.android.census;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrolio.android.R;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class CustomFieldsUpdater implements Runnable {

    private final DataPackageCustomFields dataPackage;
    private final Collection<CustomFieldsHelper.CustomFieldCensusDisplay> customFields;

    public CustomFieldsUpdater(DataPackageCustomFields dataPackage, Collection<CustomFieldsHelper.CustomFieldCensusDisplay> customFields) {
        this.dataPackage = dataPackage;
        this.customFields = customFields;
    }

    @Override
    public void run() {
        // Check to see if this is an invalid reuse of the holder before updating the UI.
        if (dataPackage.isStillOnScreen()) {
            // Clearing first keeps rows from an earlier bind of a reused holder from piling up
            // under the new ones.
            dataPackage.getPatientCustomFields().removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(dataPackage.getPatientCustomFields().getContext());
            for (CustomFieldsHelper.CustomFieldCensusDisplay fieldDisplay : customFields) {
                // attachToRoot is false so the row takes the container's layout params without
                // being attached yet; addView attaches it once its text is set.
                LinearLayout fieldContainer = (LinearLayout) layoutInflater.inflate(R.layout.custom_field_item, dataPackage.getPatientCustomFields(), false);
                TextView fieldLabel = (TextView)fieldContainer.findViewById(R.id.custom_field_label);
                SpannableStringBuilder displayString = new SpannableStringBuilder(StringUtils.trim(fieldDisplay.getLabel()) + ": " + fieldDisplay.getAnswer());

                // Bold up to and including the colon
                int colonIndex = StringUtils.trim(fieldDisplay.getLabel()).length() + 1;
                // colonIndex is the trimmed label length plus one, e.g. label " Age " trims to
                // "Age" giving 4, so bold covers "Age:" and stops before the space.
                displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, colonIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (!StringUtils.isBlank(fieldDisplay.getColor())) {
                    // Color.parseColor throws IllegalArgumentException on an unrecognized string,
                    // which ends the loop and leaves later rows out.
                    int color = Color.parseColor(fieldDisplay.getColor());
                    displayString.setSpan(new ForegroundColorSpan(color), colonIndex, displayString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                fieldLabel.setText(displayString);
                dataPackage.getPatientCustomFields().addView(fieldContainer);
            }
        }
    }
}
