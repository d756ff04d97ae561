/*
 * Shows how much space downloaded patient attachments use, as a total and split into photos,
 * videos, audio and other, and opens the item list for whichever of those four cells is tapped.
 * The sizes are queried on a background thread and posted back to the main thread for display.
 * onCreate computes them once and onResume computes them again, so purges made in the item list
 * show when the user returns here.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.AttachmentMediaType;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.ui.SettingsCell;
import com.fenrolio.android.ui.SimpleToolbar;
import com.fenrolio.android.util.PatientAttachmentUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManageAppStorageScreen extends PMDActivity {

	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(final Context context) {
		return new ActivityIntentHelper<>(context, ManageAppStorageScreen.class);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_app_storage);

		SimpleToolbar toolbar = findViewById(R.id.activity_manageappstorage_toolbar);
		toolbar.setUpButtonClickListener((view) -> {
			finish();
			return null;
		});

		bindSpaceUsedValues();

		// Each cell launches the item list filtered to its own media type, so the list only offers
		// files counted in that cell's figure.
		setCellClickListener(R.id.activity_manageappstorage_photos, AttachmentMediaType.PHOTO);
		setCellClickListener(R.id.activity_manageappstorage_videos, AttachmentMediaType.VIDEO);
		setCellClickListener(R.id.activity_manageappstorage_audio, AttachmentMediaType.AUDIO);
		setCellClickListener(R.id.activity_manageappstorage_other, AttachmentMediaType.OTHER);
	}

	private void setCellClickListener(int viewId, AttachmentMediaType type) {
		SettingsCell cell = findViewById(viewId);
		cell.setOnClickListener((cellView) -> {
			ManageAppStorageItemsScreen.newIntent(this, type).startActivity(this);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to this screen; on first launch it also runs just after the call in
		// onCreate, so the queries are issued twice then.
		bindSpaceUsedValues();
	}

	private void bindSpaceUsedValues() {
		TextView totalSpaceUsedText = findViewById(R.id.totalSpaceUsedText);
		SettingsCell photosCell = findViewById(R.id.activity_manageappstorage_photos);
		SettingsCell videosCell = findViewById(R.id.activity_manageappstorage_videos);
		SettingsCell audioCell = findViewById(R.id.activity_manageappstorage_audio);
		SettingsCell otherCell = findViewById(R.id.activity_manageappstorage_other);

		// A new single-thread executor is made on each call; the four repository sums run on it so
		// database work stays off the main thread.
		ExecutorService bgThread = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		bgThread.execute(() -> {
			PatientAttachmentsRepository repo = new PatientAttachmentsRepository();

			long total = repo.sumOfAllDownloadedPatientAttachmentSizes(this);
			long photos = repo.sumOfAllDownloadedPatientPhotoAttachmentSizes(this);
			long videos = repo.sumOfAllDownloadedPatientVideoAttachmentSizes(this);
			long audio = repo.sumOfAllDownloadedPatientAudioAttachmentSizes(this);
			// Other is the remainder, not its own query: a total of 50 MB with photos 20, videos
			// 15 and audio 5 gives other 10, so any type outside the three sums ends up here.
			long other = total - (photos + videos + audio);

			// Views may only be changed on the main thread, so the formatted results go through a
			// Handler bound to the main Looper.
			handler.post(() -> {
				totalSpaceUsedText.setText(PatientAttachmentUtils.formatAsSpaceUsedMb(total));
				photosCell.setSubtext(PatientAttachmentUtils.formatAsSpaceUsedMb(photos));
				videosCell.setSubtext(PatientAttachmentUtils.formatAsSpaceUsedMb(videos));
				audioCell.setSubtext(PatientAttachmentUtils.formatAsSpaceUsedMb(audio));
				otherCell.setSubtext(PatientAttachmentUtils.formatAsSpaceUsedMb(other));
			});
		});
	}

	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> changedDataTypes, boolean wasSuccessful) {
		// this activity doesn't need to refresh when new data comes in
	}
}
