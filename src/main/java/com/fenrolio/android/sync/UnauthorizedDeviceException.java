package com.fenrolio.android.sync;

/**
 * Thrown when the device is not authorized.
 */
public final class UnauthorizedDeviceException extends Exception 
{
	/**
	 * Has only the implicit constructor, so it carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
