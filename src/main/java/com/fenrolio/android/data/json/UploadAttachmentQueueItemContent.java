/*
 * Queue payload naming a local attachment to upload, together with its local message and visit
 * ids.
 */
package com.fenrolio.android.data.json;

public class UploadAttachmentQueueItemContent extends QueueItemContent {
	private Long localAttachmentId;
	private Long localMessageId;
	private Long localVisitId;
	
	/**
	 * localVisitId arrives as a primitive and is boxed, so it is never null through this
	 * constructor, while the other two ids may be.
	 */
	public UploadAttachmentQueueItemContent(Long localAttachmentId,
			Long localMessageId, long localVisitId) {
		super();
		this.localAttachmentId = localAttachmentId;
		this.localMessageId = localMessageId;
		this.localVisitId = localVisitId;
	}

	/**
	 * Leaves all three ids null.
	 */
	@SuppressWarnings("unused")
	public UploadAttachmentQueueItemContent() {
		
	}
	
	public Long getLocalAttachmentId() {
		return localAttachmentId;
	}
	public Long getLocalMessageId() {
		return localMessageId;
	}
	public Long getLocalVisitId() {
		return localVisitId;
	}


}
