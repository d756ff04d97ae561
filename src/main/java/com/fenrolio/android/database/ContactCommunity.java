/*
 * Holds a community's contact type, id and name. Communities are ordered by contact type ordinal
 * first, then by trimmed name ignoring case. toString returns the trimmed name, which both the
 * ordering and the display name build on; the display name adds an enterprise or community label
 * from string resources.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.R;
import com.fenrolio.android.data.ContactType;

import org.apache.commons.lang.StringUtils;

public class ContactCommunity implements Comparable<ContactCommunity> {

    private final ContactType contactType;
    private final long communityId;
    private final String communityName;

    public ContactCommunity(final ContactType contactType, final long communityId, final String communityName) {
        this.contactType = contactType;
        this.communityId = communityId;
        this.communityName = communityName;
    }

    @Override
    public final int compareTo(final ContactCommunity another) {
        int result;
        // A null argument sorts this instance after it, returning 1.
        if (another == null) {
            result = 1;
        } else {
            // When types differ, ordinal order decides: ordinals 0 and 2 give a negative result.
            // When types match, trimmed names are compared without case, so " Alpha" and "alpha"
            // compare equal.
            if (contactType != another.contactType) {
                result = new Integer(contactType.getOrdinal()).compareTo(another.contactType.getOrdinal());
            } else {
                result = this.toString().compareToIgnoreCase(another.toString());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return StringUtils.trim(communityName);
    }

    public boolean isEnterprise() {
        return ContactType.ENTERPRISE.equals(contactType);
    }

    public long getCommunityId() {
        return communityId;
    }

    public String getDisplayName(final Context context) {
        String displayName;
        if (ContactType.ENTERPRISE.equals(contactType)) {
            // Any type other than ENTERPRISE, including null, gets the community label.
            displayName = this.toString() + " " + context.getString(R.string.contact_list_enterprise);
        } else {
            displayName = this.toString() + " " + context.getString(R.string.contact_list_community);
        }
        return displayName;
    }
}
