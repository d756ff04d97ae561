package com.fenrolio.android;

/**
 * Contains the properties for setting the password on the server.
 */
public class SetPasswordRequest {
	/**
	 * The new password to use.
	 */
	public String password;
	/**
	 * The verification code.
	 */
	public String verificationCode;

	/**
	 * Both values are stored as given; neither is checked here.
	 */
	public SetPasswordRequest(String password, String verificationCode) {
		this.password = password;
		this.verificationCode = verificationCode;
	}
}
