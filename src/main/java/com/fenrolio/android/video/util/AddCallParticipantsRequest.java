/*
 * Carries the JSON body for adding people to an existing call: the call id and the profile, group
 * and patient id collections, built and serialized by AddCallParticipantsTask.
 */
package com.fenrolio.android.video.util;

import java.util.Collection;

class AddCallParticipantsRequest {
    final long videoCallId;
    final Collection<Long> profileIds;
    final Collection<Long> groupIds;
    final Collection<Long> patientIds;

    public AddCallParticipantsRequest(long videoCallId, Collection<Long> profileIds, Collection<Long> groupIds, Collection<Long> patientIds) {
        this.videoCallId = videoCallId;
        this.profileIds = profileIds;
        this.groupIds = groupIds;
        this.patientIds = patientIds;
    }
}
