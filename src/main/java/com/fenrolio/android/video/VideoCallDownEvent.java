/*
 * Maps integer codes to call events. fromValue scans values() in order, so 300 gives REMOTE_ENDED,
 * and an unmatched code such as 250 falls back to UNKNOWN_EVENT.
 */
package com.fenrolio.android.video;

public enum VideoCallDownEvent {
    CALL_REQUESTED(100),
    FAILED(200),
    REMOTE_ENDED(300),
    UNANSWERED(400),
    DECLINED_ELSEWHERE(500),
    ANSWERED_ELSEWHERE(600),
    DECLINED(700),
    UNKNOWN_EVENT(2000);

    private int value;

    VideoCallDownEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static VideoCallDownEvent fromValue(int value) {
        for(VideoCallDownEvent PE : values()) {
            if (PE.getValue() == value) {
                return PE;
            }
        }
        return UNKNOWN_EVENT;
    }
}
