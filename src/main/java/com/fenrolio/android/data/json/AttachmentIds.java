/*
 * Carries a list of attachment ids that starts as an empty list, not null.
 */
package com.fenrolio.android.data.json;

import java.util.ArrayList;
import java.util.List;

public class AttachmentIds {
	public List<AttachmentId> attachments = new ArrayList<AttachmentId>();

}
