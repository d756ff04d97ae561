/*
 * Serializable holder for one account's profile, company and role details, kept in maps keyed by
 * Long in the phone-number check classes.
 */
package com.fenrolio.android;

import java.io.Serializable;

public class PhoneNumberAccountToSelect implements Serializable {

    private static final long serialVersionUID = 1L;

    public long profileId;

    public String fullName;

    public boolean isFreeUser;

    public boolean isPendingInvite;

    public long companyId;

    public String companyName;

    public String userName;

    public String roleName;

    public String roleId;

    public String messagingId;

}
