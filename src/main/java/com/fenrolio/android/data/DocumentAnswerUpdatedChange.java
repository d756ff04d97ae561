/*
 * Records a change to one document answer as a local change for sync. The constructor wraps the
 * patient, visit, document, question and answer ids and the answer's JSON text in a
 * DocumentAnswerFromDevice. It serializes that object with Gson and frames the result in a byte
 * payload, which it hands to the LocalChange constructor.
 */
package com.fenrolio.android.data;

import android.content.Context;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.DocumentAnswerFromDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DocumentAnswerUpdatedChange extends LocalChange {
    private static final long serialVersionUID = 1L;

    public DocumentAnswerUpdatedChange(final long patientId,
                                       final long visitId,
                                       final long documentId,
                                       final long questionId,
                                       final long answerId,
                                       final String jsonAnswerText,
                                       final Context context, final int changeType) throws IOException {
        // The payload is built in a static helper because the call to super must come first,
        // before any instance state exists.
        super(createSerializedJsonForSync(patientId, visitId, documentId, questionId, answerId, jsonAnswerText, changeType, context));
    }


    private static byte[] createSerializedJsonForSync(final long patientId,
                                                      final long visitId,
                                                      final long documentId,
                                                      final long questionId,
                                                      final long answerId,
                                                      final String jsonAnswerText,
                                                      final int changeType, Context context) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream oos = new DataOutputStream( baos );
        // Payload layout is changeType as a 4-byte int, then a 4-byte zero, then the JSON written
        // by PMDUtils.writeBytesForSync. Anything that reads this payload has to follow the same
        // order.
        oos.writeInt(changeType);
        oos.writeInt(0);
        PMDUtils.writeBytesForSync(oos, getJsonString(patientId, visitId, documentId, questionId, answerId, jsonAnswerText));
        // DataOutputStream writes straight through to the byte array, so the bytes are complete
        // without flushing or closing the stream.
        return baos.toByteArray();
    }

    private static String getJsonString(final long patientId,
                                                   final long visitId,
                                                   final long documentId,
                                                   final long questionId,
                                                   final long answerId,
                                                   final String jsonAnswerText) {
        final DocumentAnswerFromDevice dafd = new DocumentAnswerFromDevice(patientId, visitId, documentId, questionId, answerId, jsonAnswerText);
        final Gson gson = new Gson();
        // Gson serializes the answer object's fields by reflection, and the result passes through
        // PMDUtils.notNull before it is written.
        final String jsonValue = gson.toJson(dafd);
        return PMDUtils.notNull(jsonValue);
    }
}
