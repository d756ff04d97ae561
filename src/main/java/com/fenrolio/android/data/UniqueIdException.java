/*
 * Checked exception for a rejected id range, carrying only a message.
 */
package com.fenrolio.android.data;

public final class UniqueIdException
	extends Exception
{
	private static final long serialVersionUID =
		1L;

	public UniqueIdException(String detailMessage)
	{
		super(detailMessage);
	}
}
