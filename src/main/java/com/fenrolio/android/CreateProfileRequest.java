/*
 * Holds the seven values given when a profile is created, as public fields set once by the
 * constructor. Nothing here checks them, so any of them may be null.
 */
package com.fenrolio.android;

public class CreateProfileRequest 
{
    public String firstName;

    public String lastName;

    public String timezone;

    public String organization;

    public String zip;

    public String referralCode;

    public String phoneNumber;

    public CreateProfileRequest(String firstName, String lastName, String timezone, String organization, String zip, String referralCode, String phoneNumber) 
    {
        super();

        this.firstName = firstName;

        this.lastName = lastName;

        this.timezone = timezone;

        this.organization = organization;

        this.zip = zip;

        this.referralCode = referralCode;

        this.phoneNumber = phoneNumber;
    }
}
