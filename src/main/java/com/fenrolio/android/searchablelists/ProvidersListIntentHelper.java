/*
 * Sets up the provider list screen. The constructor accepts only the all, mid-level and high-level
 * provider data types and always uses the all-providers display string as the title. When a user
 * profile exists, it puts the current user's profile id in the bring-to-top list.
 * withFilterToGroupMembers turns group members into a profile-id filter.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.DataType;
import com.fenrolio.android.data.GroupMember;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.ListUtils;

import java.util.List;

public class ProvidersListIntentHelper extends DatabaseInsertableListIntentHelper<ProvidersListIntentHelper> {

	protected ProvidersListIntentHelper(Context context, DataType dataType) {
		super(context);
		
		// Any other type is reported through PMDUtils.logWarningOnProdButCrashDebug and then
		// replaced by ALL_PROVIDERS.
		if (dataType != DataType.ALL_PROVIDERS
				&& dataType != DataType.MID_LEVEL_PROVIDERS
				&& dataType != DataType.HIGH_LEVEL_PROVIDERS) {
			PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Invalid data type passed to providers list intent helper: " + dataType));
			dataType = DataType.ALL_PROVIDERS;
		}
		
		withDataType(dataType);
		withTitle(DataType.ALL_PROVIDERS.getUserDisplayString(context));
		withTryBringCurrentUserToTop(context);
	}

	protected ProvidersListIntentHelper(Intent intent) {
		super(intent);
	}
	
	public ProvidersListIntentHelper withFilterToGroupMembers(List<GroupMember> groupMembers) {
		if (groupMembers != null) {
			// Maps each member to its profile id. A null list passes a null array to
			// withFilterByIds instead.
			withFilterByIds(ListUtils.map(groupMembers, groupMember -> groupMember.getProfileId()));
		} else {
			withFilterByIds((long[]) null);
		}
		
		return this;
	}
	
	/**
	 * With no current profile, the bring-to-top list is left untouched.
	 */
	protected ProvidersListIntentHelper withTryBringCurrentUserToTop(Context context) {
		Profile currentUserProfile = Singletons.getUserProfileManager().getUserProfile(context);
		if (currentUserProfile != null) {
			withBringToTop(currentUserProfile.getId());
		}
		return this;
	}
	
}
