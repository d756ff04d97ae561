/*
 * Serializes a read receipt for messages in one conversation into the payload passed to
 * LocalChange. The layout is the CONVERSATION_READ tag, an int 0, the conversation id as an 8-byte
 * long, then the message ids and then the timestamps, each written by
 * PMDUtils.syncListOfLongsToServer.
 */
package com.fenrolio.android.data;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

public final class ConversationMessagesReadChange extends LocalChange {
  private static final long serialVersionUID = 1L;
  public ConversationMessagesReadChange(Collection<Long> messageIds, Collection<Long> timestamps, long conversationId, Context context) throws IOException {
    super(createSerializedBytesForSync(messageIds, timestamps, conversationId, context));
  }

  private static byte[] createSerializedBytesForSync(Collection<Long> messageIds, Collection<Long> timestamps, long conversationId, Context context) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    dataOut.writeInt(CONVERSATION_READ);
    dataOut.writeInt(0);
    // Unlike the closed-status change, the id is written as a full 8-byte long.
    dataOut.writeLong(conversationId);
    // Message ids must come before timestamps; swapping these two calls changes the layout the
    // payload carries.
    PMDUtils.syncListOfLongsToServer(messageIds, dataOut);
    PMDUtils.syncListOfLongsToServer(timestamps, dataOut);
    return byteOut.toByteArray();
  }
}
