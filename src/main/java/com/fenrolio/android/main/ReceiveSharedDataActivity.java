/*
 * Receives content shared from other apps and lets the user choose a conversation to send it to.
 * It hosts a ConversationsFragment set up for this flow and acts as that fragment's
 * MainActivityFragmentInterface host. It supports the FAB and the two tabs, and leaves search,
 * drawers and tab show/hide as no-ops. Tapping an open conversation opens the message screen
 * prefilled with the shared text and attachment URIs read from the current intent, then closes
 * this screen; new compositions get the same data through onConfigureComposeIntent. On logout the
 * login screen is started for a result, and that result decides whether this screen stays open.
 */
package com.fenrolio.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenrolio.android.ComposeSingleMessageScreenIntentHelper;
import com.fenrolio.android.ConversationsFragment;
import com.fenrolio.android.LoginPasswordScreen;
import com.fenrolio.android.MessageScreen;
import com.fenrolio.android.MessageScreenIntentHelper;
import com.fenrolio.android.MessagingParticipantSearchableListScreen;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.databinding.ActivityReceiveSharedDataBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiveSharedDataActivity extends PMDActivity implements MainActivityFragmentInterface {
    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private final static int RESULT_LOGIN = 234;
    @SuppressWarnings("FieldCanBeLocal")
    private ActivityReceiveSharedDataBinding viewBinding;
    /**
     * Handed to the hosted fragment through getConversationDelegate.
     */
    private final ConversationDelegate conversationDelegate = new ConversationDelegate() {
        @Override
        public boolean onConversationTapped(String tappedConversationId, Conversation conversation) {
            if (!TextUtils.isEmpty(tappedConversationId) && conversation != null) {
                final Context context = ReceiveSharedDataActivity.this;
                if (conversation.isClosed()) {
                    Toast.makeText(context, R.string.Messages_Error_CantSendClosed, Toast.LENGTH_LONG).show();
                } else {
                    final MessageScreenIntentHelper helper = MessageScreen.newIntent(
                            context,
                            tappedConversationId,
                            conversation.getLatestMessageLocalId(),
                            false
                    );
                    // Text and URIs are read from getIntent at tap time, so after onNewIntent they
                    // reflect the newest share.
                    helper.withMessageText(getShareText());
                    final ArrayList<Uri> uris = getIntentAttachmentUris();
                    if (uris != null) {
                        helper.withAttachmentUris(uris);
                    }
                    openMessageScreen(helper);
                    // Closes this screen once the message screen has been started.
                    finish();
                }
            }

            return true;
        }

        @Override
        public void onConfigureComposeIntent(ComposeSingleMessageScreenIntentHelper helper) {
            // Attachments are added only when the intent carries any; the share text is passed as
            // read, which may be null.
            final ArrayList<Uri> uris = getIntentAttachmentUris();
            if (uris != null) {
                helper.withAttachmentUris(uris);
            }
            helper.withShareMessage(getShareText());
        }

        @Override
        public void onNewConversationResult(MessagingParticipantSearchableListScreen.ResultIntentHelper data) {
            // Any result from the new-conversation flow closes this screen.
            finish();
        }
    };
    /**
     * Set once the login screen has been launched, so later onLogout calls that keep the token do
     * not launch it again. Nothing in this class resets it.
     */
    private boolean hasLoggedOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enforceLoggedIn();
        viewBinding = ActivityReceiveSharedDataBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());
        viewBinding.activityReceiveSharedDataTitle.setText(R.string.Messages_Title_SendAttachment);

        // Forwards to whichever MainActivityFragment fills the content container, and does nothing
        // if there is none.
        viewBinding.activityReceiveSharedDataFab.setOnClickListener(v -> {
            final MainActivityFragment fragment = getMainFragment();
            if (fragment != null) {
                fragment.onFabClicked(v.getContext());
            }
        });

        // A saved state already holds the fragment (with its arguments), restored by super.onCreate.
        if (savedInstanceState != null) {
            return;
        }
        // A new fragment is built only on first creation, with its permissions banner,
        // conversation swipe and find-contacts step turned off. commitNow attaches it before
        // onCreate returns.
        final ConversationsFragment mainFragment = new ConversationsFragment();
        mainFragment.setScreenName("ReceiveSharedFile");
        mainFragment.setAllowPermissionsBanner(false);
        mainFragment.setAllowConversationSwipe(false);
        mainFragment.setSkipFindContacts(true);
        getSupportFragmentManager()
                .beginTransaction()
                .add(viewBinding.activityReceiveSharedDataContent.getId(), mainFragment)
                .commitNow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new share replaces the old one, as getShareText and getIntentAttachmentUris read getIntent.
        setIntent(intent);
        enforceLoggedIn();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Cleared so that the callbacks below, which check for null, skip view work after destroy.
        viewBinding = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case RESULT_LOGIN: {
                // A successful login keeps this screen open with the share it holds. Any other
                // result closes it.
                if (resultCode == Activity.RESULT_OK) {
                    return;
                }
                finish();
                break;
            }
        }
        // Only a successful login returns without calling super. A failed login finishes the
        // screen and still reaches super, as do other request codes.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected boolean showEnableBiometricsPromptIfNeeded() {
        // This screen never shows the biometrics prompt.
        return false;
    }

    @Override
    public void extendFab() {
        if(viewBinding != null) {
            viewBinding.activityReceiveSharedDataFab.extend();
        }
    }

    @Override
    public void shrinkFab() {
        if(viewBinding != null) {
            viewBinding.activityReceiveSharedDataFab.shrink();
        }
    }

    @Override
    @Nullable
    public View getFabBoundsView() {
        if (viewBinding != null) {
            return viewBinding.activityReceiveSharedDataFabContainer;
        } else {
            return null;
        }
    }

    /**
     * Tab show/hide, search and the drawer calls below do nothing on this screen.
     */
    @Override
    public void showTabs() {}
    @Override
    public void hideTabs() {}

    @Override
    public void openSearch(final @Nullable String categoryToSearch, final @Nullable String initialQuery) {}
    @Override
    public void closeSearch() {}

    @Override
    public void redrawControls() {
        // Posted to the UI thread and skipped once the binding is cleared. When tabs are present,
        // the list is read at indexes 0 and 1 for the left and right tabs, and the tab whose index
        // equals getSelectedTabIndex is marked selected.
        Threading.runOnUiThread(() -> {
            if (viewBinding == null) {
                return;
            }

            final Fragment content = getSupportFragmentManager().findFragmentById(R.id.activity_receiveSharedData_content);
            if (content instanceof MainActivityFragment) {
                final MainActivityFragment mainFragment = (MainActivityFragment)content;
                final MainActivity.MainControlsData controlsData = mainFragment.getControlsData(this);
                if (controlsData != null) {
                    viewBinding.activityReceiveSharedDataFab.setIconResource(controlsData.getFabIcon());
                    viewBinding.activityReceiveSharedDataFab.setText(controlsData.getFabText());
                    ViewUtils.setVisibleOrGone(viewBinding.activityReceiveSharedDataFabContainer, controlsData.getShowFab());
                    final List<MainActivity.MainControlsData.Tab> tabs = controlsData.getTabs();
                    if (tabs != null) {
                        MainActivity.loadTab(
                                this,
                                tabs.get(0),
                                viewBinding.activityReceiveSharedDataTabs.activityMainTabLeft,
                                controlsData.getSelectedTabIndex() == 0,
                                true
                        );
                        MainActivity.loadTab(
                                this,
                                tabs.get(1),
                                viewBinding.activityReceiveSharedDataTabs.activityMainTabRight,
                                controlsData.getSelectedTabIndex() == 1,
                                false
                        );
                    }
                } else {
                    PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Got null ToolbarData from a fragment"));
                }
            }
        });
    }

    @Override
    public void closeLeftDrawer() {
        // There's no left drawer here
    }

    @Override
    public void showLeftDrawer(Fragment contents) {
    }

    @Override
    public void goToDefaultLocation() {
        // Leaves the share flow for the main screen and closes this one.
        MainActivity.newIntent(this).startActivity(this);
        finish();
    }

    @Override
    public void openMessagesSearch(final @Nullable String conversationId) {
    }

    @Override
    public ConversationDelegate getConversationDelegate() {
        return conversationDelegate;
    }

    @Override
    public void onLogout(boolean hasMismatchedPasswords, boolean clearTokenAndUser) {
        // An unauthorized device runs the base logout and goes straight to the initial sync
        // screen. Otherwise, on the first call only, it marks that a login is needed, records a
        // password change when the passwords mismatched, and opens the login screen.
        logger.info("in ReceiveSharedDataActivity.onLogout, hadPasswordMismatch: [" + hasMismatchedPasswords + "], " +
                "isDeviceUnauthorized: [" + clearTokenAndUser + "]");
        if (clearTokenAndUser) {
            super.onLogout(hasMismatchedPasswords, clearTokenAndUser);
            goToInitialSyncScreenImmediately("Device unauthorized", false);
        } else if (!hasLoggedOut) {
            DatabaseHelper.get().getLoginInfo().setNeedsToLogin(
                    true,
                    getApplicationContext(),
                    false,
                    true
            );

            if (hasMismatchedPasswords) {
                DatabaseHelper.get().getLoginInfo().setPasswordChanged(true, getApplicationContext());
            }

            final Intent launchAfterLogin = new Intent(this, ReceiveSharedDataActivity.class)
                    .putExtras(getIntent());
            // Started for a result with RESULT_LOGIN so that onActivityResult decides whether this
            // screen stays open.
            LoginPasswordScreen.newIntent(this)
                    .withPasswordMismatch(false)
                    .withDontReturnToCensus(true)
                    .forActivityResult()
                    .start(this, RESULT_LOGIN);
            hasLoggedOut = true;
        }
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
        final MainActivityFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.handleDownloadedChangesToDatatype(datatypes, wasSuccessful);
        }
    }

    /**
     * Returns null when the container is empty or holds a fragment that is not a
     * MainActivityFragment.
     */
    private MainActivityFragment getMainFragment() {
        final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.activity_receiveSharedData_content);
        return frag instanceof MainActivityFragment ? (MainActivityFragment)frag : null;
    }

    @Nullable
    private ArrayList<Uri> getIntentAttachmentUris() {
        // A multi-item share supplies a list under EXTRA_STREAM, while a single-item share
        // supplies one Uri, which is wrapped in a one-element list. Callers therefore get either a
        // list or null: one photo gives a list of 1, and a text-only share gives null.
        final ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris == null) {
            final Uri singleUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (singleUri == null) {
                return null;
            } else {
                final ArrayList<Uri> singleUriList = new ArrayList<>(1);
                singleUriList.add(singleUri);
                return singleUriList;
            }
        } else {
            return uris;
        }
    }

    private String getShareText() {
        // Null when the share carries no text.
        return getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Static and shared by all instances; used by onLogout.
     */
    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ReceiveSharedDataActivity");
}
