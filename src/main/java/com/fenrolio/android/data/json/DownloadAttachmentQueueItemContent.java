/*
 * Queue payload naming an attachment to download, with its server message, visit and patient ids
 * and a retry flag, stored and restored through the QueueItemContent JSON helpers.
 */
package com.fenrolio.android.data.json;

public class DownloadAttachmentQueueItemContent extends QueueItemContent {
	private Long localAttachmentId;
	private Long serverMessageId;
	private Long visitId;
	private Long patientId;
	/**
	 * Boxed, so it is null after the no-argument constructor; getRetry then returns null and
	 * unboxing it would throw.
	 */
	private Boolean retry;
	public DownloadAttachmentQueueItemContent(Long localAttachmentId,
			Long serverMessageId, Long visitId, Long patientId, boolean retry) {
		super();
		this.localAttachmentId = localAttachmentId;
		this.serverMessageId = serverMessageId;
		this.visitId = visitId;
		this.patientId=patientId;
		this.retry = retry;
	}
	
	/**
	 * Leaves every field null.
	 */
	public DownloadAttachmentQueueItemContent() {
		
	}

	public Long getLocalAttachmentId() {
		return localAttachmentId;
	}
	public Long getServerMessageId() {
		return serverMessageId;
	}
	public Long getVisitId() {
		return visitId;
	}
	public Long getPatientId() {
		return patientId;
	}

	public Boolean getRetry() {
		return retry;
	}

	

}
