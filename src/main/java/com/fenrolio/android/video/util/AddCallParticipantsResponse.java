/*
 * Holds one participant's result from an add request; isError needs both a non-200 status and a
 * message, so status 500 with a null message is not an error.
 */
package com.fenrolio.android.video.util;

import java.net.HttpURLConnection;

public class AddCallParticipantsResponse {
    public long profileId;
    public String messagingId;
    public String errorMessage;
    public int httpStatus;

    public boolean isError() {
        return httpStatus != HttpURLConnection.HTTP_OK && errorMessage != null;
    }
}
