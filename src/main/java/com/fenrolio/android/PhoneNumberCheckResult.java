package com.fenrolio.android;

import java.util.Map;

/**
 * This is a container for the result of a phone number check to determine what type of account exists with that
 * phone number
 */
public class PhoneNumberCheckResult {

    public int statusCode;

    public Map<Long, PhoneNumberAccountToSelect> profiles;

    /**
     * The map is stored as given, with no copy, so null passes through.
     */
    public PhoneNumberCheckResult(int statusCode, Map<Long, PhoneNumberAccountToSelect> profiles) {
        this.statusCode = statusCode;
        this.profiles = profiles;
    }
}
