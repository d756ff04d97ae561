/*
 * Carries a verification code to be checked, held in one public field.
 */
package com.fenrolio.android;

public class CheckVerificationCodeRequest {
    public String verificationCode;

    public CheckVerificationCodeRequest(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
