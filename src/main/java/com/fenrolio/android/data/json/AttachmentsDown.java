/*
 * Serializable holder for a list of AttachmentDown records, initialised to an empty list rather
 * than null.
 */
package com.fenrolio.android.data.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttachmentsDown implements Serializable {

	public List<AttachmentDown> attachments = new ArrayList<AttachmentDown>();
}
