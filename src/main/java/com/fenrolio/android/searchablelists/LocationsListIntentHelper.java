/*
 * Presets a list-screen Intent with the LOCATIONS data type and its display title, or wraps a
 * received Intent for reading. It adds nothing beyond the inherited options.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

public class LocationsListIntentHelper extends DatabaseInsertableListIntentHelper<LocationsListIntentHelper> {
	
	protected LocationsListIntentHelper(Context context) {
		super(context);
		
		withDataType(DataType.LOCATIONS);
		withTitle(DataType.LOCATIONS.getUserDisplayString(context));
	}

	protected LocationsListIntentHelper(Intent intent) {
		super(intent);
	}

}
