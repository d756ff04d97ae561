package com.fenrolio.android.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrolio.android.ComposeSingleMessageScreenIntentHelper;
import com.fenrolio.android.ConversationScreen;
import com.fenrolio.android.LoginPasswordScreen;
import com.fenrolio.android.MessageScreen;
import com.fenrolio.android.MessageScreenIntentHelper;
import com.fenrolio.android.MessagingParticipantSearchableListScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.common.LoginUtils;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Special case of the {@link ConversationScreen} that receives shared data from other apps
 * and will forward the shared data to the {@link MessageScreen} immediately upon selecting a
 * conversation.
 * 
 */
public class ReceiveSharedDataActivity extends ConversationScreen {

	/*
	 * Request code for logging in
	 */
	private static final int RESULT_LOGIN = 234;
	
	/**
	 * Guards onLogout so that repeated login checks on this instance open only one login screen.
	 */
	private boolean hasLoggedOut;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		checkLoginState();
		hideSettingsButton();
		setDisplayTitle(R.string.Messages_Title_SendAttachment); //changes default title
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkLoginState();
	}

	@Override
	protected boolean showEnableBiometricsPromptIfNeeded(){
		return false;
	}

	private void checkLoginState() {
		
		// Runs on create and on every new share intent. Any state other than these two leaves the
		// list usable.
		switch (LoginUtils.getLoginState(this)) {

		// Returns at once, because onLogout starts login for result and the share extras stay on
		// this activity's intent.
		case REENTER_PASSWORD:
			onLogout(false, false);
			return;
			
		case NONE:
			goToInitialSyncScreenImmediately("Received share detected no initial sync", false);
			break;

		}
		
	}

	@Override
	public void conversationTapped(String nonce, Conversation conversation, int adapterPosition) {
		// Taps without a nonce or a conversation are ignored, and the share stays pending.
		if (TextUtils.isEmpty(nonce) || conversation == null) {
			return;
		}
		if (conversation.isClosed()) { //closed conversations can't receive messages
			Toast.makeText(this, R.string.Messages_Error_CantSendClosed, Toast.LENGTH_LONG).show();
			return;
		}
		
		//Create intent to message screen with any share data that came with this intent
		MessageScreenIntentHelper intent = MessageScreen.newIntent(this, nonce, conversation.getLatestMessageLocalId(), false);
		// The text may be null when only files were shared. It is passed on unchanged.
		intent.withMessageText(getShareText());
		
		ArrayList<Uri> shareUris = getIntentAttachmentUris();
		if (shareUris != null) {
			intent.withAttachmentUris(shareUris);
		}
		openMessageScreen(intent);
		// Finishing after the hand-off keeps this picker off the back stack.
		finish();
	}
	
	@Override
	protected ComposeSingleMessageScreenIntentHelper buildComposeIntent() {
		// Carries the same share data as a tapped conversation, so a new message keeps the
		// attachments and text.
		ComposeSingleMessageScreenIntentHelper intent = super.buildComposeIntent();
		
		//setup intent to compose screen with info from share
		ArrayList<Uri> shareUris = getIntentAttachmentUris();
		if (shareUris != null) {
			intent.withAttachmentUris(shareUris);
		}
		intent.withShareMessage(getShareText());
		
		return intent;
	}
	
	/*
	 * Returns attachment uri(s) from the shared data. The attachment could just be a single uri
	 * or it could be a list of URIs. These will come back from ACTION_SEND and ACTION_SEND_MULTIPLE
	 * respectively.
	 */
	private ArrayList<Uri> getIntentAttachmentUris() {
		
		ArrayList<Uri> attachmentUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (attachmentUris != null) {
			return attachmentUris;
		}
		else {
			Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				attachmentUris = new ArrayList<>(1);
				attachmentUris.add(uri);
				return attachmentUris;
			}
		}

		// Null means neither extra held a stream, and callers then add no attachments.
		return null;
	}
	
	/*
	 * Returns the message text that was passed into this share
	 */
	private String getShareText() {
		return getIntent().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_LOGIN:
			// On success this returns without calling super, so the base class never sees this
			// result.
			if (resultCode == RESULT_OK) {
				//User logged in. Do nothing, they can select conversation.
				return;
			} else {
				//Login was not completed, so close this screen
				finish();
			}
			// After finish(), the failed login result still falls through to super.
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewConversationResult(final MessagingParticipantSearchableListScreen.ResultIntentHelper intent) {
		super.onNewConversationResult(intent);
		finish(); //finish after new conversation is returned
	}
	
	@Override
	public void onLogout(boolean returnToHome, boolean isDeviceUnauthorized) {
		//only starts the login screen once, for result
		if (!hasLoggedOut) {

			DatabaseHelper.get().getLoginInfo().setNeedsToLogin(true, getApplicationContext(), false, true);

			Intent i = new Intent(this, ReceiveSharedDataActivity.class);
			i.putExtras(getIntent());
			LoginPasswordScreen.newIntent(this)
							   .withPasswordMismatch(false)
							   .withDontReturnToCensus(true)
							   .forActivityResult()
							   .start(this, RESULT_LOGIN);

			// Set only after the login screen is started and never reset here, so a later
			// REENTER_PASSWORD check from onNewIntent starts nothing new.
			hasLoggedOut = true;
		}
	}
	
	@Override
	protected boolean skipFindContacts() {
		return true;
	}
	
	@Override
	protected boolean allowConversationSwipe() {
		return false;
	}

	@Override
	protected void populateList(boolean forceReload, boolean loadAllConvos) {
		//the second flag is always false on this screen
		super.populateList(forceReload, false);
	}

	@Override
	protected String getScreenName() {
		return "ReceiveSharedFile";
	}

	@Override
	protected boolean goHomeOnBackPressed() {
		return false;
	}

	@Override
	protected boolean allowPermissionsBanner() {
		return false;
	}

	@Override
	protected boolean allowContactPractice() {
		return false;
	}

	@Override
	protected void openMessageScreenIfConvoIdFromNotificationExists() {
		//should not happen automatically on this screen
	}
	
}
