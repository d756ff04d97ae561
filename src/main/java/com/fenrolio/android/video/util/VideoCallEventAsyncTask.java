/*
 * Posts one video call event as JSON to the client API on a background thread, making at most
 * three attempts. Each static postVideoCallEvent builds a task and runs it on the shared thread
 * pool executor, so several posts can run at the same time instead of in a queue. doInBackground
 * loads the user info, opens a POST connection, adds the authentication headers and the device id,
 * and writes a Gson-serialized VideoCallEventRequest. Only an HTTP 200 response counts as success,
 * and no result is returned to the UI thread.
 */
package com.fenrolio.android.video.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.video.VideoCallEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * An AsyncTask used to post a {@link com.fenrolio.android.video.VideoCallEvent} to the API
 */
public class VideoCallEventAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * One Gson instance is shared by every task; Gson is thread-safe, so tasks running at the same
     * time on the pool can use it.
     */
    static final Gson GSON = new Gson();
    /**
     * The task does not keep the context from being garbage collected, so context.get() can return
     * null on a later attempt.
     */
    private final WeakReference<Context> context;
    private final String roomName;
    private final VideoCallEvent event;
    private final String eventInfo;
    /**
     * Counts attempts, not only retries; it is checked and incremented in the loop condition.
     */
    private int retryCount = 0;

    private static final String API_VIDEO_EVENT = "/video/event";

    private VideoCallEventAsyncTask(Context context, String roomName, VideoCallEvent event, String eventInfo) {
        this.context = new WeakReference<>(context);
        this.roomName = roomName;
        this.event = event;
        this.eventInfo = eventInfo;
    }

    public static void postVideoCallEvent(Context context, String roomName, VideoCallEvent event) {
        new VideoCallEventAsyncTask(context, roomName, event, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void postVideoCallEvent(Context context, String roomName, VideoCallEvent event, String eventInfo){
        new VideoCallEventAsyncTask(context, roomName, event, eventInfo)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        boolean success = false;
        // The post-increment compares 0, 1 and 2 against 3 before it adds one, so the loop makes
        // at most three attempts and stops early on success.
        while (!success && retryCount++ < 3) {
            try {
                // The user info is reloaded on every attempt.
                UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(context.get());
                if (userInfo != null) {
                    HttpURLConnection urlConnection =
                            PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + API_VIDEO_EVENT);
                    PMDUtils.addAuthenticationHeaders(context.get(), urlConnection);
                    urlConnection.setRequestProperty("fromDeviceId", Long.valueOf(userInfo.getDeviceId()).toString());
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                    // The stream is closed in the finally block, so it is released even when
                    // serialization or the write throws.
                    OutputStream out = urlConnection.getOutputStream();
                    try {
                        VideoCallEventRequest event = new VideoCallEventRequest(roomName, this.event.getValue(),eventInfo);
                        String json = GSON.toJson(event);
                        out.write(json.getBytes("UTF-8"));
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // Any other status code, including 201 or 204, leaves success false, which
                    // leads to a wait and another attempt.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        success = true;
                    }
                } else {
                    PMDUtils.logWarning(new IllegalStateException("Tried to send a Video Call Event but UserInfo is null? Event = " + event.getValue()), "Tried to send a Video Call Event but UserInfo is null? Event = " + event.getValue());
                }
                // A missing user info also reaches this wait, so it is retried up to the same
                // limit of three attempts.
                if (!success) {
                    // The call failed. Lets wait 3 seconds and try again
                    Thread.sleep(3000);
                }
            } catch (EncryptionException e) {
                // An EncryptionException ends every remaining attempt at once.
                PMDUtils.logError(e, "Unable to post call event");
                break;
            } catch (IOException e) {
                // An IOException skips the 3-second sleep, so the next attempt starts right away.
                PMDUtils.logError(e, "Unable to post call event");
            } catch (InterruptedException e) {
                // Thread interrupted, continue
            }
        }
        return null;
    }
}
