/*
 * Result of starting a call: the parsed token, room, call id and per-participant add results, plus
 * a locally set HTTP status that drives success() and the error text.
 */
package com.fenrolio.android.video.util;

import java.net.HttpURLConnection;
import java.util.Map;

public class InitiateVideoChatResponse {
    String accessToken;
    String roomName;
    long callId;
    /**
     * Transient, so serialization that honors the modifier skips it; InitiateCallAsyncTask sets it
     * with setStatus.
     */
    transient int status;
    Map<String, AddCallParticipantsResponse> participantAddedResponses;

    public boolean success() {
        return status == HttpURLConnection.HTTP_OK;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRoomName() {
        return roomName;
    }

    public long getCallId() {
        return callId;
    }

    public Map<String, AddCallParticipantsResponse> getParticipantAddedResponses() {
        return participantAddedResponses;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps 401, 406, 426 and 428 to fixed messages; any other status, such as 500, returns the
     * generic retry text ending "(error code: 500)".
     */
    public String getErrorMessage() {
        switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return "Your device is not authorized";

            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                return "Recipient has disabled pMD calls";

            case 426:
                return "Recipient has no devices that support pMD calls";

            case 428:
                return "Recipient not available for calling because their Away Message is turned on";

            default:
                return "Something went wrong; please try again (error code: " + status + ")";
        }
    }
}
