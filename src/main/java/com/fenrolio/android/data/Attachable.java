/*
 * Common accessors for a file attachment: identifiers, timestamp, file path, name, size and
 * mutable status.
 */
package com.fenrolio.android.data;

public interface Attachable {

  long getTimestamp();

  long getId();

  long getLocalId();

  String getFilepath();

  String getFilename();

  long getFilesize();

  AttachmentStatus getStatus();

  void setStatus(AttachmentStatus status);

  long getServerId();

}
