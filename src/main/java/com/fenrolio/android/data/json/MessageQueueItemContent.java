/*
 * Queue payload pointing at a locally stored message by id; the no-argument constructor leaves
 * that id null.
 */
package com.fenrolio.android.data.json;

public class MessageQueueItemContent extends QueueItemContent {
	private Long localMessageId;
	
	
	
	public MessageQueueItemContent(Long localMessageId) {
		super();
		this.localMessageId = localMessageId;
	}

	public MessageQueueItemContent() {
		
	}
	
	public Long getLocalMessageId() {
		return localMessageId;
	}
}
