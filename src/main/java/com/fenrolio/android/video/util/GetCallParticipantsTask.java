/*
 * Fetches the participant list of a video or voice call by id with an authenticated GET and parses
 * it into a CallParticipantsResponse. A 204 reply returns null without logging; any other non-200
 * status or an exception is logged and also returns null.
 */
package com.fenrolio.android.video.util;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.util.Task;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class GetCallParticipantsTask extends Task<Void, CallParticipantsResponse> {
    private final Context context;
    private final long callId;
    private final boolean isVideo;

    private static final String API_VIDEO = "/video/v3/participants/";
    private static final String API_VOICE = "/voice/v3/participants/";

    public GetCallParticipantsTask(Context context, long callId, boolean isVideo) {
        this.context = context.getApplicationContext();
        this.callId = callId;
        this.isVideo = isVideo;
    }

    @Override
    protected CallParticipantsResponse doExecute(Void param) {
        try {
            HttpURLConnection connection = PMDUtils.connectToHttpGet(getUrl());
            PMDUtils.addAuthenticationHeaders(context, connection);
            connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(context).getDeviceId()).toString());

            // getResponseCode may be read twice; the second read returns the cached status rather
            // than resending the request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                try {
                    return PMDUtils.getJSONParser().fromJson(PMDUtils.readInputStream(is), CallParticipantsResponse.class);
                } finally {
                    is.close();
                }
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                // No participants returned
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PMDUtils.logError(ex, "Exception getting call participants for callId=" + callId);
        }

        // Reached only for statuses other than 200 and 204 and after exceptions, never in the 204
        // case.
        PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Unable to get call participants for callId=" + callId);
        return null;
    }

    /**
     * Example: callId 42 with isVideo true gives the client API base plus
     * /video/v3/participants/42.
     */
    private String getUrl() {
        String apiUrl = Connection.getClientApiUrl();

        StringBuilder url = new StringBuilder(apiUrl).append(isVideo ? API_VIDEO : API_VOICE).append(callId);

        return url.toString();
    }
}
