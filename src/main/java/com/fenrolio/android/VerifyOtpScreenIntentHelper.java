/*
 * Builds and reads the Intent extras that launch VerifyOtpScreen. A helper made from a Context
 * creates a new Intent aimed at that screen, and a helper made from an existing Intent reads what
 * the caller passed. Each with... method stores a value under a fixed string key and returns the
 * same helper so calls can be chained. The matching get... method reads the same key, so the two
 * string literals in each pair must stay identical.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class VerifyOtpScreenIntentHelper extends ActivityIntentHelper<VerifyOtpScreenIntentHelper>
{
    /**
     * Protected, so only code in this package can start a new intent for the OTP screen through
     * this helper.
     */
    protected VerifyOtpScreenIntentHelper(Context context)
    {
        super(context, VerifyOtpScreen.class);
    }

    /**
     * Wraps an Intent that has already been received, so the getters can read its extras.
     */
    protected VerifyOtpScreenIntentHelper(Intent intent)
    {
        super(intent);
    }


    public long getProfileId()
    {
        // Returns 0 when the caller never set a profile id.
        return getIntent().getLongExtra("profileId", 0);
    }

    public VerifyOtpScreenIntentHelper withProfileId(long value)
    {
        getIntent().putExtra("profileId", value);
        return this;
    }

    public String getUsername()
    {
        // Returns null when no username was put in the intent. The name and phone number getters
        // behave the same way.
        return getIntent().getStringExtra("username");
    }

    public VerifyOtpScreenIntentHelper withUsername(String value)
    {
        getIntent().putExtra("username", value);
        return this;
    }

    public String getName()
    {
        return getIntent().getStringExtra("name");
    }

    public VerifyOtpScreenIntentHelper withName(String value)
    {
        getIntent().putExtra("name", value);
        return this;
    }

    public String getPhoneNumber()
    {
        return getIntent().getStringExtra("phoneNumber");
    }

    public VerifyOtpScreenIntentHelper withPhoneNumber(String value)
    {
        getIntent().putExtra("phoneNumber", value);
        return this;
    }

    public boolean getFromInitialSync()
    {
        // Every boolean getter here returns false when its extra is absent, so an option that is
        // not set counts as off.
        return getIntent().getBooleanExtra("fromInitialSync", false);
    }

    public VerifyOtpScreenIntentHelper withFromInitialSync(boolean value)
    {
        getIntent().putExtra("fromInitialSync", value);
        return this;
    }

    public boolean getHadPasswordMismatch()
    {
        return getIntent().getBooleanExtra("hadPasswordMismatch", false);
    }

    public VerifyOtpScreenIntentHelper withHadPasswordMismatch(boolean value)
    {
        getIntent().putExtra("hadPasswordMismatch", value);
        return this;
    }

    public boolean getDisallowPasswordOption()
    {
        return getIntent().getBooleanExtra("disallowPasswordOption", false);
    }

    public VerifyOtpScreenIntentHelper withDisallowPasswordOption(boolean value)
    {
        getIntent().putExtra("disallowPasswordOption", value);
        return this;
    }

    public boolean getDisallowTryAnotherPhoneNumberOption()
    {
        return getIntent().getBooleanExtra("disallowTryAnotherPhoneNumberOption", false);
    }

    public VerifyOtpScreenIntentHelper withDisallowTryAnotherPhoneNumberOption(boolean value)
    {
        getIntent().putExtra("disallowTryAnotherPhoneNumberOption", value);
        return this;
    }

}
