/*
 * Encodes a conversation's closed-status change as a byte payload passed to LocalChange.
 * DataOutputStream writes three big-endian 4-byte ints: the change tag, the conversation id and
 * the device id, 12 bytes in all.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConversationClosedStatusUpdatedChange extends LocalChange {
  
  static final int CONVERSATION_CLOSED_STATUS_CHANGED = 0x20000;
  
  public ConversationClosedStatusUpdatedChange(long conversationId, long deviceId) throws IOException {
    super(createSerializedByteArrayForSync(conversationId, deviceId));
  }
  
  private static byte[] createSerializedByteArrayForSync(long conversationId, long deviceId) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    dataOut.writeInt(CONVERSATION_CLOSED_STATUS_CHANGED);
    // A negative id is reported through PMDUtils and replaced by 0, so the payload keeps its fixed
    // 12-byte layout.
    if (conversationId < 0) {
      PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Trying to sync a conversation closed status change but conversation ID is negative: " + conversationId));
      dataOut.writeInt(0);
    }
    else {
      // The cast keeps only the low 32 bits of the long id; an id of 5 is written as 00 00 00 05.
      dataOut.writeInt((int) conversationId);
    }
    dataOut.writeInt((int) deviceId);
    return byteOut.toByteArray();
  }
}
