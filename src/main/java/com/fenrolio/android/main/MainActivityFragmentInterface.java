/*
 * Contract the main activity implements so hosted fragments can drive its shared UI: controls
 * redraw, tabs, search bars, FAB and left drawer. MainActivityFragment checks for it with
 * instanceof and forwards its helpers through it. ConversationDelegate is a separate set of
 * callbacks for conversation taps, new-conversation results and compose-intent setup.
 */
package com.fenrolio.android.main;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenrolio.android.ComposeSingleMessageScreenIntentHelper;
import com.fenrolio.android.MessagingParticipantSearchableListScreen;
import com.fenrolio.android.data.Conversation;

/**
 * Interface for PMDFragments that run inside the MainActivity to interact with functionality that
 * is available only in the MainActivity
 */
public interface MainActivityFragmentInterface {

    ConversationDelegate getConversationDelegate();

    void redrawControls();

    void hideTabs();

    void showTabs();

    void openSearch(String searchLabel, String query);

    void openMessagesSearch(String message);

    void closeSearch();

    void goToDefaultLocation();

    /**
     * MainActivityFragment's spacer decoration reads this view to size the space at the bottom of
     * a list.
     */
    View getFabBoundsView();

    void extendFab();

    void shrinkFab();

    void showLeftDrawer(Fragment newFragment);

    void closeLeftDrawer();

    interface ConversationDelegate {

        boolean onConversationTapped(String conversationId, Conversation conversation);

        void onNewConversationResult(MessagingParticipantSearchableListScreen.ResultIntentHelper resultHelper);

        void onConfigureComposeIntent(ComposeSingleMessageScreenIntentHelper composeHelper);
    }
}
