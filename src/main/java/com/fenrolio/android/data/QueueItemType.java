/*
 * Queued work kinds; fromVal indexes values(), so each stored number must equal its declaration
 * position.
 */
package com.fenrolio.android.data;

public enum QueueItemType
{
	MESSAGE(0),
	ATTACHMENT_UPLOAD(1),
	ATTACHMENT_DOWNLOAD(2),
	PATIENT_ATTACHMENT_UPLOAD(3)
	;

	private long val;

	private QueueItemType(int val)
	{
		this.val = val;
	}

	public long getVal()
	{
		return val;
	}

	public static QueueItemType fromVal(int val)
	{
		return values()[val];
	}
}
