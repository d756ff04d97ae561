/*
 * Checked exception that carries a string of eligibility errors, read back through
 * getEligibilityErrors; it sets no exception message.
 */
package com.fenrolio.android.sync;

public final class DeviceNotEligibleException extends Exception {

	private static final long serialVersionUID = 1L;
	private String eligibilityErrors;

	public DeviceNotEligibleException(String eligibilityErrors) {
		this.eligibilityErrors = eligibilityErrors;
	}

	public final String getEligibilityErrors() {
		return eligibilityErrors;
	}

}
