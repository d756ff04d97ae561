/*
 * Request body with recipient profile, recipient patient and conversation ids; it has no getters,
 * so the fields are used through JSON serialization.
 */
package com.fenrolio.android.video.util;

public class InitiateCallRequest {
    private final long recipientProfileId;
    private final long recipientPatientId;
    private final long conversationId;

    public InitiateCallRequest(long recipientProfileId, long recipientPatientId, long conversationId) {
        this.recipientProfileId = recipientProfileId;
        this.recipientPatientId = recipientPatientId;
        this.conversationId = conversationId;
    }
}
