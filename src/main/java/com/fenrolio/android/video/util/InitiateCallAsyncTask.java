/*
 * Starts a video or voice call on a background thread by posting the recipient profile, patient
 * and conversation ids, and returns the server's access token, room name and related data. The
 * outcome is carried in the response's status field rather than by null or exceptions. The status
 * is 200 only when a token and room name both came back, the HTTP code for other replies, and 500
 * after any failure. So success() and getErrorMessage() can be used on every result.
 */
package com.fenrolio.android.video.util;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.sync.Connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.apache.commons.lang.StringUtils;

public class InitiateCallAsyncTask extends AsyncTask<Void, Void, InitiateVideoChatResponse> {
    /**
     * A weak reference, so this task does not keep the caller's context reachable; get() is called
     * at each use.
     */
    private final WeakReference<Context> context;
    private final long conversationId;
    private final long recipientProfileId;
    private final long recipientPatientId;
    private final boolean isVideo;

    private static final String API_VIDEO = "/video/v2";
    private static final String API_VOICE = "/voice/v2";

    public InitiateCallAsyncTask(Context context, long recipientProfileId, long recipientPatientId, long conversationId, boolean isVideo) {
        this.context = new WeakReference<>(context);
        this.recipientProfileId = recipientProfileId;
        this.recipientPatientId = recipientPatientId;
        this.conversationId = conversationId;
        this.isVideo = isVideo;
    }

    @Override
    protected InitiateVideoChatResponse doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = PMDUtils.connectToHttpPost(getUrl());
            PMDUtils.addAuthenticationHeaders(context.get(), connection);
            connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(context.get()).getDeviceId()).toString());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            os.write(PMDUtils.getJSONParser().toJson(new InitiateCallRequest(recipientProfileId, recipientPatientId, conversationId)).getBytes("UTF-8"));
            os.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();

                try {
                    InitiateVideoChatResponse response = PMDUtils.getJSONParser().fromJson(PMDUtils.readInputStream(is), InitiateVideoChatResponse.class);

                    // A 200 reply missing either the token or the room name is downgraded to 500,
                    // so success() is false and getErrorMessage reports code 500.
                    if (!StringUtils.isBlank(response.getAccessToken()) && !StringUtils.isBlank(response.getRoomName())) {
                        response.setStatus(connection.getResponseCode());
                    } else {
                        response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }

                    return response;
                } finally {
                    is.close();
                }
            } else {
                // Other statuses give an empty response carrying only the code; for example 401
                // maps to the unauthorized message.
                InitiateVideoChatResponse response = new InitiateVideoChatResponse();
                response.setStatus(connection.getResponseCode());
                return response;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PMDUtils.logError(ex, "Unable to get video chat access token");
        }

        // Reached only from the catch block, since both branches above return.
        InitiateVideoChatResponse response = new InitiateVideoChatResponse();
        response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
        return response;
    }

    private String getUrl() {
        String apiUrl = Connection.getClientApiUrl();
        StringBuilder url = new StringBuilder(apiUrl).append(isVideo ? API_VIDEO : API_VOICE);
        return url.toString();
    }
}
