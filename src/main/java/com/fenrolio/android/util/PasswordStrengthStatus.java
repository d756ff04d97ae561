/*
 * Result codes for PasswordStrengthChecker: STRONG is 100 and each failure is a distinct negative
 * number, so callers compare the values returned by getValue().
 */
package com.fenrolio.android.util;

public enum PasswordStrengthStatus {

	STRONG(100),
	BLANK(-1),
	CONTAINS_FIRST_NAME(-2),
	CONTAINS_LAST_NAME(-3),
	CONTAINS_USER_NAME(-4),
	NOT_ENOUGH_CHARACTER_CATEGORIES(-5), // characters are lowercase, uppercase, digits, non-alphanumeric special characters
	TOO_SHORT(-6),
	CONTAINS_SPACES(-7),
	CONTAINS_BAD_CHARACTERS(-8),
	COMMON_PASSWORD(-9),
	CONTAINS_NAME(-10);

	private final int value;

	private PasswordStrengthStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
