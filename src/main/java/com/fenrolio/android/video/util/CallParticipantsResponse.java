/*
 * Holds a call's participants keyed by string, starting as an empty sorted map.
 */
package com.fenrolio.android.video.util;

import java.util.Map;
import java.util.TreeMap;

public class CallParticipantsResponse {
    public Map<String, CallParticipantData> participants = new TreeMap<>();
}
