/*
 * Shows the user's messaging conversations, split into a colleague list and a patient list when
 * the user may message patients, with a toggle between the two. populateList reads the toggle
 * state and unread counts, loads and sorts conversations on a database task, then builds a new
 * adapter and chooses list, empty text or the animated patient empty state on the UI thread. A
 * reload happens on the messages-reloaded broadcast, on sync callbacks and on toggle taps;
 * loadMore refreshes the cache and applies a DiffUtil result to the existing adapter.
 * canMessageWithPatients, showColleaguesConversations and the unread counts are written inside
 * background tasks and read on the UI thread. A conversation id saved in activity state is
 * reopened after load, after login or from a new notification intent.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.WebUrlIntentHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.ui.ScrollingCloudsView;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;

public class ConversationScreen extends PMDActivity implements ConversationListEventListener, SwipeToRefreshSyncLayoutListener
{
	/**
	 * Request code for the participant chooser started from the compose button; onActivityResult
	 * matches it to handle the chosen contact.
	 */
	private static final int RESULT_CHOOSE_CONTACT = 10;
	/**
	 * Dialog id for the last-sync dialog; onOptionsItemSelected removes it before showing it so
	 * onCreateDialog rebuilds it with the current sync time.
	 */
	private static final int DIALOG_CONNECTION = 2;
	private static final int SYNC_NOW_MENU_ITEM_ID = Menu.FIRST;
	/**
	 * Reported to and set by the swipe-refresh listener; handleDownloadedChangesToDatatype clears
	 * it only when refreshLayout has been found.
	 */
	private boolean refreshing = false;
	/**
	 * Static, so it is shared by every instance of this screen for the life of the process; its
	 * capacity and entry sizes are both counted in kilobytes.
	 */
	public static LruCache<String, Bitmap> attachmentCache;
	/**
	 * Stays false until populateList runs with readToggleUiState true, so code that runs before
	 * the first load treats the user as unable to message patients.
	 */
	boolean canMessageWithPatients = false;
	/**
	 * getConversations returns the patient list only when this is false and canMessageWithPatients
	 * is true; in every other case it returns the colleague list.
	 */
	boolean showColleaguesConversations = true;
	/**
	 * Both counts are refreshed only when canMessageWithPatients is true; otherwise they keep
	 * their previous values and the toggle that shows them is hidden.
	 */
	int colleagueUnreadCount;
	int patientUnreadCount;
	/**
	 * Tagged with getScreenName, which subclasses override, so their traces carry their own name.
	 */
	private PerformanceMonitoring.Handle performanceMonitoring;

	static {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;
		// Example: with a 256 MB heap, memClass is 262144 KB and the cache holds 32768 KB; a 1000
		// by 1000 ARGB_8888 bitmap of 4,000,000 bytes counts as 3906 KB.
		attachmentCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Intent helper that targets this class; subclasses open themselves through their own entry
	 * points.
	 */
	public static ActivityIntentHelper<ActivityIntentHelper> newIntent(Context context) {
		return new ActivityIntentHelper<>(context, ConversationScreen.class);
	}

	private ViewFlipper contentFlipper;
	private ConversationListView conversationListView;
	private ConversationAdapter conversationListAdapter;
	private SwipeToRefreshSyncLayout refreshLayout;
	private SwipeToRefreshSyncLayout emptyStateView;
	private ScrollingCloudsView scrollingCloudsView;
	private TelehealthPermissionsBannerView bannerView;
	private View chatPracticeBalloonContainer;
	private TextView chatPracticeBalloon;

	public ConversationScreen() {
		performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle(getScreenName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Timing trace covering the whole of onCreate; it is finished on the last line, before the
		// asynchronous list load completes.
		TimeTrace populateListTrace = performanceMonitoring.startTrace("OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversations);
		contentFlipper = findViewById(R.id.converations_list_flipper);
		emptyStateView = findViewById(R.id.conversations_empty_state);
		scrollingCloudsView = findViewById(R.id.conversations_scrollingClouds);
		chatPracticeBalloon = findViewById(R.id.conversations_chatPracticeBalloon);
		chatPracticeBalloonContainer = findViewById(R.id.conversations_chatPracticeBalloonContainer);
		// Hidden until the asynchronous capability check below reports that the practice can be
		// contacted.
		chatPracticeBalloonContainer.setVisibility(View.GONE);

		if (allowContactPractice()) {
			// The result callback may arrive off the UI thread, so the visibility change is posted
			// to it.
			PMDUtils.canContactPractice(this, result -> {
				if (result) {
					Threading.runOnUiThread(() -> chatPracticeBalloonContainer.setVisibility(View.VISIBLE));
				}
			});
		}

		chatPracticeBalloon.setText(PMDUtils.isFreeSecureMessagingProductLine(this) ? R.string.Messaging_PatientChatWithProvider : R.string.Messaging_PatientChatWithPractice);
		// Swaps the "+" character in the balloon text for the plus drawable, so the string
		// resource is expected to contain that character.
		PMDUiUtils.replaceTextContentsWithImage(chatPracticeBalloon, "+", R.drawable.ic_example_fab_plus );
		// showListContent calls getListView, which looks up conversationListView and
		// refreshLayout; populateList's onPostExecute depends on them, and getListView needs
		// emptyStateView, found above.
		showListContent();


		bannerView = findViewById(R.id.conversations_permissionsBanner);
		if (allowPermissionsBanner()) {
			bannerView.setup(null);
		}
		// Runs before populateList has read canMessageWithPatients, so a patient conversation is
		// skipped here; populateList(true, true) repeats the restore once the list is built.
		openMessageScreenIfConvoIdFromNotificationExists();

		// warmed is static, so the cache warm-up runs once per process however many times the
		// screen is created.
		if (!warmed) {
			warmConversationCache();
			warmed = true;
		}

		// First load reads the toggle state from stored preferences and restores to a saved
		// conversation afterwards.
		populateList(true, true);

		setAwayMessage();

		LinearLayout awayMessageContainer = (LinearLayout) findViewById(R.id.away_container);
		if (awayMessageContainer != null) {
			awayMessageContainer.setOnClickListener(v -> MessagesSettingsActivity
					.newIntent(v.getContext())
					.startActivity(v.getContext()));
		}
		// Registered on the application context, so onDestroy must unregister it on that same
		// context to avoid leaking the receiver.
		getApplicationContext().registerReceiver(messagesChangedReceiver, MessagesTableHelper.getMessagesReloadedIntentFilter());

		showEnableBiometricsPromptIfNeeded();
		populateListTrace.finish();
	}

	private static boolean warmed = false;

	private final BroadcastReceiver messagesChangedReceiver = new BroadcastReceiver() {
		@Override public final void onReceive(Context context, Intent intent) {
			// The filter can match other broadcasts, so only a real messages-reloaded broadcast
			// triggers a reload.
			if (!MessagesTableHelper.isMessagesReloadedBroadcast(intent)) {
				return;
			}

			// Keeps the current tab and skips the conversation restore; only the list contents
			// change.
			populateList(false, false);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The cloud animation runs only while the patient empty state is the displayed child;
		// onStop always stops it.
		if (isShowingEmptyState()) {
			scrollingCloudsView.startAnimating();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		scrollingCloudsView.stopAnimating();
	}

	@Override
	public void onDestroy() {
		getApplicationContext().unregisterReceiver(messagesChangedReceiver);
		super.onDestroy();
	}

	/**
	 * Each call copies the database result into a new ArrayList, so callers can sort it or append
	 * a loading row without touching the helper's list.
	 */
	private final List<Conversation> getConversations() {
        if ( !showColleaguesConversations && canMessageWithPatients ){
            return new ArrayList<>(DatabaseHelper.get().getMessages().getPatientConversations(getApplicationContext()));
        }
        else{
            return new ArrayList<>(DatabaseHelper.get().getMessages().getColleagueConversations(getApplicationContext()));
        }
    }

	private void getUnreadCounts() {
		if (canMessageWithPatients) {
			colleagueUnreadCount = DatabaseHelper.get().getMessages().getColleaguesUnreadCount(getApplicationContext());
			patientUnreadCount = DatabaseHelper.get().getMessages().getPatientUnreadCount(getApplicationContext());
		}
	}

	/**
	 * Non-null only while a conversation restore is in flight; conversationTapped cancels it so a
	 * late restore cannot open a second screen.
	 */
	PMDAsyncTask<Void, String> restoreTask;

	/**
	 * @param readToggleUiState  Determines if we should read canMessageWithPatients,showColleaguesConversations vars from prefs
	 * @param restoreToPreviousConvo Determines if we should restore to previous convo screen
	 */
	protected void populateList(final boolean readToggleUiState, final boolean restoreToPreviousConvo) {
		// Trace for one list load; it is finished in onPostExecute, after the adapter is attached.
		TimeTrace populateListTrace = performanceMonitoring.startTrace("PopulateList");
		new PMDAsyncTask<Void, ConversationAdapter>(
				Threading.WorkType.DATABASE) {
			@Override
			protected ConversationAdapter doInBackground(Void params) {
				// When reading state, the saved tab defaults to colleagues, and users who cannot
				// message patients are always put on the colleague list.
				if (readToggleUiState) {
					canMessageWithPatients = PMDUtils.canMessageWithPatients(getApplicationContext());

					if (canMessageWithPatients) {
						showColleaguesConversations = PMDUtils.getActivityState(getApplicationContext(), "showColleaguesConversations", true);
					} else {
						showColleaguesConversations = true;
					}
				}
				final List<Conversation> conversations =  getConversations();
				populateListTrace.putMetric("ConversationCount", conversations.size());

				getUnreadCounts();

				// A comparator failure leaves the list in database order; the adapter is still
				// built so the screen does not stay on the loading view.
				try {
					Collections.sort(conversations, Conversation.getComparator());
				} catch (Exception e) {
					Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
					PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
				}

				return new ConversationAdapter(conversations);
			}

			@Override
			protected void onPostExecute(ConversationAdapter adapter) {
				super.onPostExecute(adapter);

				// Runs first so the toggle buttons show the unread counts just computed in
				// doInBackground.
				hideShowPatientConversationsToggle();

				// Every load replaces the adapter and layout manager outright, so any diff-based
				// update from loadMore applies only to the adapter current at that moment.
				conversationListAdapter = adapter;
				conversationListView.setAdapter(adapter);
				conversationListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
				// We set adapter, hide loading screen and
				// remove default content title if we have conversations
				ProgressBar loading = findViewById(R.id.loading);
				if (loading != null) {
					loading.setVisibility(View.GONE);
				}

				TextView emptyView = findViewById(R.id.empty_conversation_list_display);

				// A patient with no conversations gets the clouds empty state with no text; other
				// roles stay on the list view and see text naming the empty tab.
				if (conversationListAdapter.getList().isEmpty()) {
					if (RoleUtils.isPatient(getApplicationContext())) {
						showPatientEmptyContent();
						emptyView.setText(null);
					} else if (showColleaguesConversations) {
						emptyView.setText(R.string.no_colleague_conversations);
					} else {
						emptyView.setText(R.string.no_patient_conversations);

					}
					emptyView.setVisibility(View.VISIBLE);
				} else {
					showListContent();
					emptyView.setVisibility(View.GONE);
				}

				// Only the first load from onCreate asks for a restore; reloads from broadcasts,
				// syncs and toggles pass false.
				if ( restoreToPreviousConvo )
					openMessageScreenIfConvoIdFromNotificationExists();

				if (allowConversationSwipe()) {
					// Undo re-binds the swiped row and resets its swipe offset; a confirmed delete
					// is stored and synced under this screen's tag.
					ConversationSwipeCallback swipeCallback = new ConversationSwipeCallback(getActivity(), getApplicationContext()) {
						@Override
						protected void onUndoDelete(RecyclerView.ViewHolder viewHolder) {
							conversationListAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
							clearView(conversationListView, viewHolder);
						}

						@Override
						protected void onDelete(String conversationId) {
							// Mark this conversation as deleted in the database

							saveMessageDeleteInDatabaseAndSync(conversationId, "ConversationScreen");
						}
					};

					ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
					itemTouchHelper.attachToRecyclerView(conversationListView);
				}
				populateListTrace.finish();
			}
		}.execute();
	}

	private void showListContent() {
		getListView();
		// Picks the child by looking up refreshLayout's index, so the layout's child order does
		// not matter.
		contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(refreshLayout));
		chatPracticeBalloon.setVisibility(View.GONE);
	}

	private void showPatientEmptyContent() {
		// Shows the clouds empty state; the practice balloon appears there only when the
		// allowContactPractice hook permits it.
		contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(emptyStateView));
		scrollingCloudsView.startAnimating();
		if ( allowContactPractice()) {
			chatPracticeBalloon.setVisibility(View.VISIBLE);
		}
		else {
			chatPracticeBalloon.setVisibility(View.GONE);
		}
	}

	private boolean isShowingEmptyState() {
		return contentFlipper.getDisplayedChild() == contentFlipper.indexOfChild(emptyStateView);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean doReturn = super.onCreateOptionsMenu(menu);
		// Group 0 and order 0; the id is what onOptionsItemSelected matches.
		menu.add(0, SYNC_NOW_MENU_ITEM_ID, 0, R.string.connection_menu_item);
		return doReturn;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SYNC_NOW_MENU_ITEM_ID:
				// Removing first discards the cached dialog, so onCreateDialog runs again and
				// prints the latest sync time rather than the one from the first showing.
				removeDialog(DIALOG_CONNECTION);
				showDialog(DIALOG_CONNECTION);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Hook for subclasses that hide the settings entry point.
	 */
	protected void hideSettingsButton() {
		findViewById(R.id.conversation_button_settings).setVisibility(View.GONE);
	}

	protected void setDisplayTitle(int resId) {
		((TextView) findViewById(R.id.conversation_title_display)).setText(resId);
	}

	/**
	 * Click handler wired from the layout; compose opens the participant chooser for a result and
	 * passes a compose screen as its follow-up.
	 */
	public final void onClick(final View v) {
		switch (v.getId()) {
			case R.id.conversation_button_compose:
				// Start participant list
				MessagingParticipantSearchableListScreen.newIntent(this, false)
						.withBaseTitle(R.string.list_title_participant_list)
						.withNewMessageFollowUp(buildComposeIntent())
						.withSkipFindContacts(skipFindContacts())
						.forActivityResult()
						.start(this, RESULT_CHOOSE_CONTACT);
				break;
			case R.id.conversation_button_settings:
				MessagesSettingsActivity.newIntent(this).startActivity(this);
				break;
			case R.id.upgrade_warning:
				String url = getUpgradeUrl();
				// An empty or null upgrade URL opens nothing.
				if (!StringUtils.isEmpty(url))
					 WebUrlIntentHelper.startForUrl(this, url);
				break;
			default:
				// No action
				break;
		}
	}

	/**
	 * Hook that subclasses override; the value is passed both to the chooser and to the compose
	 * follow-up.
	 */
	protected boolean skipFindContacts() {
		return false;
	}


	protected ComposeSingleMessageScreenIntentHelper buildComposeIntent() {
		return ComposeSingleMessageScreen.newIntent(this)
				.withSkipFindContacts(skipFindContacts());
	}

	protected void hideShowPatientConversationsToggle() {
		View conversationToggleContainer = findViewById(R.id.patient_conversations_toggle);
		// Layouts without the toggle container skip all toggle work.
		if (conversationToggleContainer == null)
			return;

		if (canMessageWithPatients) {
			conversationToggleContainer.setVisibility(View.VISIBLE);

			Button colleaguesButton = findViewById(R.id.colleagues_button);
			Button patientsButton = findViewById(R.id.patients_button);

			if ( colleaguesButton != null ) {
				// Any non-zero count, including a negative one, adds a suffix;
				// getToggleUnreadCountText renders negatives as a warning mark.
				if (colleagueUnreadCount != 0) {
					String unreadText = getToggleUnreadCountText(colleagueUnreadCount);
					colleaguesButton.setText(getString(R.string.toggle_colleagues) + unreadText);
				} else {
					colleaguesButton.setText(getString(R.string.toggle_colleagues));
				}
			}

			if ( patientsButton != null ) {
				if (patientUnreadCount != 0) {
					String unreadText = getToggleUnreadCountText(patientUnreadCount);
					patientsButton.setText(getString(R.string.toggle_patients) + unreadText);
				} else {
					patientsButton.setText(getString(R.string.toggle_patients));
				}
			}

			// The selected tab gets the filled style and the other the bordered style, matching
			// showColleaguesConversations.
			if (showColleaguesConversations) {
				setToggleButtonSelected(colleaguesButton);
				setToggleButtonUnSelected(patientsButton);
			} else {
				setToggleButtonSelected(patientsButton);
				setToggleButtonUnSelected(colleaguesButton);
			}
		} else {
			conversationToggleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: 3 gives " (3)" and -1 gives " (!)"; callers only pass non-zero counts.
	 */
	private String getToggleUnreadCountText(int unreadCount) {
		if(unreadCount < 0) {
			return " (!)";
		}
		return " (" + String.valueOf(unreadCount) + ")";
	}

	/**
	 * Styles the buttons at once for immediate feedback, reloads without re-reading preferences so
	 * the new tab stands, then stores the choice.
	 */
	public final void onColleaguesClicked(final View v) {
		Button colleaguesButton = (Button) v;
		Button patientsButton = findViewById(R.id.patients_button);

		setToggleButtonSelected(colleaguesButton);
		setToggleButtonUnSelected(patientsButton);

		showColleaguesConversations = true;
		populateList(false, false);
		this.saveActivityState();
	}

	public final void onPatientsClicked(final View v) {
		Button patientsButton = (Button) v;
		Button colleaguesButton = findViewById(R.id.colleagues_button);

		setToggleButtonSelected(patientsButton);
		setToggleButtonUnSelected(colleaguesButton);

		showColleaguesConversations = false;
		populateList(false, false);
		this.saveActivityState();
	}

	private void setToggleButtonSelected(Button button) {
		button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pmdpurple));
		button.setBackgroundResource(R.drawable.white_rectangle);
	}

	private void setToggleButtonUnSelected(Button button) {
		if (button == null) return;
		button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
		button.setBackgroundResource(R.drawable.white_rectangle_border);
	}

	/**
	 * Cancelled results are ignored for every request code; only RESULT_OK for the chooser changes
	 * state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
			case RESULT_CHOOSE_CONTACT:
				MessagingParticipantSearchableListScreen.ResultIntentHelper intentHelper = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data);
				if (resultCode == RESULT_OK) {
					// Starts on colleagues and moves to patients if a patient contact was chosen,
					// a valid patient invite was made or the sent message was to a patient.
					showColleaguesConversations = true;

					if (intentHelper.getOneSelectedPatientContact() != null)
						showColleaguesConversations = false;

					InvitedContact icontact = intentHelper.getInvitedContact();
					if(icontact != null && icontact.isValid() && icontact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT)
						showColleaguesConversations = false;

					ComposeSingleMessageScreen.ResultIntentHelper sendMessageResult = intentHelper.getSendMessageResult();
					if (sendMessageResult != null)
						showColleaguesConversations = showColleaguesConversations &  !sendMessageResult.isMWP();

					// The tab is stored before the follow-up intent runs, so the screen opened
					// from it sees the new choice.
					this.saveActivityState();

					intentHelper.handleFollowUpIntent(this);
					onNewConversationResult(intentHelper);
				}
				break;
		}
	}

	/**
	 * Empty hook for subclasses; it runs after the follow-up intent has been handled.
	 */
	protected void onNewConversationResult(MessagingParticipantSearchableListScreen.ResultIntentHelper intentHelper) {

	}

	@Override
	protected final Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_CONNECTION:
				// Last successful sync end, formatted with Joda in the default time zone, for
				// example 2021/03/04 17:05.
				long lastConnection = DatabaseHelper.get().getSyncStatus()
						.getLastSuccessfulSyncEndTime(getApplicationContext());
				String timeString = DateTimeFormat
						.forPattern("yyyy/MM/dd HH:mm").print(lastConnection);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.last_connected_at_time) + timeString)
						.setCancelable(true)
						.setPositiveButton(getString(R.string.sync_now_menu_item),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog, final int id) {
										syncNow();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog, final int id) {
										dialog.cancel();
									}
								});
				return builder.create();
			default:
				// No action
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Call back that is fired when a sync has downloaded changes
	 */
	@Override
	public final void handleDownloadedChangesToDatatype(
			final List<Integer> type, boolean wasSuccessful) {
		// Refresh the list
		if ( type.contains( Integer.valueOf(SyncFetchIntentService.DATABASE_MESSAGES) ) ) {
			// Message changes keep the current toggle state; if preferences also changed, the next
			// branch reloads a second time.
			populateList(false, false);
		}

		// Preference changes reload with readToggleUiState true so a change in patient messaging
		// permission updates the toggle and the list.
		if ( type.contains( Integer.valueOf(SyncFetchIntentService.DATABASE_PREFERENCES) ) ) {
			// Populate on profile updates - needed because of MWP enables/disables with canMessageWithPatients toggle
			populateList(true, false);
		}

		// Both refresh spinners are stopped after every sync callback, whether or not it was
		// successful.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
			this.refreshing = false;
		}

		if ( emptyStateView != null ) {
			emptyStateView.setRefreshing( false );
		}
	}

	/**
	 * Lazily wires the list and both refresh layouts on first call; emptyStateView must already be
	 * found or this throws.
	 */
	public final RecyclerView getListView() {
		if (conversationListView == null) {
			conversationListView = findViewById(R.id.conversation_list);
			conversationListView.setEventListener(this);

			refreshLayout = findViewById(R.id.sync_refresh_layout);
			refreshLayout.setListener(this);


			emptyStateView.setListener(this);
		}

		return conversationListView;
	}

	@Override
	public void onBackPressed() {
		// The messaging-only app sends the user to the home screen instead of closing this root
		// screen.
		if ( goHomeOnBackPressed() ) {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {
			super.onBackPressed();
		}
	}

	protected boolean goHomeOnBackPressed() {
		return RoleUtils.isMessagingOnlyVersionOfApp(getApplicationContext());
	}

	/**
	 * The hooks below default to enabled; subclasses override them to turn features off.
	 */
	protected boolean allowContactPractice() {
		return true;
	}

	protected boolean allowConversationSwipe() {
		return true;
	}
	protected boolean allowPermissionsBanner() {
		return true;
	}

	/*
    *  Open the conversation from a notification even if ConversationScreen Activity is already open.
    * */
	@Override
	protected void onNewIntent(final Intent intent) {
		// setIntent must precede the restore so getIntent returns the notification's intent rather
		// than the one that first created the activity.
		super.onNewIntent(intent);

		//Set the new intent in activity so extras can be fetched
		setIntent(intent);

		openMessageScreenIfConvoIdFromNotificationExists();
	}

	protected void openMessageScreenIfConvoIdFromNotificationExists() {
		// An id stored after login takes precedence over the general restore id; both default to
		// empty.
		String afterLoginConvoId = PMDUtils.getActivityState(getApplicationContext(),
				"afterLoginRestoreToConvoId", "");
		String restoreToConvoId = PMDUtils.getActivityState(getApplicationContext(),
				"restoreToConvoId", "");

		String goToConvoId =
				!StringUtils.isEmpty(afterLoginConvoId) ? afterLoginConvoId : restoreToConvoId;

		if ( !StringUtils.isEmpty(goToConvoId) ) {
			final String finalGoToConvoId = goToConvoId;
			// Start separate task thread that doesnt block ui thread as we are querying from db in doInBackground
			restoreTask = new PMDAsyncTask<Void, String>(Threading.WorkType.DATABASE) {
				@Override
				protected String doInBackground(Void params) {

					// If this task is cancelled, we clear out the task and return quickly
					if (this.isCancelled()) {
						restoreTask = null;
						return "";
					}

					Conversation convo = DatabaseHelper.get().getMessages()
							.getConversation(finalGoToConvoId, getApplicationContext());

					// A patient conversation the user cannot message returns empty so nothing
					// opens; an unknown id still returns the id and the screen is opened anyway.
					if (convo != null) {
						if (convo.isMessageWithPatient()) {
							if (canMessageWithPatients) {
								showColleaguesConversations = false;
							} else {
								return "";
							}
						} else {
							showColleaguesConversations = true;
						}
					}

					return finalGoToConvoId;
				}

				@Override
				protected void onPostExecute(final String convoId) {
					// Got conversation async, now lets restore to message screen
					super.onPostExecute(convoId);
					// Skips opening when the id is empty or the task was cancelled between load
					// and delivery.
					if (!StringUtils.isEmpty(convoId) && !this.isCancelled()) {
						openMessageScreen(convoId, null, false);
					}
					// Task is over, clear it
					restoreTask = null;
				}
			};
			restoreTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on every resume because settings screens opened from here can change the away
		// message and permissions.
		setAwayMessage();
		if (allowPermissionsBanner()) {
			bannerView.refresh();
		}

	}

	private void warmConversationCache() {
		// Loads the conversation cache on the database thread only if it has not been initialised.
		Threading.runDatabaseWork(() -> DatabaseHelper.get().getMessages().refreshCacheIfNotInitialized(getApplicationContext()));
	}

	@Override
	public void conversationTapped(String convoId, final Conversation convo, int adapterPosition) {
		// Cancels a pending restore so it cannot open a different conversation over the one just
		// tapped.
		if(restoreTask != null) {
			restoreTask.cancel();
			restoreTask = null;
		}

		// Passes the latest message's local id along with the conversation id to
		// openMessageScreen.
		openMessageScreen(convoId, convo.getLatestMessageLocalId(), false);
	}

	@Override
	public void conversationDeleteArchiveTapped(String convoId, Conversation convo, int adapterPosition, View view) {
		ConversationListView.performDeleteOrArchive(conversationListAdapter, convo, adapterPosition, view, this,
				() -> saveMessageDeleteInDatabaseAndSync(convoId, "ConversationScreen"));
	}

	@Override
	public void loadMore() {
		// The first snapshot is read on the calling thread; with the loading row appended it
		// serves as the old list for the diff.
		TimeTrace loadMoreTrace = performanceMonitoring.startTrace("LoadMore");
		final List<Conversation> conversations = getConversations();
		try {
			Collections.sort(conversations, Conversation.getComparator());
		} catch (Exception e) {
			Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
			PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
		}

		conversations.add(conversationListAdapter.setLoading());
		// Mirrors getConversations' rule for which list is shown; it is captured so onPostExecute
		// can tell if the tab changed while loading.
		final boolean withColleagues = showColleaguesConversations || canMessageWithPatients == false;
		PMDAsyncTask<Void, List<Conversation>> loadMoreTask = new PMDAsyncTask<Void, List<Conversation>>(Threading.WorkType.DATABASE) {
			@Override
			protected List<Conversation> doInBackground(final Void params) {
				// Extends the cache for the list being shown before it is re-read.
				DatabaseHelper.get().getMessages().refreshCache(getApplicationContext(), withColleagues);

				List<Conversation> newConversations = getConversations();
				loadMoreTrace.putMetric("Added Conversation Count", newConversations.size());
				try {
					Collections.sort(newConversations, Conversation.getComparator());
				} catch (Exception e) {
					Threading.runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
					PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
				}

				return newConversations;
			}

			@Override
			protected void onPostExecute(List<Conversation> newConversations) {
				super.onPostExecute(newConversations);

				//If toggle tab changed (patient to colleagues or vice versa), then there is no need to try to smooth out the list change
				if (showColleaguesConversations != withColleagues) {
					if (conversationListView != null) {
						conversationListView.setLoading(false);
					}
					loadMoreTrace.finish();
				}
				else {
					final List<Conversation> newData = newConversations;
					// The diff between the snapshot and the new data runs on a background worker;
					// only dispatching it touches the adapter on the UI thread.
					new PMDAsyncTask<Void, DiffUtil.DiffResult>(Threading.WorkType.BACKGROUND) {
						@Override
						protected DiffUtil.DiffResult doInBackground(Void voids) {
							ConversationDiffCallback diffCallback = new ConversationDiffCallback(conversations, newData);
							return DiffUtil.calculateDiff(diffCallback);
						}
						@Override
						protected void onPostExecute(DiffUtil.DiffResult result) {
							super.onPostExecute(result);
							// Data is swapped before the updates are dispatched so the adapter
							// reports the new item count as the change events arrive.
							conversationListAdapter.underlyingDataChanged(newData);
							result.dispatchUpdatesTo(conversationListAdapter);
							if (conversationListView != null) {
								conversationListView.setLoading(false);
							}
							loadMoreTrace.finish();
						}
					}.execute();
				}
			}
		};
		loadMoreTask.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Kept in the instance bundle as well as in stored preferences; restore defaults to
		// colleagues when the key is absent.
		savedInstanceState.putBoolean("showColleaguesConversations",
				showColleaguesConversations);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		showColleaguesConversations = savedInstanceState.getBoolean("showColleaguesConversations", true);
	}

	@Override
	public final void finish() {
		// Stores the tab choice every time the screen finishes, not only on toggle taps.
		saveActivityState();
		super.finish();
	}

	private final void saveActivityState() {
		// The field is read when the background work runs, so a later change before then is what
		// gets stored.
		Threading.runBackgroundWork(() -> PMDUtils.saveActivityState(getApplicationContext(), "showColleaguesConversations", showColleaguesConversations));
	}

	@Override
	public boolean isScreenCurrentlyRefreshing() {
		return refreshing;
	}

	@Override
	public void setScreenCurrentlyRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/**
	 * Used as the performance tag in the constructor and overridden by subclasses.
	 */
	protected String getScreenName() { return "ConversationScreen"; }
}
