package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.data.AttachmentMediaType;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.ui.PMDAlertDialog;
import com.fenrolio.android.ui.SimpleToolbar;
import com.fenrolio.android.ui.recyclerview.PatientAttachmentsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the attachments of one media type. Edit mode lets the user mark attachments and purge
 * their files.
 */
public class ManageAppStorageItemsScreen extends PMDActivity {

	private static class ManageAppStorageItemsScreenStub {
		AttachmentMediaType attachmentMediaType;
	}
	
	/**
	 * Starts false, and toggleEditState flips it, so the first Edit press enters edit mode.
	 */
	private boolean isEditState;

	public static ManageAppStorageItemsScreenIntentHelper newIntent(
			final Context context,
			final AttachmentMediaType attachmentMediaType) {
		return new ManageAppStorageItemsScreenIntentHelper(context)
				.withAttachmentMediaType(attachmentMediaType);
	}

	/**
	 * Handles the right toolbar button, which reads "Edit" or "Cancel" depending on isEditState.
	 */
	private void editAllClickHandler(PatientAttachmentsAdapter adapter, SimpleToolbar toolbar, Button button) {
		if (adapter.getItemCount() == 0) {
			// nothing left to delete: show pmd alert message and exit once it is acknowledged
			new PMDAlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.ManageAppStorageItems_NoMoreAttachmentFilesToDelete))
					.setPositiveButton(R.string.Action_OK, (dialog, which) -> finish())
					.show();
		} else {
			toggleEditState(toolbar, button, adapter);
		}

	}


	/**
	 * Handles the "Select All" button, which is only shown in edit mode.
	 */
	private void markAllForPurgeClickHandler(PatientAttachmentsAdapter adapter) {
		// This will set all states to mark for deletion unless they are ready to download (do not let them purge things they dont yet have access to
		for(PatientAttachment attachment : adapter.getAttachmentsList()) {
			if (attachment.getStatus() != AttachmentStatus.READY_TO_DOWNLOAD) {
				attachment.markedForPurge = true;
			}
		}
		// Redraws the rows so their checkboxes show the new marks.
		adapter.notifyDataSetChanged();
	}


	// Purges the attachments marked for purge in the background, then reports how many were purged
	private void purgeSelectedAttachmentFiles(PatientAttachmentsAdapter adapter, SimpleToolbar toolbar, ProgressBar progressBar, Button button,
			ExecutorService executorPool, Handler handler){
		// Counting happens on the calling thread, before any background work. With zero marks, no
		// purge starts and the "none selected" dialog is shown instead.
		int selectedCount = 0;
		for(PatientAttachment attachment : adapter.getAttachmentsList()) {
			if (attachment.markedForPurge) {
				selectedCount++;
			}
		}

		if (selectedCount > 0) {
			// set throbber on
			progressBar.setVisibility(View.VISIBLE);
			// Copied into a final local for the lambdas. It also picks the plural form of the
			// result dialog.
			final int finalCount = selectedCount;
			PatientAttachmentsRepository repo = new PatientAttachmentsRepository();
			Runnable runnable = () -> {
				// Taken before any removal. Comparing it with finalCount later tells whether every
				// item was purged: 3 items with 3 marked means finish.
				int itemCount = adapter.getItemCount();
				final List<Integer> purgedIndices = new ArrayList<>();

				// Walks backwards so removing index i never shifts the items still to be visited.
				// Going forwards, removing index 1 of 3 would move index 2 down to 1, and that
				// item would be skipped.
				for (int i = itemCount -1; i >= 0; i--) {
					PatientAttachment attachment = adapter.getAttachmentsList().get(i);
					if(attachment.markedForPurge) {
						repo.purgePatientAttachment(this, attachment);
						// Removed from the list later, on the main thread, in this same
						// descending order.
						purgedIndices.add(i);
					}
				}
				// Iterate the list of attachments and remove/purge the ones which are marked for purge in the db and the attachments screen
				handler.post(() -> {
					for (int index : purgedIndices) {
						adapter.getAttachmentsList().remove(index);
					}
					adapter.notifyDataSetChanged();
					// Runs on the main thread through handler, so building the dialog is allowed
					// here.
					new PMDAlertDialog.Builder(this)
							.setTitle(getResources().getQuantityString(R.plurals.ManageAppStorageItems_Purged_Dialog_Title, finalCount))
							.setMessage(getResources().getQuantityString(R.plurals.ManageAppStorageItems_Purged_Dialog_Body, finalCount))
							.setPositiveButton(R.string.Action_OK, null)
							.setOnDismissListener(di -> {
								// this will cancel the edit mode and hide bottom bar, user will need to initiate purge at this point again to initiate another call.
								progressBar.setVisibility(View.GONE);
								button.setVisibility(View.GONE);
								// Purging is only reachable in edit mode, so this toggle always
								// leaves edit mode. It also clears the marks on any attachments
								// that were not purged.
								toggleEditState(toolbar, button, adapter);
								// Only when every item that was listed at purge start has been
								// purged.
								if (finalCount == itemCount) {
									// everything was deleted so send them back to main hub
									finish();
								}
							})
							.show();
				});
			};
			// This is the same single-thread executor that loads the list, so a purge always
			// queues behind the load.
			executorPool.execute(runnable);
		} else {
			// non selected popup
			new PMDAlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.ManageAppStorageItems_Purged_NonSelectedDialog_Title))
					.setMessage(getResources().getString(R.string.ManageAppStorageItems_Purged_NonSelectedDialog_Body))
					.setPositiveButton(R.string.Action_OK, null)
					.show();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_app_storage_items);

		// Get the attachment media type
		AttachmentMediaType attachmentMediaType = new ManageAppStorageItemsScreenIntentHelper(getIntent()).getAttachmentMediaType();

		// Set up the toolbar
		SimpleToolbar toolbar = findViewById(R.id.activity_manageappstorageitems_toolbar);
		// The listener must return a value, so it returns null.
		toolbar.setUpButtonClickListener((view) -> {
			finish();
			return null;
		});
		// The intent must carry a non-null media type (see newIntent), because its name is read
		// here.
		toolbar.setTitleText(attachmentMediaType.name);

		Handler handler = new Handler(Looper.getMainLooper());
		// The adapter starts without a list. The load task supplies the list and only then
		// attaches the adapter to the RecyclerView.
		PatientAttachmentsAdapter adapter = new PatientAttachmentsAdapter(this, null, R.layout.manage_app_storage_patient_attachment_item, R.layout.attachment_tag, false, false, Executors.newFixedThreadPool(5), handler);
		Button button = findViewById(R.id.purgeSelectedButton);
		toolbar.setRightButtonClickListener(v -> {
			editAllClickHandler(adapter, toolbar, button);
			return null;
		});
		toolbar.setLeftButtonClickListener(view -> {
			markAllForPurgeClickHandler(adapter);
			return null;
		});

		// The checkbox position is used as the index into the adapter's list.
		adapter.setOnCheckedChangeListener((id, isChecked, view) -> {
			adapter.getAttachmentsList().get(id).markedForPurge = isChecked;
		});
		ProgressBar progressBar = findViewById(R.id.progressBar);
		// A single thread, so the initial load and later purges run one at a time, in order.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		RecyclerView recyclerView = findViewById(R.id.patient_attachments_listview_recycler_view);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, llm.getOrientation()));
		Runnable runnable = () -> {
			PatientAttachmentsRepository repo = new PatientAttachmentsRepository();

			List<PatientAttachment> patientAttachments = repo.getNonPurgedPatientAttachments(this, attachmentMediaType);

			handler.post( () -> {
				adapter.setAttachmentsList(patientAttachments);
				// Attached only after the list is set, so no rows bind before data exists. The
				// progress bar is hidden in the same step.
				recyclerView.setAdapter(adapter);
				progressBar.setVisibility(View.GONE);
			});
		};
		executorService.execute(runnable);

		button.setOnClickListener(v -> {
			purgeSelectedAttachmentFiles(adapter, toolbar, progressBar, button, executorService, handler);
		});

	}

	/**
	 * Entering edit mode shows Cancel and Select All, hides Up and shows the purge button. Leaving
	 * restores Edit and Up, and clears every mark.
	 */
	private void toggleEditState(SimpleToolbar toolbar, Button button, PatientAttachmentsAdapter adapter) {
		isEditState = !isEditState;
		if (isEditState) {
			toolbar.showRightButton("Cancel");
			// Hide up button so user cannot navigate away from this screen
			toolbar.showUpButton(false);
			toolbar.showLeftButton("Select All");
			// Show the bottom bar purge button
			button.setVisibility(View.VISIBLE);
		} else {
			// re-show up button
			toolbar.showUpButton(true);
			toolbar.hideLeftButton();
			toolbar.showRightButton("Edit");
			// set all list view marks for deletion to false. This should "cancel" the current edits the user was undertaking to delete list-view shown assets
			for (PatientAttachment patientAttachment : adapter.getAttachmentsList()) {
				patientAttachment.markedForPurge = false;
			}
			// Hide the bottom bar purge button
			button.setVisibility(View.GONE);
		}
		// Redraws the rows so the checkboxes appear or disappear and the cleared marks show.
		adapter.setEditMode(isEditState);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> changedDataTypes, boolean wasSuccessful) {
		// This activity doesn't need to refresh when new data comes in
	}
}
