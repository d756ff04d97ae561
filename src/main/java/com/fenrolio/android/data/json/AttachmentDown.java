package com.fenrolio.android.data.json;

import java.io.Serializable;

/**
 *  Class that matches json response from server for file. 
 */
public class AttachmentDown implements Serializable {
	
	/**
	 * Field names mirror the server's JSON keys, so renaming one breaks that match.
	 */
	public long id;
	public long companyId;
	public long creatorProfileId;
	public long createdTime;
	public String filename;
	public long sizeInBytes;
	public String fileStorageId;	
	public boolean doNotAutomaticallyDownload;
	
}
