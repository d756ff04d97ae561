/*
 * Holds the profiles that match a phone number, keyed by a Long id.
 */
package com.fenrolio.android;

import java.util.Map;

public class PhoneNumberCheckBody {

    public Map<Long, PhoneNumberAccountToSelect> matchingProfilesForPhoneNumber;

}
