/*
 * Plain data holder for a group's flags and company ids; the constructor starts companyIds as an
 * empty list rather than null.
 */
package com.fenrolio.android.sync;

import java.util.ArrayList;
import java.util.Collection;

public class GroupMeta {

	public boolean isActive;
	public boolean communityVisible;
	public Collection<Long> companyIds;
	public boolean isProviderChatRouter;
	public boolean isPatientChatRouter;

	public GroupMeta() {
		companyIds = new ArrayList<Long>();
	}

}
