/*
 * Flat record for one downloaded question answer, joining document, visit, patient and template
 * ids with the label, answer, default value and last-update details.
 */
package com.fenrolio.android.data.json;

public class QuestionDownloadJson {
	
	public long documentId;
	public long visitId;
	public long patientId;
	public long templateId;
	public int protocolVersion;
	public long questionId;
	public int ordering;
	public String questionLabel;
	public boolean isShowOnCensus;
	public String answerValue;
	public String defaultValue;
	public long updatedTimeServerTimestamp;
	public String updatedByPersonString;
	public String documentTitle; 

	public boolean isDocumentShared;
	
}
