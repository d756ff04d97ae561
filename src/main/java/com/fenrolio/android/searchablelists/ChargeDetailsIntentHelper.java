/*
 * Sets up a list screen for picking charge details: modifiers as the main list and diagnoses as
 * the secondary list. Selection is multi-select, capped at four, and changes are always saved.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.R;
import com.fenrolio.android.data.DataType;

public class ChargeDetailsIntentHelper extends DatabaseInsertableListIntentHelper<ChargeDetailsIntentHelper> {

    /**
     * Builds a new configuration from a Context, which supplies the title, hint and error strings.
     */
    protected ChargeDetailsIntentHelper(Context context) {
        super(context);

        withDataType(DataType.MODIFIERS);
        withSecondaryDataType(DataType.DIAGNOSES);
        // The diagnoses list is hidden when its id filter is empty.
        withSuppressSecondaryListIfFilterByIdsEmpty(true);
        withAllowShowTitle(true);
        withAllowShowSegmentedButtonGroup();
        withTitle(context.getString(R.string.list_title_modifiers));
        withSearchHintText(context.getString(R.string.list_search_hint_modifiers));
        withAlwaysSaveChanges();
        // max of 4 linked diagnoses
        //noinspection ResourceType
        withMaxAllowedSelectable(4);
        // Shown when a fifth item would go over the limit set just above.
        withMaxAllowedExceededErrorText(context.getResources().getString(
                R.string.visit_too_many_link_diagnoses_alert_body));
        withMultiSelect();
    }

    /**
     * Rebuilds the helper from an existing Intent, leaving out the preset configuration applied by
     * the other constructor.
     */
    protected ChargeDetailsIntentHelper(Intent intent) {
        super(intent);
    }
}
