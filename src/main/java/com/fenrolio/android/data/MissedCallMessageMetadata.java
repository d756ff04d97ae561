/*
 * Metadata for a call message, filled from JSON by MessageMetadata.fromJson when the type is
 * MEETING_STARTED. It exposes the call details and interprets the participant connection state's
 * numeric value through fixed ranges. The call id is the inherited entity id.
 */
package com.fenrolio.android.data;

public class MissedCallMessageMetadata extends MessageMetadata {

    private int callType;
    private boolean amCaller;
    private boolean callOngoing;
    private String participantDuration;
    private boolean showParticipantDuration;
    private CallParticipantConnectionStateForDevice callParticipantConnectionState;
    private String roomName;
    private String accessToken;
    private String meetingWebLink;


    public boolean isCallIsActive() {
        return callOngoing;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getCallType() {
        return callType;
    }

    public boolean isVideoCall() {
        // Only a call type of exactly 1 counts as video. Any other value reads as not video.
        return callType == 1;
    }

    public String getMeetingWebLink() {
        return meetingWebLink;
    }


    public String getParticipantDuration() {
        return participantDuration;
    }

    public boolean getShowParticipantDuration() {
        return showParticipantDuration;
    }

    public boolean getAmCaller() {
        return amCaller;
    }

    private String getGeneralState() {
        // An absent connection state yields an empty string.
        return callParticipantConnectionState == null ? "" : callParticipantConnectionState.getGeneralState();
    }

    /**
     * Connected means a state value in [200, 300) or [1200, 1300). For example 250 and 1201 give
     * true, while 300 and 1199 give false. A missing state gives false.
     */
    public boolean isConnectedState() {
        return callParticipantConnectionState != null
                && ((callParticipantConnectionState.getEnumValue() >= 200
                && callParticipantConnectionState.getEnumValue() < 300)
                || (callParticipantConnectionState.getEnumValue() >= 1200
                && callParticipantConnectionState.getEnumValue() < 1300));
    }

    public int getEnumValue() {
        // Returns 0 when no connection state is present.
        return callParticipantConnectionState == null ? 0 : callParticipantConnectionState.getEnumValue();
    }

    public long getCallId() {
        return getEntityId();
    }
}
