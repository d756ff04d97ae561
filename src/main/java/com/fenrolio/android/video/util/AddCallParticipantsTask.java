/*
 * Posts an add-participants request for an existing call and returns the server's per-participant
 * results. The constructor captures the call id, the video-or-voice choice and the people to add.
 * doExecute builds the endpoint URL from that choice, adds authentication and device headers,
 * converts patients to their ids, writes the JSON body and parses the reply. Success and error
 * responses are both parsed into the same result array, so callers inspect each entry; any
 * exception is logged and yields null.
 */
package com.fenrolio.android.video.util;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.util.Task;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class AddCallParticipantsTask extends Task<Void, AddCallParticipantsResponse[]> {
    private final Context context;
    private final long callId;
    private final boolean isVideo;
    private final Collection<Long> profileIds;
    private final Collection<Long> groupIds;
    private final Collection<PatientContact> patients;

    private static final String API_VIDEO = "/video/v2/addParticipants";
    private static final String API_VOICE = "/voice/v2/addParticipants";

    public AddCallParticipantsTask(Context context, long callId, boolean isVideo, Collection<Long> profileIds, Collection<Long> groupIds, Collection<PatientContact> patients) {
        // Keeps the application context instead of the given one, so a task that outlives its
        // caller holds no Activity reference.
        this.context = context.getApplicationContext();
        this.callId = callId;
        this.isVideo = isVideo;
        this.profileIds = profileIds;
        this.groupIds = groupIds;
        this.patients = patients;
    }

    @Override
    protected AddCallParticipantsResponse[] doExecute(Void param) {
        try {
            HttpURLConnection connection = PMDUtils.connectToHttpPost(getUrl());
            PMDUtils.addAuthenticationHeaders(context, connection);
            connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            // Collects patient ids into a set, so a patient listed twice is sent once; a null or
            // empty collection yields an empty set.
            Set<Long> ids = new HashSet<>();
            if (CollectionUtils.isNotEmpty(patients)) {
                for (PatientContact patientContact : patients) {
                    ids.add(patientContact.getPatientId());
                }
            }

            OutputStream os = connection.getOutputStream();
            // The body must be fully written and the stream closed before getResponseCode is read,
            // since that call completes the request.
            os.write(PMDUtils.getJSONParser().toJson(new AddCallParticipantsRequest(callId, profileIds, groupIds, ids)).getBytes("UTF-8"));
            os.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                try {
                    return PMDUtils.getJSONParser().fromJson(PMDUtils.readInputStream(is), AddCallParticipantsResponse[].class);

                } finally {
                    is.close();
                }
            } else {
                // Non-200 replies are read from the error stream and parsed as the same array, so
                // per-participant error entries still reach the caller.
                InputStream is = connection.getErrorStream();
                try {
                    return PMDUtils.getJSONParser().fromJson(PMDUtils.readInputStream(is), AddCallParticipantsResponse[].class);
                } finally {
                    is.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PMDUtils.logError(ex, "Unable to add call participants for callId=" + callId + " profileIds=" + profileIds + " groupIds=" + groupIds);
        }

        return null;
    }

    /**
     * Example: with isVideo true the URL is the client API base followed by
     * /video/v2/addParticipants; otherwise the voice path is used.
     */
    private String getUrl() {
        String apiUrl = Connection.getClientApiUrl();

        StringBuilder url = new StringBuilder(apiUrl).append(isVideo ? API_VIDEO : API_VOICE);

        return url.toString();
    }
}
