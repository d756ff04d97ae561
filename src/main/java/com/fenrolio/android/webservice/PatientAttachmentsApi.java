/*
 * Fetches and deletes a patient's attachments through the client web API. Both calls build a URL
 * from the client API base, the patient-attachments path and the ids. They add authentication
 * headers and send the device id from stored user info as a fromDeviceId header. Any status other
 * than 200 raises an IOException. Fetching then parses the JSON response into an
 * AttachmentMetadata array.
 */
package com.fenrolio.android.webservice;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentTag;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.sync.Connection;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class PatientAttachmentsApi {

	private static final String API_PATIENT_ATTACHMENTS_METADATA_URL_ENDPOINT = "/file/v2/patientAttachments/";

	public static AttachmentMetadata[] fetchPatientAttachments(Context ctx, long patientId) throws IOException, EncryptionException {
		// For patient 42 this requests <base>/file/v2/patientAttachments/42.
		final HttpURLConnection connection = PMDUtils.connectToHttpGet(String.format("%s%s%d", Connection.getClientApiUrl(), API_PATIENT_ATTACHMENTS_METADATA_URL_ENDPOINT, patientId));
		PMDUtils.addAuthenticationHeaders(ctx, connection);
		// Headers must be set here, before getResponseCode sends the request.
		connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(ctx).getDeviceId()).toString());

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Unable to fetch patient attachments; status code: " + connection.getResponseCode());
		}

		final String response = PMDUtils.readInputStream(connection.getInputStream());
		// The body is read as a JSON array, with one AttachmentMetadata per element.
		return PMDUtils.getJSONParser().fromJson(response, AttachmentMetadata[].class);
	}

	public static void deletePatientAttachment(Context ctx, long patientId, long attachmentId) throws IOException, EncryptionException {
		// For patient 42 and attachment 7 the path ends in /patientAttachments/42/7.
		final HttpURLConnection connection = PMDUtils.connectToHttpDelete(String.format("%s%s%d/%d", Connection.getClientApiUrl(), API_PATIENT_ATTACHMENTS_METADATA_URL_ENDPOINT, patientId, attachmentId));
		PMDUtils.addAuthenticationHeaders(ctx, connection);
		connection.setRequestProperty("fromDeviceId", Long.valueOf(DatabaseHelper.get().getUserInfo().getUserInfo(ctx).getDeviceId()).toString());

		// Only 200 counts as success, so other 2xx codes also throw.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Unable to fetch patient attachments; status code: " + connection.getResponseCode());
		}
	}

	/**
	 * Class for attachment metadata
	 *
	 */
	public static class AttachmentMetadata {
		public long attachmentId;
		public long mappingId;
		public long fileSize;
		public String visitDate;
		public String fileName;
		public long uploadedDateTime;
		public String uploadedDateTimeFormatted;
		public String type;
		public AttachmentTag[] tags;
	}

}
