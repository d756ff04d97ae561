package com.fenrolio.android.sync;

/**
 * Thrown when the server reports too many requests.
 */
public final class TooManyRequestsException extends Exception 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause, so the type alone signals the condition.
	 */
	public TooManyRequestsException()
	{
		super();
	}
}
