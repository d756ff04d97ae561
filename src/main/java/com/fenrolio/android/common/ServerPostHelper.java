/*
 * Builds an authenticated HTTP POST to a client API endpoint and can write a JSON body to it.
 * Callers construct it with a path, then call init to open the connection and add auth headers.
 * Next they call writeAsJson, then read the response through getConnection.
 */
package com.fenrolio.android.common;

import android.content.Context;

import com.google.gson.Gson;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ServerPostHelper {
    private final String endpoint;
    private HttpURLConnection connection;

    /**
     * Adds a leading slash so the path joins the base URL cleanly, e.g. "visits" becomes
     * "/visits".
     */
    public ServerPostHelper(String endpoint) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
    }

    public void init(Context context) throws IOException, EncryptionException {
        connection = PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + endpoint);
        PMDUtils.addAuthenticationHeaders(context, connection);
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Requires init first; otherwise it reports the error and returns without writing. A null body
     * leaves both headers and output untouched. Headers are set before getOutputStream, which
     * starts the request.
     */
    public void writeAsJson(Object postObject) throws IOException {
        if (connection == null) {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Tried to write to an uninitialized Server Helper"), "Tried to write to an uninitialized Server Helper");
            return;
        }

        if (postObject != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            Gson gson = PMDUtils.getJSONParser();
            OutputStream output = connection.getOutputStream();
            try {
                output.write(gson.toJson(postObject).getBytes());
            } finally {
                output.close();
            }
        }
    }
}
