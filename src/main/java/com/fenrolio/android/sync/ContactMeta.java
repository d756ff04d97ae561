/*
 * Contact metadata whose fields start out set: contact type OTHER, an empty profile-ID set in
 * which duplicates collapse, an empty practice-name list and an empty community record.
 */
package com.fenrolio.android.sync;

import com.fenrolio.android.data.ContactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ContactMeta {

    public boolean isProvider;

    public int contactType = ContactType.OTHER.getOrdinal();

    public String messagingId;

    public Collection<Long> profileIds = new HashSet<>();

    public String version;

    public Collection<String> practiceNames = new ArrayList<>();

    public CommunityContactMeta communityMeta = new CommunityContactMeta();

    public String customInitials;
}
