package com.fenrolio.android.sync;

/**
 * Lists the extras carried by AttachmentProcessedIntentHelper.
 */
class AttachmentProcessedIntentHelperStub {
  /** Intended for local broadcast, this is the conversation ID associated with this attachment */
  String convoId;

  /** The ID of the visit associated with this conversation */
  long visitId;

  /** The ID of the patient associated with this conversation */
  long patientId;

  /** The filepath to the attachment file */
  String attachmentFilepath;

  /** The ID of the newly-created attachment */
  long attachmentId;

  /** The size of the attachment in bytes */
  long attachmentFilesize;

  /** The filename of the attachment */
  String attachmentFilename;
}
