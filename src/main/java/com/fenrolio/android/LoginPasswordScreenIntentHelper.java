/*
 * Typed access to the boolean extras of a LoginPasswordScreen Intent. Each with… method writes one
 * extra and returns this, so calls can be chained, and the matching get… method reads the same key
 * with false as its default; an extra that was never set therefore reads as false. The Context
 * constructor builds a new Intent for launching the screen, and the Intent constructor wraps an
 * Intent the screen has already received.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class LoginPasswordScreenIntentHelper extends ActivityIntentHelper<LoginPasswordScreenIntentHelper> {
    /**
     * Protected, so code outside the package obtains an instance through
     * LoginPasswordScreen.newIntent.
     */
    protected LoginPasswordScreenIntentHelper(Context context) {
        super(context, LoginPasswordScreen.class);
    }

    protected LoginPasswordScreenIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Only delegates to the superclass while keeping the method public.
     */
    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    public boolean getPasswordMismatch() {
        // The key must match the one used in withPasswordMismatch.
        return getIntent().getBooleanExtra("pmdHadPasswordMismatch", false);
    }

    public LoginPasswordScreenIntentHelper withPasswordMismatch(boolean pmdHadPasswordMismatch) {
        getIntent().putExtra("pmdHadPasswordMismatch", pmdHadPasswordMismatch);
        return this;
    }

    public boolean getDontReturnToCensus() {
        return getIntent().getBooleanExtra("dontReturnToCensus", false);
    }

    public LoginPasswordScreenIntentHelper withDontReturnToCensus(boolean dontReturnToCensus) {
        getIntent().putExtra("dontReturnToCensus", dontReturnToCensus);
        return this;
    }

    public boolean getDefaultToUseSigninCode() {
        return getIntent().getBooleanExtra("defaultToUseSigninCode", false);
    }

    public LoginPasswordScreenIntentHelper withDefaultToUseSigninCode(boolean defaultToUseSigninCode) {
        getIntent().putExtra("defaultToUseSigninCode", defaultToUseSigninCode);
        return this;
    }

    /**
     * When true, the screen opens on the password form, and onResume does not prompt for
     * biometrics on its own.
     */
    public boolean getDefaultToUsePassword() {
        return getIntent().getBooleanExtra("defaultToUsePassword", false);
    }

    public LoginPasswordScreenIntentHelper withDefaultToUsePassword(boolean defaultToUsePassword) {
        getIntent().putExtra("defaultToUsePassword", defaultToUsePassword);
        return this;
    }
}
