/*
 * Mutable holder pairing a template id with a required flag; the no-argument constructor leaves
 * the id at 0 and the flag false until the setters are called.
 */
package com.fenrolio.android.data;

public class EditTemplateOutput {

	private long templateId;
	private boolean isRequired;
	
	public EditTemplateOutput () {
		
	}
	
	public EditTemplateOutput (final long templateId, final boolean isRequired) {
		this.templateId = templateId;
		this.isRequired = isRequired;
	}
	
	public long getTemplateId() {
		return this.templateId;
	}
	
	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	
	public boolean isRequired() {
		return this.isRequired;
	}
	
	public void setIsRequired (boolean isRequired) {
		this.isRequired = isRequired;
	}
	
}
