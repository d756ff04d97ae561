/*
 * Turns the user-preferences JSON into the byte payload a LocalChange carries for upload: an int
 * type tag, an int zero, then the JSON as written by writeBytesForSync.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserPreferencesUpdatedChange extends LocalChange {
    private static final long serialVersionUID = 1L;

    public UserPreferencesUpdatedChange(String jsonValue) throws IOException {
        super(createSerializedJsonForSync(jsonValue));
    }

    /**
     * DataOutputStream writes straight through to the byte array stream, so toByteArray sees every
     * value without a flush.
     */
    private static byte[] createSerializedJsonForSync(String jsonValue) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

        dos.writeInt(USER_CONTROLLED_PREFERENCES);
        dos.writeInt(0);
        PMDUtils.writeBytesForSync(dos, jsonValue);

        return byteArrayOutputStream.toByteArray();
    }
}
