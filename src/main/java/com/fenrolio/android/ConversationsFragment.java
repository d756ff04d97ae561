/*
 * Shows the user's message conversations as a list, with a colleagues/patients tab choice, a
 * message search, and swipe actions to delete or archive. populateList loads the conversations for
 * the current tab on a database thread, builds a new ConversationAdapter and swaps it in on the
 * main thread, restoring the last scroll position. Typing in the search bar is debounced, then
 * searchMessages runs on a background executor and walks the messages table chunk by chunk. Each
 * batch of results is posted to the main thread and appended ahead of a trailing loading item in
 * conversationSearchResults. The activity-scoped ViewModel must be obtained before populateList
 * runs, and viewHolder is null outside onCreateView..onDestroyView, which is why the async
 * callbacks check it.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.ComponentUtils;
import com.fenrolio.android.common.MessageSearchMatchType;
import com.fenrolio.android.common.MessageSearchResult;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.Attachment;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.ConversationParticipant;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PMDConversationDeletedChange;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.MessagesTableHelper;
import com.fenrolio.android.databinding.FragmentConversationsBinding;
import com.fenrolio.android.datacaches.ConversationCache;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.MainActivityFragmentInterface;
import com.fenrolio.android.messaging.MessageSearchStartedIntentHelper;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.singletons.UIPrefs;
import com.fenrolio.android.sync.ContactMeta;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.ScrollingCloudsView;
import com.fenrolio.android.ui.ViewBindingHolder;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.PMDAsyncTask;
import com.fenrolio.android.util.PrimitiveUtilsExtensions;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ConversationsFragment extends ConversationsFragmentBase {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "ConversationsFragment");

    /**
     * Writes the preference straight to UIPrefs. ViewModel.getShowPatientsTab also requires
     * canMessageWithPatients, so storing true here does not by itself show the patients list.
     */
    public void setShowPatientsTab(boolean showPatientsTab) {
        Singletons.getUiPrefs().setMessagesShowPatientsTab(showPatientsTab);
    }

    /**
     * Request code passed when onFabClicked starts the participant picker; onActivityResult acts
     * only on results carrying this code.
     */
    private static final int RESULT_CHOOSE_CONTACT = 10;

    /**
     * Replaced by a fresh adapter each time populateList finishes, and null until the first load
     * completes; loadMoreConversations and redrawEmptyMessageLabel read it.
     */
    private ConversationAdapter conversationListAdapter;
    /**
     * Kept so the previous touch listener can be removed before a new one is added; without that,
     * every reload would stack another listener on the list.
     */
    private ConversationOnItemTouchListener conversationTouchListener;

    /**
     * Registered at the end of initViewModelListenersRefreshCacheAndPopulateList and unregistered
     * in onDestroyView, so it is active only while a view exists.
     */
    private final BroadcastReceiver messagesChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The registered filter is not the only check: intents that MessagesTableHelper does
            // not recognise as a reload are ignored.
            if (!MessagesTableHelper.isMessagesReloadedBroadcast(intent))
                return;

            // false: the list is reloaded without re-reading whether the user may message
            // patients.
            populateList(false);
        }
    };
    /**
     * Updated by the main list's scroll listener and passed to scrollToPositionWithOffset after
     * every reload, because populateList installs a new adapter and layout manager that would
     * otherwise start at the top.
     */
    private int lastScrollPosition;
    /**
     * Stored as the negated top of the first visible row, so a row scrolled partly off the top
     * gives a positive value.
     */
    private int lastScrollPositionOffset;

    /**
     * Both balloon fields are set once, when the view model's balloon observable is first created,
     * and are read by getControlsData.
     */
    private StringProxy balloonText;
    private PMDUiUtils.ImageTextReplacement ballonTextReplacement;

    /**
     * While true, populateList refreshes the main list quietly: no loading spinner, no empty-label
     * redraw and no closeSearch, so the search page stays in front.
     */
    private boolean isSearching;
    /**
     * Backing list of searchConversationAdapter. It is changed only inside main-thread posts, and
     * while a search runs its last entry is the loading item.
     */
    private List<Conversation> conversationSearchResults;
    private ConversationAdapter searchConversationAdapter;
    /**
     * Milliseconds; used both as the typing debounce and as the delay before onResume reopens a
     * remembered search.
     */
    private static final long NEW_SEARCH_DEBOUNCE_DELAY = 300;

    /**
     * Created in onCreate, before any view exists, so every trace started later in the view
     * lifecycle has a handle to use.
     */
    private PerformanceMonitoring.Handle performanceMonitoring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle(getScreenName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is kept until onDestroyView sets it to null; async callbacks test it to know
        // whether the view still exists.
        viewHolder = new ViewHolder(inflater, container);
        return viewHolder.getRootView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViewModelListenersRefreshCacheAndPopulateList(view);
    }

    /**
     * The view model must be set up first, because the refresh listener, populateList and
     * getConversations all read viewModel.
     */
    private void initViewModelListenersRefreshCacheAndPopulateList(View view) {
        final TimeTrace trace = performanceMonitoring.startTrace("OnViewCreated");

        final Context context = view.getContext();

        initViewModelAndRefreshCache(context);

        // The base class decides whether the permissions banner is allowed; the banner is set up
        // here and refreshed again in onResume.
        if (getAllowPermissionsBanner()) {
            viewHolder.getBinding().fragmentConversationsPermissionsBanner.setup(null);
        }

        // One listener serves both swipe-to-refresh layouts. The refreshing flag lives in the
        // activity-scoped view model, so it outlives this view and is reset in
        // handleDownloadedChangesToDatatype when a sync reports back.
        SwipeToRefreshSyncLayoutListener swipeToRefreshListener = new SwipeToRefreshSyncLayoutListener() {
            @Override
            public boolean isScreenCurrentlyRefreshing() {
                return viewModel.refreshing;
            }

            @Override
            public void setScreenCurrentlyRefreshing(boolean isRefreshing) {
                viewModel.refreshing = isRefreshing;
            }
        };

        viewHolder.getBinding().fragmentConversationsListRefresh.setListener(swipeToRefreshListener);
        viewHolder.getBinding().fragmentConversationsEmptyRefresh.setListener(swipeToRefreshListener);

        viewHolder.getBinding().fragmentConversationSearchResultsList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps this exact list, so the clear, add and remove calls made on it later,
        // followed by notify calls, are what update the search page.
        conversationSearchResults = new ArrayList<>();
        searchConversationAdapter = new ConversationAdapter(conversationSearchResults);
        // Search results are shown as a flat list, without the headers the main list may use.
        searchConversationAdapter.setShowWithPatientHeaders(false);
        viewHolder.getBinding().fragmentConversationSearchResultsList.setAdapter(searchConversationAdapter);
        viewHolder.getBinding().fragmentConversationSearchResultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // dismiss the keyboard when the user scrolls
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    PMDUiUtils.dismissKeyboard(context, recyclerView);
                }
            }
        });

        // The same listener serves the main list and the search results list, so tapping a search
        // result follows the same path as tapping a listed conversation.
        final ConversationListEventListener conversationListEventListener = new ConversationListEventListener() {

            @Override
            public void conversationTapped(String conversationId, Conversation conversation, int position) {
                // The delegate gets the first chance; when it returns true the default navigation
                // below is skipped.
                final MainActivityFragmentInterface.ConversationDelegate conversationDelegate = getConversationDelegate();
                if (conversationDelegate == null || !conversationDelegate.onConversationTapped(conversationId, conversation)) {
                    // A negative id together with a draft as the newest message marks a
                    // conversation that exists only as a draft, so the draft opens in compose
                    // instead of a message screen.
                    if (conversation.getId() < 0 && conversation.getMessages(true).get(0).isDraft()) {
                        // if there isn't a 'real' conversation with the top message being a draft,
                        // it's either a single draft or a group convo draft.
                        // either way, we navigate the user to compose w/ the 'message draft' that we have cached as the top message in the Conversation.

                        PMDMessage draftMessage = conversation.getMessages(true).get(0);
                        runActivityAction((PMDActivity activity) -> activity.openComposeSingleMessageScreen(draftMessage));
                    } else {

                        runActivityAction((PMDActivity activity) -> {
                            // Stays null unless the search result has a message-body match; name
                            // or other matches open the message screen at its default position.
                            Long messageIdToScrollTo = null;
                            if (conversation.searchResult != null) {
                                final Object firstBodyMatch = conversation.searchResult.getFirstMatchItem(MessageSearchMatchType.MESSAGE_BODY);
                                if (firstBodyMatch != null) {
                                    // A body-matched result is built from the single matching
                                    // message, so its latest message id is the message to scroll
                                    // to.
                                    messageIdToScrollTo = conversation.getLatestMessageId();
                                }
                            }

                            // Cleared before navigating so that returning to this tab does not
                            // reopen the search from onResume.
                            clearRememberedSearch(context);

                            activity.openMessageScreen(conversationId, false, conversation.getLatestMessageLocalId(), messageIdToScrollTo);
                        });

                    }
                }
            }

            @Override
            public void conversationDeleteArchiveTapped(String conversationId, Conversation conversation, int position, View view) {
                // The delete or archive UI is handled by ConversationListView; the lambda is the
                // step that records the deletion locally and starts a sync.
                ConversationListView.performDeleteOrArchive(
                        conversationListAdapter,
                        conversation,
                        position,
                        view,
                        getActivity(),
                        () -> saveMessageDeleteInDatabaseAndSync(conversationId, context));
            }

            @Override
            public void loadMore() {
                loadMoreConversations();
            }
        };
        viewHolder.getBinding().fragmentConversationsList.setEventListener(conversationListEventListener);
        viewHolder.getBinding().fragmentConversationSearchResultsList.setEventListener(conversationListEventListener);

        // Expands or collapses the FAB as the list scrolls; onShow uses the same list state when
        // the tab reappears.
        viewHolder.getBinding().fragmentConversationsList.addOnScrollListener(createFabStateScrollListener());

        viewHolder.getBinding().fragmentConversationsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // The offset is updated only when a view exists for that position, so an empty
                    // list keeps the last offset.
                    lastScrollPosition = layoutManager.findFirstVisibleItemPosition();
                    View rowView = layoutManager.findViewByPosition(lastScrollPosition);
                    if (rowView != null) {
                        lastScrollPositionOffset = -rowView.getTop();
                    }
                }
            }


        });

        // Adds space at the end of the list so the last row can scroll clear of the FAB.
        addFabSpacer(viewHolder.getBinding().fragmentConversationsList, false);

        // true on the first fill, so whether the user may message patients is read before the tabs
        // are drawn.
        populateList(true);

        // Registered after the first populate request; later reload broadcasts call
        // populateList(false).
        PMDUtils.registerReceiver(
                context,
                messagesChangedReceiver,
                MessagesTableHelper.getMessagesReloadedIntentFilter());

        trace.finish();
    }

    /**
     * Main-looper handler that holds the pending debounced search; onMessagesSearchBarTextChanged
     * removes and reposts on it.
     */
    private Handler mainThreadHandlerForDebounce = new Handler(Looper.getMainLooper());

    /**
     * Kept so the next keystroke can remove the pending search before scheduling a new one.
     */
    private Runnable newSearchDebounceRunnable;
    /**
     * The text of the most recent search. Posts from background searches compare against it, so
     * results from a superseded search are dropped.
     */
    private String currentSearchText;
    /**
     * Searches run here, off the main thread; each new search or a search-bar clear cancels the
     * previous task with interruption.
     */
    private ExecutorService executorForSearching = Executors.newFixedThreadPool(5);
    private Future<Void> currentSearchTask;

    /**
     * Does nothing when the view is gone or the text is blank, so clearing the text by hand leaves
     * the previous results on screen.
     */
    private void onNewSearch(final String searchText, Context context) {
        if (viewHolder == null){
            return; // edge case
        }
        if (!StringUtils.isNotBlank(searchText)) {
            return;
        }

        // Set before the task is submitted, so from this point any results still being posted for
        // the old text are ignored.
        this.currentSearchText = searchText;

        // Saved in shared preferences so onResume can reopen this search after the user returns.
        rememberSearch(context, searchText);

        Callable<Void> searchCallable = () -> {
            final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

            // remove results (immediately)
            mainThreadHandler.post(() -> {
                // Posts run in FIFO order on the main looper, so this clear comes before the
                // loading item is added and before any chunk results of this search are appended.
                conversationSearchResults.clear();
                searchConversationAdapter.notifyDataSetChanged();
            });
            mainThreadHandler.post(() -> {

                // show "loading" style adapter item
                viewHolder.getBinding().fragmentConversationsNoSearchResults.setVisibility(View.GONE);
                viewHolder.getBinding().fragmentConversationsStartSearchingMessage.setVisibility(View.GONE);
                // The loading item is the trailing entry that searchMessages removes and re-adds
                // around each batch and removes at the end.
                conversationSearchResults.add(new Conversation(2));
                // The list cannot be empty after the add, so this evaluates to the new item's
                // index, 0 right after the clear.
                searchConversationAdapter.notifyItemInserted(conversationSearchResults.isEmpty()?0:conversationSearchResults.size()-1);
            });

            // run the search on a background thread
            searchMessages(searchText, context, mainThreadHandler);

            return null;
        };

        // cancel(true) interrupts the running search thread; searchMessages sees the interrupt
        // after its current chunk and returns.
        if (currentSearchTask != null) {
            currentSearchTask.cancel(true);
        }
        currentSearchTask = executorForSearching.submit(searchCallable);
    }

    /**
     * Quotes the text and prefixes a word boundary, matched case-insensitively. For example, "ann"
     * matches "Ann Lee" and "with ann" but not "Joanne", and a text such as "c++" is matched
     * literally rather than read as regex syntax.
     */
    private static Pattern caseInsensitiveMatchBeginningPattern(String item) {
        return Pattern.compile(
                String.format("\\b%s", Pattern.quote(item)),
                Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns one pattern per word in the same order, so patterns[i] belongs to items[i] when both
     * arrays are passed to PMDMessage.searchMessage.
     */
    private static Pattern[] caseInsensitiveMatchBeginningPatterns(String[] items) {
        Pattern[] result = new Pattern[items.length];
        for (int i=0;i<items.length;i++) {
            result[i] = caseInsensitiveMatchBeginningPattern(items[i]);
        }
        return result;
    }

    /**
     * Only recorded as a trace attribute here; the chunk query getMessagesLessThanId is not passed
     * this value.
     */
    private static final int SEARCH_MESSAGES_CHUNKS_SIZE = 1000;

    /**
     * Runs on an executor thread. It pulls messages one chunk at a time, each chunk bounded by the
     * last message id of the chunk before, and posts each chunk's matches to the main thread.
     */
    private void searchMessages(final String searchText, Context context, final Handler mainThreadHandler) {
        final TimeTrace trace = performanceMonitoring.startTrace("SearchMessages");
        trace.putAttribute("searchText", searchText);
        trace.putAttribute("chunkSize", Integer.toString(SEARCH_MESSAGES_CHUNKS_SIZE));

        // Both maps live for the whole search rather than one chunk: listedConversationIds keeps
        // the one-row-per-conversation rule across chunks, and participantNamesCache keeps names
        // resolved earlier.
        Map<String, String> listedConversationIds = new HashMap<>();
        Map<String, String> participantNamesCache = new HashMap<>();

        // load the groups and routers
        Map<Long, Group> groupAndRouterMap = DatabaseHelper.get().getGroups().getGroupsAndRouters(context);

        // search all the messages - in chunks- to avoid loading everything into memory
        long maxMessageId = Integer.MAX_VALUE;

        // edge case - messages with ids above Integer.MAX_VALUE are not searched

        Pair<List<PMDMessage>, List<ConversationParticipant>> nextChunk = DatabaseHelper.get().getMessages().getMessagesLessThanId(maxMessageId, getContext(), false);

        // Counts only chunks whose search finished without throwing; the message count below
        // includes failed chunks too.
        int numberOfChunks = 0;
        int numberOfMessagesWeAttemptedToSearch = 0;

        List<PMDMessage> messagesToSearch = nextChunk.first;
        // Contact details are loaded for the participants of the current chunk only, and reloaded
        // with every new chunk.
        Map<String, ContactMeta> contactMetasForAllParticipants = DatabaseHelper.get().getProfiles().getContactMetasForParticipants(nextChunk.second, context);
        // Commons-lang split treats runs of spaces as a single separator and drops empty tokens,
        // so "ann   lee" gives ["ann", "lee"].
        String[] searchWords = StringUtils.split(searchText, ' ');
        // search the 1st batch
        while (!messagesToSearch.isEmpty()) {
            numberOfMessagesWeAttemptedToSearch += messagesToSearch.size();

            // search!
            List<Conversation> searchResults = null;
            // The whole text and each word get their own word-start pattern;
            // PMDMessage.searchMessage receives both forms.
            try {
                // create case insensitive Pattern matchers that match at the beginning of words
                Pattern caseInsensitivePatternForWholeText = caseInsensitiveMatchBeginningPattern(searchText);
                Pattern[] caseInsensitivePatternsForIndividualWords = caseInsensitiveMatchBeginningPatterns(searchWords);

                searchResults = getSearchResults(
                        messagesToSearch,
                        searchText,
                        caseInsensitivePatternForWholeText,
                        searchWords,
                        caseInsensitivePatternsForIndividualWords,
                        listedConversationIds,
                        participantNamesCache,
                        contactMetasForAllParticipants,
                        groupAndRouterMap,
                        context);

                numberOfChunks++;
            } catch (Throwable t) {
                PMDUtils.logError(t);
            }

            // update the UI with the latest search results - on the main thread
            if (searchResults != null && !searchResults.isEmpty()) {
                // Copied into a local that is effectively final so the lambda can capture it.
                List<Conversation> searchResultSnapshot = searchResults;
                mainThreadHandler.post(() -> {
                    // Runs later on the main thread; if the user has typed something else in the
                    // meantime, this batch is dropped.
                    if (StringUtils.equals(searchText, currentSearchText)) {
                        // search text matches what the current search text:
                        //   pop the "loading" item and add the batch of results for this chunk

                        // remove the trailing "loading" item at the bottom
                        int oldSearchResultIndexOfMarker = conversationSearchResults.size() - 1;
                        // An empty list means the search page was cleared in the meantime, for
                        // example by onMessagesSearchBarClear, so nothing is appended.
                        if (oldSearchResultIndexOfMarker >= 0) {
                            conversationSearchResults.remove(oldSearchResultIndexOfMarker);
                            searchConversationAdapter.notifyItemRemoved(oldSearchResultIndexOfMarker);

                            // Example: with only the loading item present, it is removed at index
                            // 0, so this is 0; three results plus a new loading item are appended
                            // and the range (0, 4) is reported as inserted.
                            int oldSearchEndedIndex = conversationSearchResults.size();

                            // append to the list
                            conversationSearchResults.addAll(searchResultSnapshot);

                            // add the trailing "loading" item again
                            conversationSearchResults.add(new Conversation(2));

                            // +1 for the trailing item
                            searchConversationAdapter.notifyItemRangeInserted(oldSearchEndedIndex, searchResultSnapshot.size() + 1);
                        }
                    }
                });
            }

            // if thread is interrupted, stop working
            if (Thread.currentThread().isInterrupted()) {
                // Returning here skips the final post, so the loading item stays until a newer
                // search or a search-bar clear empties the list.
                trace.putAttribute("interrupted", "true");
                trace.finish();
                return;
            }

            // load the next chunk (or the terminator - if no new messages were returned)
            long oldMaxMessageId = maxMessageId;
            // The id of the last message in this chunk becomes the bound for the next
            // getMessagesLessThanId call.
            maxMessageId = messagesToSearch.get(messagesToSearch.size() - 1).getId();

            // break case: no progress since the last chunk
            if (maxMessageId == oldMaxMessageId) {
                // Stops when the bound did not move; otherwise the loop ends once a chunk comes
                // back empty.
                break;
            }

            nextChunk = DatabaseHelper.get().getMessages().getMessagesLessThanId(maxMessageId, getContext(), false);
            messagesToSearch = nextChunk.first;
            contactMetasForAllParticipants = DatabaseHelper.get().getProfiles().getContactMetasForParticipants(nextChunk.second, context);
        }

        // search is over - update UI
        mainThreadHandler.post(() -> {
            // Only for the current text: removes the trailing loading item and, if nothing
            // matched, shows the no-results label.
            if (StringUtils.equals(searchText, currentSearchText)) {
                int indexOfLastItem = conversationSearchResults.size() - 1;
                conversationSearchResults.remove(indexOfLastItem); // this had better be the "loading" item

                searchConversationAdapter.notifyItemRemoved(indexOfLastItem);

                if (conversationSearchResults.size() == 0) {
                    viewHolder.getBinding().fragmentConversationsNoSearchResults.setVisibility(View.VISIBLE);
                }
            }
        });

        trace.putAttribute("numChunks", Integer.toString(numberOfChunks));
        trace.putAttribute("numMessagesToSearch", Integer.toString(numberOfMessagesWeAttemptedToSearch));
        trace.finish();
    }

    /**
     * Matches one chunk and returns the rows to append. The only side effects are on the shared
     * maps, mainly adding conversation ids to listedConversationIds.
     */
    private static List<Conversation> getSearchResults(
            List<PMDMessage> messagesChunk,
            String searchText,
            Pattern caseInsensitivePatternForWholeText,
            String[] searchWords,
            Pattern[] caseInsensitivePatternsForIndividualWords,
            Map<String, String> listedConversationIds,
            Map<String, String> participantNamesCache,
            Map<String, ContactMeta> contactMetasForAllParticipants,
            Map<Long, Group> groupAndRouterMap,
            Context context) {
        List<Conversation> searchResults = new ArrayList<>();

        for (PMDMessage message : messagesChunk) {
            MessageSearchResult messageSearchResult = PMDMessage.searchMessage(
                    message,
                    searchText,
                    caseInsensitivePatternForWholeText,
                    searchWords,
                    caseInsensitivePatternsForIndividualWords,
                    participantNamesCache,
                    contactMetasForAllParticipants,
                    groupAndRouterMap,
                    context);

            if (messageSearchResult.hasMatches()) {
                // Each match becomes its own Conversation built from the single message and its
                // search result; the tap handler later reads searchResult and the latest message
                // id from it.
                final Conversation conversation = ConversationCache.toConversation(message, messageSearchResult, context);
                conversation.buildConversationParticipants(context);

                // if the message body matches, 1 convo added for every match, interleaved
                if (messageSearchResult.containsMessageBodyMatchItem()) {
                    // Example: three messages from one conversation matching in their bodies give
                    // three rows, while three messages matching only on something else give one
                    // row, the first one found.
                    searchResults.add(conversation);
                }

                // otherwise, limit conversations to one listing per conversation regardless of the # of matches
                else {
                    final String conversationId = message.getGroupConvoOrRegularConvoIdString();

                    // The map is used as a set; a conversation already listed in an earlier chunk
                    // is skipped as well.
                    if (listedConversationIds.get(conversationId) == null) {
                        searchResults.add(conversation);
                        listedConversationIds.put(conversationId, conversationId);
                    }
                }
            }
        }
        return searchResults;
    }

    /**
     * Shared-preferences file and key that hold the remembered search text between visits.
     */
    private static final String MESSAGE_PREFS = "MessagePrefs";
    private static final String MESSAGE_SEARCH_TEXT_SHAREDPREF_KEY = "messageSearchText";

    @Override
    public void onStart() {
        super.onStart();

        // The clouds animate only on the empty page; onStop stops them and showPatientEmptyContent
        // starts them again.
        if (isShowingEmptyState()) {
            viewHolder.getScrollingCloudsView().startAnimating();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getAllowPermissionsBanner()) {
            viewHolder.getBinding().fragmentConversationsPermissionsBanner.refresh();
        }

        // Null when no search is stored; a blank stored value also does not reopen the search.
        final String messageSearchText = rememberedSearch(getContext());
        if (StringUtils.isNotBlank(messageSearchText)) {

            // reopen the remembered search after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> openSearch(messageSearchText), NEW_SEARCH_DEBOUNCE_DELAY);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        // With a laid-out list, the FAB state follows the list's scroll position; without one the
        // FAB is simply extended.
        if (viewHolder != null && viewHolder.getBinding().fragmentConversationsList.getLayoutManager() != null) {
            updateFabExpansionState(viewHolder.getBinding().fragmentConversationsList);
        } else {
            extendFab();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        viewHolder.getScrollingCloudsView().stopAnimating();
    }

    /**
     * The ViewModel is scoped to the activity, so it and its balloon observable outlive this view,
     * while the subscription below is tied to the current view's subscription set and redone for
     * each view.
     */
    private void initViewModelAndRefreshCache(Context context) {
        // don't create view model, or box listeners if they already exist
        if (viewModel == null && getActivity() != null) {
            // Skipped when there is no activity, which leaves viewModel as it was.
            viewModel = new ViewModelProvider(requireActivity()).get(ViewModel.class);
        }

        if (viewModel != null) {
            // Set up balloon info
            if (viewModel.allowContactPracticeBalloonObservable == null && context != null) {
                // Created only once per view model; the async canContactPractice result feeds it,
                // and each later view reuses the value already held.
                viewModel.allowContactPracticeBalloonObservable = new InitializedObservable<Boolean>();
                PMDUtils.canContactPractice(context, allow -> viewModel.allowContactPracticeBalloonObservable.onNext(allow));

                // The balloon text depends on the product line; the "+" in it is then drawn as the
                // FAB's plus icon.
                int stringResId = PMDUtils.isFreeSecureMessagingProductLine(context) ?
                        R.string.Messaging_PatientChatWithProvider : R.string.Messaging_PatientChatWithPractice;

                balloonText = StringProxy.forStringResource(stringResId, context);
                ballonTextReplacement = new PMDUiUtils.ImageTextReplacement("+", R.drawable.ic_example_fab_plus);
            }
        }

        // redraw the controls whenever the balloon state changes
        viewModel.allowContactPracticeBalloonObservable
                .branchInto(getViewCreatedSubscriptions())
                .subscribe((allow) -> redrawMainControls());

        // warmed is static, so the messages cache warm-up is queued at most once per process,
        // however many times the view is created.
        if(!warmed) {
            Threading.runDatabaseWork(() -> DatabaseHelper.get().getMessages().refreshCacheIfNotInitialized(context.getApplicationContext()));
            warmed = true;
        }
    }

    /**
     * Activity-scoped state shared across views of this fragment: the refresh flag, whether
     * patients can be messaged (set by populateList when it re-reads preferences), and the unread
     * counts shown on the tabs.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        private InitializedObservable<Boolean> allowContactPracticeBalloonObservable;

        private boolean refreshing = false;
        boolean canMessageWithPatients = false;
        int colleagueUnreadCount;
        int patientUnreadCount;

        private UIPrefs uiPrefs = Singletons.getUiPrefs();

        public boolean getShowPatientsTab() {
            // The patients list is used only when messaging patients is allowed and the stored
            // preference asks for it; otherwise colleagues are shown.
            return canMessageWithPatients && uiPrefs.getMessagesShowPatientsTab();
        }

        public void setShowPatientsTab(boolean showPatientsTab) {
            uiPrefs.setMessagesShowPatientsTab(showPatientsTab);
        }
    }

    private static boolean warmed = false;
    /**
     * Static, so one bitmap cache is shared by the whole process and outlives any single fragment
     * instance.
     */
    public static LruCache<String, Bitmap> attachmentCache;
    static {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a 256 MB heap limit gives maxMemory 262144 KB and a cache of 32768 KB. Entries
        // are evicted least recently used first, and a bitmap under 1 KB counts as 0 because of
        // integer division.
        attachmentCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void showSearchResultsContent() {
        if (viewHolder != null) {
            viewHolder.showSearchResultsList();
        }
    }

    /**
     * Redraws the main controls even without a view, so the FAB balloon, which depends on the
     * empty state, is kept current.
     */
    private void showListContent() {
        if (viewHolder != null) {
            viewHolder.showList();
        }
        redrawMainControls();
    }

    private void showPatientEmptyContent() {
        if (viewHolder != null) {
            viewHolder.showEmpty();
            viewHolder.getScrollingCloudsView().startAnimating();
        }
        redrawMainControls();
    }

    private boolean isShowingEmptyState() {
        return viewHolder != null && viewHolder.isShowingEmpty();
    }

    /**
     * Needs conversationListAdapter, so it is called only after populateList has installed an
     * adapter.
     */
    private void redrawEmptyMessageLabel(Context context) {
        TextView labelEmptyMessage = viewHolder.getBinding().fragmentConversationsEmptyMessage;

        if (conversationListAdapter.getList().isEmpty()) {
            // Patients get the empty page with the clouds; everyone else stays on the list page
            // with a tab-specific label over the empty list.
            if (RoleUtils.isPatient(context)) {
                showPatientEmptyContent();
                labelEmptyMessage.setVisibility(View.GONE);
            } else if (viewModel.getShowPatientsTab()) {
                labelEmptyMessage.setText(R.string.no_patient_conversations);
                labelEmptyMessage.setVisibility(View.VISIBLE);
            } else {
                labelEmptyMessage.setText(R.string.no_colleague_conversations);
                labelEmptyMessage.setVisibility(View.VISIBLE);
            }
        } else {
            showListContent();
            labelEmptyMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Loads on the database thread, then on the main thread replaces the adapter, restores the
     * scroll position and redraws. readPreferences also re-reads whether patients can be messaged,
     * which decides the tabs.
     */
    protected void populateList(boolean readPreferences) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // The application context is used in the background work so the work holds no reference to
        // the fragment's context.
        final Context appContext = context.getApplicationContext();

        if (!isSearching && viewHolder != null) {
            viewHolder.getBinding().loading.setVisibility(View.VISIBLE);
        }

        final TimeTrace populateListTrace = performanceMonitoring.startTrace("PopulateList");

        // do the work on a background thread
        new PMDAsyncTask<Void, ConversationAdapter>(Threading.WorkType.DATABASE) {

            @Override
            protected ConversationAdapter doInBackground(Void unused) {
                if (readPreferences) {
                    viewModel.canMessageWithPatients = PMDUtils.canMessageWithPatients(appContext);
                }

                // getConversations copies the cached list, so the sort below reorders only this
                // copy.
                final List<Conversation> conversations = getConversations(appContext);

                populateListTrace.putMetric("ConversationCount", conversations.size());

                // get the latest counts on a background thread, and patch them up in onPostExecute
                getUnreadCounts(appContext);

                // If sorting fails, a toast is shown and the error is logged, but the list is
                // still shown in the order it came in.
                try {
                    Collections.sort(conversations, Conversation.getComparator());
                } catch (Exception e) {
                    Threading.runOnUiThread(() -> {
                        Context finalContext = getContext();
                        if (finalContext != null) {
                            Toast.makeText(finalContext, "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show();
                        }
                    });
                    PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
                }

                return new ConversationAdapter(conversations);
            }

            @Override
            protected void onPostExecute(ConversationAdapter conversationAdapter) {
                super.onPostExecute(conversationAdapter);

                // the view may have been destroyed in the meantime
                if (viewHolder == null) {
                    return;
                }

                // get a final version of the context
                Context finalContext = viewHolder.getContext();

                // Each load installs a new adapter and layout manager; lastScrollPosition and its
                // offset keep the user's place across the swap.
                conversationListAdapter = conversationAdapter;
                viewHolder.getBinding().fragmentConversationsList.setAdapter(conversationListAdapter);

                LinearLayoutManager layoutManager = new LinearLayoutManager(finalContext);
                viewHolder.getBinding().fragmentConversationsList.setLayoutManager(layoutManager);
                layoutManager.scrollToPositionWithOffset(lastScrollPosition, lastScrollPositionOffset);

                viewHolder.getBinding().loading.setVisibility(View.GONE);

                // During a search the main list is refreshed behind the search page without
                // closing the search.
                if (!isSearching) {
                    redrawEmptyMessageLabel(finalContext);
                    redrawMainControls();
                    closeSearch();
                }

                // The listener's snapped-position callback uses the holder captured here, not the
                // field, which onDestroyView may have cleared.
                if (getAllowConversationSwipe()) {
                    final ViewHolder snapViewHolder = viewHolder;
                    if (conversationTouchListener != null) {
                        viewHolder.getBinding().fragmentConversationsList.removeOnItemTouchListener(conversationTouchListener);
                    }
                    conversationTouchListener = new ConversationOnItemTouchListener() {
                        @Override
                        public void onSnapped(Integer snappedPosition) {
                            snapViewHolder.getBinding().fragmentConversationsList.setSnappedPosition(snappedPosition);
                        }
                    };
                    viewHolder.getBinding().fragmentConversationsList.addOnItemTouchListener(conversationTouchListener);
                }

                populateListTrace.finish();
            }
        }.execute();
    }

    /**
     * Static so callers outside this fragment can use it. It runs, in order: delete the draft,
     * delete attachment files, refresh the cache, and, if the conversation still exists, queue
     * server changes, sync, mark it deleted locally and refresh again.
     */
    public static AsyncTask<Void, Void, Void> newConversationDeleteArchiveTask(
            final String conversationId,
            Context context,
            final String calledFrom) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    deleteDraft(conversationId, context, calledFrom);
                    deleteAttachments(conversationId, context);

                    DatabaseHelper.get().getMessages().refreshCache(context, conversationId);

                    // A conversation that vanished after its draft was deleted existed only as
                    // that draft, so nothing is sent to the server.
                    Conversation exists = DatabaseHelper.get().getMessages().getConversation(conversationId, context);
                    if (exists != null) {
                        // dont send delete message for draft only conversations
                        boolean isGroupConversation = conversationId.charAt(0) == 'g';
                        // For an id like "g17", 17 is parsed as the group id and one deletion
                        // change is queued for each single conversation in that group. A "c" id
                        // queues one change for its number, and other prefixes queue none.
                        if (isGroupConversation) {
                            Set<Long> singleConversationIds = DatabaseHelper.get().getMessages().getConversationIdsFromGroupConversationId(
                                    Long.parseLong(conversationId.substring(1)), context);
                            for (long singleConversationId : singleConversationIds) {
                                PMDConversationDeletedChange change = new PMDConversationDeletedChange(singleConversationId);
                                DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(change);
                            }
                        } else if (conversationId.charAt(0) == 'c') {
                            PMDConversationDeletedChange change = new PMDConversationDeletedChange(Long.parseLong(conversationId.substring(1)));
                            DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(change);
                        }

                        // Runs after the changes are queued so the sync can pick them up.
                        SyncActions.syncNow(context);

                        DatabaseHelper.get().getMessages().getBulkInserter(context).updateConversationMarkAsDeleted(
                                conversationId);

                        // The second refresh drops the conversation, now marked deleted, from the
                        // cached lists.
                        DatabaseHelper.get().getMessages().refreshCache(context, conversationId);

                        logger.debug("conversation ID: [" + conversationId + "] has been archived/deleted and sync initiated");
                    } else {
                        logger.debug("after deleting draft, the conversation is null, nothing to sync");
                    }
                } catch (IOException e) {
                    // Steps already done, such as the draft and file deletions, are not undone
                    // when this fails.
                    PMDUtils.logError(e, "Error trying to serialize conversation for sync after marking as deleted.");
                }
                return null;
            }
        };
    }

    /**
     * The caller label is used only in the draft-deletion debug log.
     */
    protected final void saveMessageDeleteInDatabaseAndSync(final String conversationId, Context context) {
        newConversationDeleteArchiveTask(conversationId, context, "Messages tab conversation list").execute();
    }

    /**
     * Does nothing when the conversation is not found; the deletion uses the conversation's
     * numeric id and reports the deleted count to its callback, which only logs it.
     */
    public static void deleteDraft(final String conversationId, Context context, String calledFrom) {
        Conversation conversation = DatabaseHelper.get().getMessages().getConversation(conversationId, context);
        if (conversation != null) {
            DatabaseHelper.get().getMessages().getBulkInserter(context).deleteDraftMessageByConversationId(conversation.getId(), (numDeleted) -> {
                logger.debug("from [" + calledFrom + "], deleteDraft(" + conversationId + "), numDeleted: " + numDeleted);
            });
        }
    }

    private static void deleteAttachments(String conversationId, Context context) {
        List<PMDMessage> messages;
        // Keyed by local message id, so each message's attachments are handled once, even though
        // every pass fetches the conversation again.
        Set<Long> handledMessageIds = new HashSet<>();
        boolean foundNewMessage;

        // The fetch repeats while it returns 100 or more messages. It stops when the conversation
        // is gone, a fetch returns fewer than 100, or a fetch returns no message not yet handled.
        do {
            Conversation conversation = DatabaseHelper.get().getMessages().getConversation(conversationId, context);
            if (conversation == null) {
                break;
            }
            messages = conversation.getMessages();
            foundNewMessage = false;
            for (PMDMessage message : messages) {
                // Set.add returns false for an id already seen, which skips that message.
                if (!handledMessageIds.add(message.getLocalMessageID())) {
                    continue;
                }
                foundNewMessage = true;
                if (message.getAttachments() != null) {
                    for (Attachment attachment : message.getAttachments()) {
                        attachment.deleteFilesAndUpdateState(context);
                    }
                }
            }
        } while (foundNewMessage && messages.size() >= 100);
    }

    /**
     * The first fetch and sort run on the calling thread. The cache for the current tab is then
     * refreshed on a database thread, the list is fetched again, and the two lists are diffed on a
     * background thread before the adapter is updated.
     */
    public void loadMoreConversations() {
        final Context context = getContext();
        if (context != null && conversationListAdapter != null) {
            final TimeTrace loadMoreTrace = performanceMonitoring.startTrace("LoadMore");


            List<Conversation> conversations = getConversations(context);
            try {
                Collections.sort(conversations, Conversation.getComparator());
            } catch (Exception e) {
                Threading.runOnUiThread(() -> Toast.makeText(context, "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
                PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
            }

            final List<Conversation> conversationsSnapshot = conversations;

            // The loading entry is added to the old snapshot so the diff's old list includes that
            // row, which lets the dispatched diff remove it.
            conversationsSnapshot.add(conversationListAdapter.setLoading());

            final Context appContext = context.getApplicationContext();
            // Captured before the background work so onPostExecute can tell whether the tab
            // changed meanwhile.
            final boolean showingColleagueTab = !viewModel.getShowPatientsTab();

            new PMDAsyncTask<Void, List<Conversation>>(Threading.WorkType.DATABASE) {
                @Override
                protected List<Conversation> doInBackground(Void unused) {

                    // Refreshes the cache for the tab captured above; the getConversations call
                    // below reads whichever tab is current.
                    DatabaseHelper.get().getMessages().refreshCache(appContext, showingColleagueTab);

                    final List<Conversation> newConversations = getConversations(appContext);

                    loadMoreTrace.putMetric("Added Conversation Count", newConversations.size());

                    try {
                        Collections.sort(newConversations, Conversation.getComparator());
                    } catch (Exception e) {
                        Threading.runOnUiThread(() -> Toast.makeText(appContext, "Something went wrong sorting conversations", Toast.LENGTH_SHORT).show());
                        PMDUtils.logErrorOnProdButCrashDebug(e, "Cannot sort conversations");
                    }

                    return newConversations;
                }

                @Override
                protected void onPostExecute(List<Conversation> newConversations) {
                    super.onPostExecute(newConversations);

                    // If the tab is different (user changed tabs while we were working on the bg thread)
                    // Then don't continue to update the ui
                    boolean newShowingColleagueTab = !viewModel.getShowPatientsTab();
                    if (newShowingColleagueTab != showingColleagueTab) {
                        if (viewHolder != null) {
                            viewHolder.getBinding().fragmentConversationsList.setLoading(false);
                        }
                        loadMoreTrace.finish();
                        return;
                    }

                    new PMDAsyncTask<Void, DiffUtil.DiffResult>(Threading.WorkType.BACKGROUND) {
                        @Override
                        protected DiffUtil.DiffResult doInBackground(Void unused) {
                            // Computed off the main thread; the old snapshot is left unchanged, so
                            // it still describes the adapter's contents until dispatch.
                            return DiffUtil.calculateDiff(new ConversationDiffCallback(conversationsSnapshot, newConversations));
                        }

                        @Override
                        protected void onPostExecute(DiffUtil.DiffResult diffResult) {
                            super.onPostExecute(diffResult);

                            // The adapter's data is replaced before the updates are dispatched, so
                            // rows rebound by the dispatch read the new list.
                            conversationListAdapter.underlyingDataChanged(newConversations);

                            // Dispatch diffs to the adapter; the diff also removes the loading indicator
                            diffResult.dispatchUpdatesTo(conversationListAdapter);

                            if (viewHolder != null) {
                                viewHolder.getBinding().fragmentConversationsList.invalidateItemDecorations();
                                viewHolder.getBinding().fragmentConversationsList.setLoading(false);
                            }

                            loadMoreTrace.finish();
                        }
                    }.execute();
                }
            }.execute();
        }
    }

    /**
     * Copies the cached collection into a new ArrayList so callers can sort it and add to it.
     */
    private List<Conversation> getConversations(Context context) {
        if (viewModel.getShowPatientsTab()) {
            return new ArrayList<>(DatabaseHelper.get().getMessages().getPatientConversations(context));
        } else {
            return new ArrayList<>(DatabaseHelper.get().getMessages().getColleagueConversations(context));
        }
    }

    /**
     * When patients cannot be messaged the counts keep their previous values; getControlsData then
     * shows no tabs and does not read them.
     */
    private void getUnreadCounts(Context context) {
        if (viewModel.canMessageWithPatients) {
            viewModel.colleagueUnreadCount = DatabaseHelper.get().getMessages().getColleaguesUnreadCount(context);
            viewModel.patientUnreadCount = DatabaseHelper.get().getMessages().getPatientUnreadCount(context);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base teardown; the holder is cleared last so later async
        // callbacks see a destroyed view.
        ComponentUtils.safeUnregister(viewHolder.getContext(), messagesChangedReceiver);

        super.onDestroyView();

        viewHolder = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Later checks override earlier ones: colleagues by default, patients if a patient was
        // picked or a valid patient invite was made, and if a message was sent its isMWP value
        // decides.
        if (requestCode == RESULT_CHOOSE_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                MessagingParticipantSearchableListScreen.ResultIntentHelper result = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data);
                viewModel.setShowPatientsTab(false);
                if (result.getOneSelectedPatientContact() != null) {
                    viewModel.setShowPatientsTab(true);
                }
                InvitedContact invitedContact = result.getInvitedContact();
                if (invitedContact != null && invitedContact.isValid() && invitedContact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                    viewModel.setShowPatientsTab(true);
                }
                ComposeSingleMessageScreen.ResultIntentHelper successfulMessage = result.getSendMessageResult();
                if (successfulMessage != null) {
                    viewModel.setShowPatientsTab(successfulMessage.isMWP());
                }

                // Reloads for the tab just chosen before the follow-up intent and the delegate
                // run.
                populateList(false/*readPreferences*/);
                result.handleFollowUpIntent(this);

                MainActivityFragmentInterface.ConversationDelegate conversationDelegate = getConversationDelegate();
                if (conversationDelegate != null) {
                    conversationDelegate.onNewConversationResult(result);
                }

                redrawMainControls();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.MESSAGES;
    }

    /**
     * The balloon appears only while the empty page is showing and the practice-contact
     * observable's last value is true. The two tabs are added only when patients can be messaged:
     * index 0 is colleagues and index 1 is patients.
     */
    @Override
    public MainActivity.MainControlsData getControlsData(Context context) {
        StringProxy viewedBalloonText = null;

        if (viewHolder != null &&
                viewHolder.isShowingEmpty() &&
                viewModel.allowContactPracticeBalloonObservable != null &&
                PrimitiveUtilsExtensions.isTrue(viewModel.allowContactPracticeBalloonObservable.getLast())) {
            viewedBalloonText = balloonText;
        }

        MainActivity.MainControlsData controlsData = super.getControlsData(context)
                .withLeftButton(StringProxy.forStringResource(R.string.app_label_settings, context))
                .withTitle(StringProxy.forStringResource(getTitleResource(), context))
                .withFab(R.drawable.plus_icon, StringProxy.forStringResource(R.string.app_label_compose, context))
                .withFabBalloonText(viewedBalloonText)
                .withFabBalloonTextReplacement(ballonTextReplacement);
        if (viewModel != null && viewModel.canMessageWithPatients) {
            String colleaguesLabel = context.getString(R.string.toggle_colleagues);
            if (viewModel.colleagueUnreadCount != 0) {
                // Example: 3 unread gives the label plus " (3)"; a negative count gives " (!)".
                colleaguesLabel += getToggleUnreadCountText(viewModel.colleagueUnreadCount);
            }
            controlsData.addTab(new MainActivity.MainControlsData.Tab(colleaguesLabel, null));

            String patientsLabel = context.getString(R.string.toggle_patients);
            if (viewModel.patientUnreadCount != 0) {
                patientsLabel += getToggleUnreadCountText(viewModel.patientUnreadCount);
            }
            controlsData.addTab(new MainActivity.MainControlsData.Tab(patientsLabel, null));

            if (viewModel.getShowPatientsTab()) {
                controlsData.withTabSelected(1);
            } else {
                controlsData.withTabSelected(0);
            }
        }
        return controlsData;
    }

    @Override
    protected void onLeftToolbarButtonClicked(Context context) {
        SettingsActivity.newIntent(context, false).startActivity(this);
    }

    @Override
    protected void onMessagesSearchBarFocusChange(boolean hasFocus) {
        // Focus switches to the search page with the start-searching hint; losing focus changes
        // nothing here.
        if (hasFocus) {
            // show search results (other than in the case of nothing has been typed yet)
            hideTabs();
            isSearching = true;
            showSearchResultsContent();
            viewHolder.getBinding().fragmentConversationsStartSearchingMessage.setVisibility(View.VISIBLE);
            viewHolder.getBinding().fragmentConversationsNoSearchResults.setVisibility(View.GONE);
            viewHolder.getBinding().fragmentConversationsEmptyMessage.setVisibility(View.GONE);

            new MessageSearchStartedIntentHelper().sendBroadcast(getContext());
        }
    }

    @Override
    protected void onMessagesSearchBarTextChanged(String newText) {
        // Example: typing "a", "an", "ann" within 300 ms of each other removes the first two
        // pending runs, so only "ann" is searched, 300 ms after the last key.
        mainThreadHandlerForDebounce.removeCallbacks(newSearchDebounceRunnable);
        newSearchDebounceRunnable = () -> onNewSearch(newText, getContext());
        mainThreadHandlerForDebounce.postDelayed(newSearchDebounceRunnable, NEW_SEARCH_DEBOUNCE_DELAY);
    }

    /**
     * The running search is interrupted, and its pending posts are ignored or find the list
     * cleared.
     */
    @Override
    protected void onMessagesSearchBarClear() {

        // stop any currently running search tasks
        if (currentSearchTask != null) {

            // use true here to interrupt the searching thread
            currentSearchTask.cancel(true);
        }

        // return the conversations tab back to the non-search state
        isSearching = false;

        final Context context = getContext();

        clearRememberedSearch(context);
        showTabs();
        viewHolder.getBinding().fragmentConversationsStartSearchingMessage.setVisibility(View.GONE);
        viewHolder.getBinding().fragmentConversationsNoSearchResults.setVisibility(View.GONE);


        // Called before showListContent so that a patient with no conversations ends on the empty
        // page instead of the list.
        this.redrawEmptyMessageLabel(context);
        showListContent();

        // The search list is emptied last, after the main list is already in front.
        conversationSearchResults.clear();
        searchConversationAdapter.notifyDataSetChanged();
    }

    /**
     * Used by onResume to reopen a remembered search; openMessagesSearch receives the stored text.
     */
    private void openSearch(String rememberedSearch) {
        isSearching = true;
        showSearchResultsContent();
        hideTabs();
        openMessagesSearch(rememberedSearch);

        // Skipped if the view was destroyed during the delay between onResume and this call.
        if (viewHolder != null) {
            FragmentConversationsBinding binding = viewHolder.getBinding();
            if (binding != null) {
                binding.fragmentConversationsStartSearchingMessage.setVisibility(View.VISIBLE);
                binding.fragmentConversationsNoSearchResults.setVisibility(View.GONE);

                MessageSearchStartedIntentHelper messageSearchStartedIntentHelper = new MessageSearchStartedIntentHelper();
                messageSearchStartedIntentHelper.sendBroadcast(getContext());
            }
        }
    }

    private void rememberSearch(Context queryContext, String query) {
        SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(queryContext, MESSAGE_PREFS);
        editor.putString(MESSAGE_SEARCH_TEXT_SHAREDPREF_KEY, query);
        editor.apply();
    }

    private void clearRememberedSearch(Context queryContext) {
        SharedPreferences.Editor editor = PMDUtils.getSharedPreferencesEditor(queryContext, MESSAGE_PREFS);
        editor.remove(MESSAGE_SEARCH_TEXT_SHAREDPREF_KEY);
        editor.apply();
    }

    private String rememberedSearch(Context queryContext) {
        // Returns null when no search text is stored.
        return PMDUtils.getSharedPreferences(queryContext, MESSAGE_PREFS).getString(MESSAGE_SEARCH_TEXT_SHAREDPREF_KEY, null);
    }

    @Override
    protected void onSearchHidden(Context context) {
        onSearchClosed();
    }

    /**
     * The compose intent goes to the contact picker as a follow-up; the picker's result returns to
     * onActivityResult under RESULT_CHOOSE_CONTACT.
     */
    @Override
    protected void onFabClicked(Context context) {
        // Pass the new message intent to the contact list, so it can forward it on.
        MessagingParticipantSearchableListScreen.newIntent(context, false)
                .withBaseTitle(R.string.list_title_participant_list)
                .withNewMessageFollowUp(buildComposeIntent(context))
                .withSkipFindContacts(getSkipFindContacts())
                .forActivityResult()
                .start(this, RESULT_CHOOSE_CONTACT);
    }

    @Override
    protected void onLeftTabClicked(Context context) {
        super.onLeftTabClicked(context);
        viewModel.setShowPatientsTab(false);
        // Reloaded without re-reading preferences; a tab is only shown when patients can already
        // be messaged.
        populateList(false);
        redrawMainControls();
    }

    @Override
    protected void onRightTabClicked(Context context) {
        super.onRightTabClicked(context);
        viewModel.setShowPatientsTab(true);
        populateList(false);
        redrawMainControls();
    }

    @Override
    protected void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
        super.handleDownloadedChangesToDatatype(datatypes, wasSuccessful);
        // Message changes reload the list. Preference changes reload it while also re-reading
        // whether patients can be messaged; when both arrive, two loads run.
        if (datatypes.contains(Integer.valueOf(SyncFetchIntentService.DATABASE_MESSAGES))) {
            populateList(false/*readPreferences*/);
        }
        if (datatypes.contains(Integer.valueOf(SyncFetchIntentService.DATABASE_PREFERENCES))) {
            populateList(true/*readPreferences*/);
        }

        // Both refresh spinners are stopped and the shared flag is reset whether or not the sync
        // succeeded.
        if (viewHolder != null) {
            viewHolder.getBinding().fragmentConversationsListRefresh.setRefreshing(false);
            viewHolder.getBinding().fragmentConversationsEmptyRefresh.setRefreshing(false);

            // because we're setup to use a custom SwipeToRefreshSyncLayout, we need to manually set screenCurrentlyRefreshing
            viewModel.refreshing = false;
        }
    }

    /**
     * The delegate, if any, may adjust the compose intent before it is returned.
     */
    protected ComposeSingleMessageScreenIntentHelper buildComposeIntent(Context context) {
        ComposeSingleMessageScreenIntentHelper helper = ComposeSingleMessageScreen.newIntent(context)
                .withSkipFindContacts(getSkipFindContacts());
        MainActivityFragmentInterface.ConversationDelegate conversationDelegate = getConversationDelegate();
        if (conversationDelegate != null) {
            conversationDelegate.onConfigureComposeIntent(helper);
        }
        return helper;
    }

    private String getToggleUnreadCountText(int unreadCount) {
        if (unreadCount < 0) {
            return " (!)";
        }
        return " (" + unreadCount + ")";
    }

    /**
     * The flipper child indexes are looked up once at inflation, so the show methods do not depend
     * on the order of children in the layout.
     */
    private static class ViewHolder extends ViewBindingHolder<FragmentConversationsBinding> {

        private final int indexEmpty;
        private final int indexList;
        private final int indexSearchResultsList;
        private final ScrollingCloudsView scrollingCloudsView;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(FragmentConversationsBinding.inflate(inflater, parent, false));

            FragmentConversationsBinding binding = getBinding();

            indexEmpty = binding.fragmentConversationsFlipper.indexOfChild(binding.fragmentConversationsEmptyRefresh);
            indexList = binding.fragmentConversationsFlipper.indexOfChild(binding.fragmentConversationsListRefresh);
            indexSearchResultsList = binding.fragmentConversationsFlipper.indexOfChild(binding.fragmentConversationSearchResultsList);

            scrollingCloudsView = getRootView().findViewById(R.id.conversations_scrollingClouds);
        }

        void showSearchResultsList() {
            getBinding().fragmentConversationsFlipper.setDisplayedChild(indexSearchResultsList);
        }

        void showList() {
            getBinding().fragmentConversationsFlipper.setDisplayedChild(indexList);
        }

        void showEmpty() {
            getBinding().fragmentConversationsFlipper.setDisplayedChild(indexEmpty);
        }

        boolean isShowingList() {
            return getBinding().fragmentConversationsFlipper.getDisplayedChild() == indexList;
        }

        boolean isShowingEmpty() {
            return getBinding().fragmentConversationsFlipper.getDisplayedChild() == indexEmpty;
        }

        ScrollingCloudsView getScrollingCloudsView() {
            return scrollingCloudsView;
        }

        @Override
        public FragmentConversationsBinding getBinding() {
            return super.getBinding();
        }
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    private ViewHolder viewHolder;
    /**
     * Obtained from the activity's ViewModelProvider in initViewModelAndRefreshCache.
     */
    private ViewModel viewModel;

}
