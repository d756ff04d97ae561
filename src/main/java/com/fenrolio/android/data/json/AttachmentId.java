/*
 * Holds one boxed attachment id, which stays null when the object is built with the no-argument
 * constructor.
 */
package com.fenrolio.android.data.json;

public class AttachmentId {
	public Long id;
	
	public AttachmentId() {
		
	}
	
	public AttachmentId(Long id) {
		this.id = id;
	}
	
	
}
