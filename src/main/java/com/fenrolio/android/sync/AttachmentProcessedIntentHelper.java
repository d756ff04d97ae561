/*
 * Typed wrapper around an internal broadcast intent that announces a processed attachment. Each
 * with* method writes one extra and returns this, so calls can be chained. Each get* method reads
 * the same key back. A receiver wraps the intent it got through the Intent constructor, and a
 * sender starts from an empty intent or one made with an action.
 */
package com.fenrolio.android.sync;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.InternalBroadcastIntentHelper;

public class AttachmentProcessedIntentHelper
    extends InternalBroadcastIntentHelper<AttachmentProcessedIntentHelper> {

  /**
   * Wraps an existing intent, such as one delivered to a receiver, so its extras can be read
   * through the getters below.
   */
  protected AttachmentProcessedIntentHelper(Intent intent) {
    super(intent);
  }

  protected AttachmentProcessedIntentHelper() {
    super();
  }

  protected AttachmentProcessedIntentHelper(String action) {
    super(action);
  }

  public String getConvoId() {
    // String getters return null when the extra was never written.
    return getIntent().getStringExtra("convoId");
  }

  public AttachmentProcessedIntentHelper withConvoId(String convoId) {
    getIntent().putExtra("convoId", convoId);
    return this;
  }

  public long getVisitId() {
    // Long getters return 0 when the extra is missing, so an unset ID or size reads the same as an
    // explicit 0.
    return getIntent().getLongExtra("visitId", 0);
  }

  public AttachmentProcessedIntentHelper withVisitId(long visitId) {
    getIntent().putExtra("visitId", visitId);
    return this;
  }

  public long getPatientId() {
    return getIntent().getLongExtra("patientId", 0);
  }

  public AttachmentProcessedIntentHelper withPatientId(long patientId) {
    getIntent().putExtra("patientId", patientId);
    return this;
  }

  public String getAttachmentFilepath() {
    return getIntent().getStringExtra("attachmentFilepath");
  }

  public AttachmentProcessedIntentHelper withAttachmentFilepath(String attachmentFilepath) {
    getIntent().putExtra("attachmentFilepath", attachmentFilepath);
    return this;
  }

  public long getAttachmentId() {
    return getIntent().getLongExtra("attachmentId", 0);
  }

  public AttachmentProcessedIntentHelper withAttachmentId(long attachmentId) {
    getIntent().putExtra("attachmentId", attachmentId);
    return this;
  }

  public long getAttachmentFilesize() {
    return getIntent().getLongExtra("attachmentFilesize", 0);
  }

  public AttachmentProcessedIntentHelper withAttachmentFilesize(long attachmentFilesize) {
    getIntent().putExtra("attachmentFilesize", attachmentFilesize);
    return this;
  }

  public String getAttachmentFilename() {
    return getIntent().getStringExtra("attachmentFilename");
  }

  public AttachmentProcessedIntentHelper withAttachmentFilename(String attachmentFilename) {
    getIntent().putExtra("attachmentFilename", attachmentFilename);
    return this;
  }
}
