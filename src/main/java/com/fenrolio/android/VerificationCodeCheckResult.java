/*
 * Holds the outcome of a verification-code check: a numeric status code and whether the code was
 * accepted.
 */
package com.fenrolio.android;

@SuppressWarnings({"WeakerAccess", "unused"})
public class VerificationCodeCheckResult {
    public int statusCode;
    public boolean isVerificationCodeValid;

    public VerificationCodeCheckResult(int statusCode, boolean isVerificationCodeValid) {
        this.statusCode = statusCode;
        this.isVerificationCodeValid = isVerificationCodeValid;
    }

}
