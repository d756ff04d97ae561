/*
 * Generates the device's RSA key pair off the main thread and posts the public key to the client
 * API's key-upload path. doInBackground gets the Base64 public key from KeyUtils.createKeys, then
 * calls doUpload. doUpload opens an authenticated POST, adds the device id header, serializes the
 * key with PMDUtils.writeBytesForSync and writes those bytes. Every exception is caught and logged
 * in doInBackground, so the task always completes with a null result and reports no failure to its
 * caller.
 */
package com.fenrolio.android.common;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.Connection;
import com.fenrolio.android.sync.ConnectionResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Async task for creating and uploading a public key to {server}/device/keyUpload.
 */
public class KeyUploadAsyncTask extends AsyncTask<Void, Void, Void> {

    private static String API_PUBLIC_KEY_ENDPOINT = "/device/keyUpload";

    /**
     * Holds the Context weakly, so a pending task does not keep it from being garbage collected.
     * doUpload reads it through get() twice.
     */
    private final WeakReference<Context> context;

    public KeyUploadAsyncTask(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Generate the key pair, then send the public key to the server
        try {
            String publicKey = KeyUtils.createKeys();

            if(publicKey == null) {
                throw new IOException("Unable to generate/obtain public key to upload");
            }

            doUpload(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Unable to upload public key to server";
            PMDUtils.logError(e, msg);
        }
        return null;
    }

    private void doUpload(String publicKey) throws EncryptionException, IOException {
        HttpURLConnection conn = null;

        DataOutputStream dos = null;

        String api = Connection.getClientApiUrl() + API_PUBLIC_KEY_ENDPOINT;

        conn = PMDUtils.connectToHttpPost(api);

        PMDUtils.addAuthenticationHeaders(context.get(), conn);

        // The device id comes from the stored user info and is sent as a decimal string header.
        conn.setRequestProperty("fromDeviceId",
                                    Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(context.get()).getDeviceId()).toString());

        // The key is serialized into an in-memory buffer first, so all its encoded bytes exist
        // before the connection's output stream is opened.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try {
            PMDUtils.writeBytesForSync(dos, publicKey);

            byte[] bytes = baos.toByteArray();
            if(bytes == null) {
                throw new IOException("Key bytes are null");
            }

            // HttpURLConnection needs doOutput set before getOutputStream is called, or it throws
            // instead of allowing a request body.
            conn.setDoOutput(true);
            DataOutputStream dos2 = new DataOutputStream(conn.getOutputStream());

            try {
                dos2.write(bytes);
                dos2.flush();
            }
            finally {
                dos2.close();
            }

            // Reading the response code completes the request and blocks until the server answers.
            int code = conn.getResponseCode();

            if(code != 200) {

                String msg = "Unable to upload public key; status code: " + code;

                // These two codes return normally from doUpload, so doInBackground records no
                // error. Any other non-200 code, for example 500, throws below and is logged as an
                // error there.
                if(ConnectionResponse.isBadUsernamePassword(code) ||
                        ConnectionResponse.isDeviceUnauthorized(code)) {
                    // Expected errors; only logged at debug level
                    Singletons.getLogger().debug("PushKeyUpload", msg);
                } else {
                    throw new IOException(msg);
                }
            }
        } finally {

            if(dos != null) {
                dos.close();
            }

        }
    }
}
