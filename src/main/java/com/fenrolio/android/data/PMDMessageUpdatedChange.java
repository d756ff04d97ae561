/*
 * A queued local change carrying a message serialised for sync with the given response message
 * type.
 */
package com.fenrolio.android.data;

import android.content.Context;

import java.io.IOException;

public final class PMDMessageUpdatedChange extends LocalChange {

    private static final long serialVersionUID = 1L;

    public PMDMessageUpdatedChange(PMDMessage message, Context context, int responseMessageType) throws IOException {
        // Serialisation happens once, here. An IOException propagates and no change is built.
        super(message.serializeForSync(responseMessageType, context));
    }

}
