/*
 * Presets an Intent aimed at ReferralsListActivity, so its name dialog is used. It sets the
 * REFERRALS data type and title and allows deselection and an "Other" entry.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.data.DataType;

public class ReferralsListIntentHelper extends DatabaseInsertableListIntentHelper<ReferralsListIntentHelper> {

	protected ReferralsListIntentHelper(Context context) {
		super(context, ReferralsListActivity.class);
		
		withDataType(DataType.REFERRALS);
		withTitle(DataType.REFERRALS.getUserDisplayString(context));
		withAllowDeselect();
		withAllowOther();
	}

	protected ReferralsListIntentHelper(Intent intent) {
		super(intent);
	}

}
