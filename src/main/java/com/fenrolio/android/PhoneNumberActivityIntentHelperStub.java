package com.fenrolio.android;

/**
 * Contents of this class aren't used; this exists so that all subclasses of PhoneNumberActivityIntentHelper can share
 * the same phoneNumber field in the Bundle.
 * In general the field just needs to be in any subclass of ActivityIntentHelper.
 */
public class PhoneNumberActivityIntentHelperStub {
    /**
     * This name must stay equal to the "phoneNumber" extra key.
     */
    String phoneNumber;
}
