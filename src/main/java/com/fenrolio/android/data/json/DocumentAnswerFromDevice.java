/*
 * Carries one answer value for a template question, tied to the client, patient and visit it
 * belongs to.
 */
package com.fenrolio.android.data.json;

public class DocumentAnswerFromDevice {
	public long clientId;
	public long patientId;
	public long visitId;
	public long templateId;
	public long questionId;
	public String answerValue;
	/**
	 * Defaults to 2 and is not set by the constructor.
	 */
	public int protocolVersion = 2;

	/**
	 * The parameters list questionId before templateId, the reverse of the field order.
	 */
	public DocumentAnswerFromDevice(long clientId, long patientId, long visitId, long questionId, long templateId, String answerValue) {
		this.clientId=clientId;
		this.templateId=templateId;
		this.patientId=patientId;
		this.visitId=visitId;
		this.questionId=questionId;
		this.answerValue=answerValue;
	}
}
