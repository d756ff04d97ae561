/*
 * Asks the client API to send an SMS verification code for one profile, off the main thread, and
 * reports the outcome back on the main thread. doInBackground posts to a URL built from the API
 * base, the endpoint path, the profile id and a device-type query, and returns only the response
 * status. onPostExecute passes that status to one of two callbacks, which are all a subclass must
 * supply.
 */
package com.fenrolio.android.common;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.fenrolio.android.sync.Connection;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public abstract class RequestVerificationCodeTask extends AsyncTask<Void, Void, Integer> {

    private static final String API_SMS_VERIFICATION_CODE_ENDPOINT ="/user/register/smsVerificationCode/";
    private final WeakReference<Context> context;
    private final long profileId;

    public RequestVerificationCodeTask(Context context, long profileId) {
        this.context = new WeakReference<>(context);
        this.profileId = profileId;
    }

    @NonNull
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // Example: profile id 42 gives the base from Connection.getClientApiUrl() followed by
            // /user/register/smsVerificationCode/42?deviceType=android.
            return PMDUtils.connectToHttpPost(Connection.getClientApiUrl() +
                    API_SMS_VERIFICATION_CODE_ENDPOINT + profileId + "?deviceType=android")
                    .getResponseCode();
        }
        catch (Exception e) {
            PMDUtils.logError(e, "Could not hit API for generating a verification code");
        }
        // Any exception is logged and turned into 500, so a failed connection reaches onFailure
        // just like a server error.
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    protected final void onPostExecute(Integer httpResultCode) {
        // Only exactly 200 counts as success; other 2xx codes such as 201 also go to onFailure.
        if (httpResultCode != HttpURLConnection.HTTP_OK) {
            onFailure(httpResultCode);
        } else {
            onSuccess();
        }
    }

    protected abstract void onFailure(final int httpResultCode);
    protected abstract void onSuccess();
}
