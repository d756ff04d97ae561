package com.fenrolio.android.video.util;

/**
 * This class is used to describe which event has occurred.
 * <p/>
 * The event values included here can be found in
 * {@link com.fenrolio.android.video.VideoCallEvent}
 */
class VideoCallEventRequest {
    /**
     * Gson serializes this class from its fields, so renaming a field changes the JSON key sent to
     * the video event endpoint.
     */
    public VideoCallEventRequest(String roomName, int event, String eventInfo) {
        this.roomName = roomName;
        this.event = event;
        this.eventInfo = eventInfo;
    }

    /**
     * The room name
     */
    final String roomName;

    /**
     * The unique identifier for the event.
     */
    final int event;

    /**
     * The extra info associated with the event
     */
    final String eventInfo;
}
