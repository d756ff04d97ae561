/*
 * Presets the list intent helper for groups: the Context constructor fixes the data type to groups
 * and uses its display string as the title, while the Intent constructor only wraps an existing
 * intent for reading.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

public class CensusGroupsListIntentHelper extends DatabaseInsertableListIntentHelper<CensusGroupsListIntentHelper> {
    protected CensusGroupsListIntentHelper(Context context) {
        super(context);

        withDataType(DataType.GROUPS);
        withTitle(DataType.GROUPS.getUserDisplayString(context));
    }

    protected CensusGroupsListIntentHelper(Intent intent) {
        super(intent);
    }
}
