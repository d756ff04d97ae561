/*
 * Runs a list screen with live text search. Subclasses supply the items, a string form of each,
 * and a processor that turns search results into list content. onCreate builds the view holder
 * first and the search controller second, because the controller hooks its text, focus and clear
 * listeners onto the holder's views. Typing starts a search on one background thread shared by all
 * instances. Each result set is processed and then posted to the UI thread only if it is still the
 * latest and no clear came in between. The toolbar switches between a title layout and an expanded
 * search box, two lists alternate in a flipper, and a shared scroll listener shows or hides a
 * return-to-top button.
 */
package com.fenrolio.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.components.Lazy;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.analytics.SearchableListEvents;
import com.fenrolio.android.data.DataType;
import com.fenrolio.android.databinding.ActivityBaseSearchableListBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.ScaleTransition;
import com.fenrolio.android.ui.ViewBindingHolder;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.SearchController;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.view.ViewUtils;

import org.apache.commons.lang.StringUtils;

import java.util.List;

public abstract class BaseSearchableListActivity<T> extends PMDActivity {

    /**
     * Created in onCreate and set to null in onDestroy; helpers that check it for null become
     * no-ops once the activity is destroyed.
     */
    private BaseSearchableListActivity<T>.ViewHolder viewHolder;
    /**
     * Must be built after viewHolder, since its constructor attaches listeners to the search field
     * and the clear button.
     */
    private SearchableListSearchController searchController;
    /**
     * Scoped to this activity through ViewModelProvider, so the dirty flag and the recorded list
     * type outlive a configuration change that recreates the activity.
     */
    private ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ViewModel.class);
        // The holder inflates the binding in its constructor, so it must exist before its root
        // view can be set as content.
        viewHolder = new ViewHolder();
        setContentView(viewHolder.getRootView());
        searchController = new SearchableListSearchController();
        // The up button passes true and the system back press passes false; both go through the
        // same back handling.
        viewHolder.getUpButton().setOnClickListener(v -> handleBackNavigation(true));
        viewHolder.getDoneButton().setOnClickListener(v -> onDoneClicked());
        // Returning true for the search action consumes it, so the keyboard is only hidden; the
        // query has already been searched as it was typed.
        viewHolder.getSearchText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(v);
                return true;
            }
            return false;
        });

        viewHolder.getReturnToTopButton().setOnClickListener((v) -> scrollToTop());
        viewHolder.getClearSelectionBar().setOnClickListener((v) -> onClearSelectionBarClicked());
        // One listener instance serves both flipper lists, so its scroll counters and animation
        // flag are shared between them.
        getList1().addOnScrollListener(listScrollListener);
        getList2().addOnScrollListener(listScrollListener);
        PMDUiUtils.disableItemAnimations(getList1());
        PMDUiUtils.disableItemAnimations(getList2());
        PMDUiUtils.disableItemAnimations(getSecondaryList());
        // Only indexes 1 and 2 change the initial selection and call the matching handler; 0 or
        // any other value leaves the toggle group and containers as inflated, without calling
        // onLeftSegmentedButtonClicked.
        if (allowShowSegmentedButtonGroup()) {
            viewHolder.getButtonToggleGroup().setVisibility(View.VISIBLE);
            viewHolder.getPrimaryContentHeader().setVisibility(View.VISIBLE);
            viewHolder.getSecondaryContentHeader().setVisibility(View.VISIBLE);
            int segmentedButtonGroupDefaultIndex = getSegmentedButtonGroupDefaultIndex();
            if (segmentedButtonGroupDefaultIndex == 1) {
                viewHolder.getButtonToggleGroup().check(viewHolder.getMiddleSegmentedButton().getId());
                onMiddleSegmentedButtonClicked();
            } else if (segmentedButtonGroupDefaultIndex == 2) {
                viewHolder.getButtonToggleGroup().check(viewHolder.getRightSegmentedButton().getId());
                onRightSegmentedButtonClicked();
            }
        } else {
            viewHolder.getButtonToggleGroup().setVisibility(View.GONE);
            viewHolder.getPrimaryContentHeader().setVisibility(View.GONE);
            viewHolder.getSecondaryContentHeader().setVisibility(View.GONE);
        }
        viewHolder.getLeftSegmentedButton().setOnClickListener(v -> onLeftSegmentedButtonClicked());
        viewHolder.getMiddleSegmentedButton().setOnClickListener(v -> onMiddleSegmentedButtonClicked());
        viewHolder.getRightSegmentedButton().setOnClickListener(v -> onRightSegmentedButtonClicked());
    }

    /**
     * The search box is shown only together with the primary container; the middle and right
     * choices hide it.
     */
    public void onLeftSegmentedButtonClicked() {
        showSearchBox();
        showPrimaryContentContainer();
    }

    public void onMiddleSegmentedButtonClicked() {
        hideSearchBox();
        showSecondaryContentContainer();
    }

    public void onRightSegmentedButtonClicked() {
        hideSearchBox();
        showScrollableTextContentContainer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a title the toolbar starts in search mode, applied at once without animation;
        // requesting focus can then fire the focus listener, which reruns the current search.
        if (!allowShowTitle()) {
            viewHolder.showSearchingImmediate();
            viewHolder.getSearchText().requestFocus();
        }
        viewHolder.getSearchText().setHint(getSearchHintText());
        // Called on every start; the ViewModel keeps only the first type, so the shown event is
        // recorded once per ViewModel.
        viewModel.setDataType(getListType());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this, hasView() is false and the null-checked helpers return early.
        viewHolder = null;
    }

    protected abstract DataType getListType();

    @Override
    public void onBackPressed() {
        handleBackNavigation(false);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            viewHolder.getSearchText().requestFocus();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each back press undoes one layer. With a title allowed and search expanded, it clears the
     * text and collapses search. Otherwise a non-empty query is cleared. Otherwise
     * tryHandleBackPressed may consume the press; if it does not, the screen saves and finishes
     * when alwaysSaveChanges is true, prompts when dirty, or just finishes. Example without a
     * title and query "ab": the first press clears the query (hideSearching does nothing there),
     * and the second leaves the screen.
     */
    private void handleBackNavigation(boolean isUpButton) {
        // The event is sent for every press, before it is known which branch handles it.
        Singletons.getAnalyticsManager().getEvents().searchableList().navigateBack(isUpButton, getListType());

        if (viewHolder.isShowingSearching() && allowShowTitle()) {
            searchController.clearSearch();
            hideSearching();
        } else if (hasSearchQuery()) {
            clearSearch();
        } else if (!tryHandleBackPressed()) {
            if (alwaysSaveChanges()) {
                finishWithResult();
            } else if (this.isDirty()) {
                promptDiscard();
            } else {
                finish();
            }
        }

    }

    /**
     * Hook for subclasses; returning true means the subclass handled back and the screen stays
     * open.
     */
    protected boolean tryHandleBackPressed() {
        return false;
    }

    private void onDoneClicked() {
        finishWithResult();
    }

    /**
     * When true, leaving via back never prompts and always goes through finishWithResult, so
     * setDoneResult runs.
     */
    protected boolean alwaysSaveChanges() {
        return false;
    }

    /**
     * When false, the search box stays expanded: onStart opens it at once, hideSearching does
     * nothing, and back skips the collapse step.
     */
    protected boolean allowShowTitle() {
        return true;
    }

    protected boolean allowShowSegmentedButtonGroup() {
        return false;
    }

    /**
     * 1 selects the middle button and 2 the right one in onCreate; it is read only when
     * allowShowSegmentedButtonGroup returns true.
     */
    protected int getSegmentedButtonGroupDefaultIndex() {
        return 0;
    }

    /**
     * Flag 0 requests no special hide behavior; the window token of any view in the window is
     * enough to close the keyboard.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected boolean hasView() {
        return viewHolder != null;
    }

    protected void hideSearchBox() {
        viewHolder.getSearchBox().setVisibility(View.GONE);
    }

    protected void showSearchBox() {
        viewHolder.getSearchBox().setVisibility(View.VISIBLE);
    }

    protected boolean isPrimaryContentShowing() {
        return viewHolder.getPrimaryContentContainer().getVisibility() == View.VISIBLE;
    }

    protected boolean isSecondaryContentShowing() {
        return viewHolder.getSecondaryContentContainer().getVisibility() == View.VISIBLE;
    }

    /**
     * The three content containers are exclusive: each show method makes one visible and the other
     * two GONE.
     */
    protected void showPrimaryContentContainer() {
        viewHolder.getPrimaryContentContainer().setVisibility(View.VISIBLE);
        viewHolder.getSecondaryContentContainer().setVisibility(View.GONE);
        viewHolder.getScrollableTextContentContainer().setVisibility(View.GONE);
    }

    protected void showSecondaryContentContainer() {
        viewHolder.getPrimaryContentContainer().setVisibility(View.GONE);
        viewHolder.getSecondaryContentContainer().setVisibility(View.VISIBLE);
        viewHolder.getScrollableTextContentContainer().setVisibility(View.GONE);
    }

    protected void showScrollableTextContentContainer() {
        viewHolder.getPrimaryContentContainer().setVisibility(View.GONE);
        viewHolder.getSecondaryContentContainer().setVisibility(View.GONE);
        viewHolder.getScrollableTextContentContainer().setVisibility(View.VISIBLE);
    }

    protected void setSearchableListTitle(@StringRes int title) {
        if (viewHolder != null) {
            viewHolder.setTitle(title);
        }
    }

    protected void setSearchableListTitle(String title) {
        if (viewHolder != null) {
            viewHolder.setTitle(title);
        }
    }

    protected String getSearchableListTitle() {
        if (viewHolder != null) {
            return viewHolder.getTitle();
        }
        return null;
    }

    protected void setScrollableTextContentLabel(String label) {
        if (viewHolder != null) {
            viewHolder.setScrollableTextContentLabel(label);
        }
    }

    protected void setScrollableTextContentLongText(String longText) {
        if (viewHolder != null) {
            viewHolder.setScrollableTextContentLongText(longText);
        }
    }

    /**
     * These list getters return null after onDestroy.
     */
    protected RecyclerView getList1() {
        if (viewHolder != null) {
            return viewHolder.getList1();
        }
        return null;
    }

    protected RecyclerView getList2() {
        if (viewHolder != null) {
            return viewHolder.getList2();
        }
        return null;
    }

    protected RecyclerView getSecondaryList() {
        if (viewHolder != null) {
            return viewHolder.getSecondaryList();
        }
        return null;
    }

    protected void showList1Immediate() {
        viewHolder.showList1Immediate();
    }

    /**
     * forward only picks the slide direction; the target is whichever list the flipper is not
     * showing.
     */
    protected void switchToOtherList(boolean forward) {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.isShowingList1()) {
            viewHolder.animateToList2(forward);
        } else {
            viewHolder.animateToList1(forward);
        }
    }

    protected boolean isShowingList1() {
        if (viewHolder != null) {
            return viewHolder.isShowingList1();
        }
        return false;
    }

    /**
     * After destroy isShowingList1 returns false and getList2 returns null, so this yields null,
     * which scrollToTop checks.
     */
    protected RecyclerView getShowingList() {
        return isShowingList1() ? getList1() : getList2();
    }

    /**
     * Kept in the ViewModel, so unsaved changes still trigger the prompt after the activity is
     * recreated.
     */
    protected void setDirty() {
        viewModel.isDirty = true;
    }

    protected boolean isDirty() {
        return viewModel.isDirty;
    }

    /**
     * Save goes through finishWithResult so the subclass result is set; Cancel with a null
     * listener only dismisses the dialog; Discard finishes with RESULT_CANCELED.
     */
    protected void promptDiscard() {
        new AlertDialog.Builder(BaseSearchableListActivity.this)
                .setTitle("Save changes?")
                .setMessage("Do you want to save your changes?")
                .setPositiveButton(R.string.Action_Save, (dialog, which) -> {
                    finishWithResult();
                })
                .setNeutralButton(R.string.Action_Cancel, null)
                .setNegativeButton(R.string.Action_Discard, (dialog, which) -> {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }).show();
    }

    protected void onClearSelectionBarClicked() {
    }

    /**
     * setDoneResult runs before finish so the result it sets reaches the caller.
     */
    protected void finishWithResult() {
        setDoneResult();
        finish();
    }

    protected void setDoneResult() {
    }

    protected void showSearching() {
        if (viewHolder != null) {
            viewHolder.showSearching();
        }
    }

    /**
     * Has effect only when a title is allowed; the keyboard is closed through the root view's
     * window token.
     */
    protected void hideSearching() {
        if (allowShowTitle()) {
            if (viewHolder != null) {
                viewHolder.hideSearching();
                hideKeyboard(viewHolder.getRootView());
            }
        }
    }

    /**
     * True only for non-empty text, so an empty field counts as no query.
     */
    protected boolean hasSearchQuery() {
        return searchController.getSearchQueryOrNull() != null;
    }

    protected void hideSearchIfEmpty() {
        if (!hasSearchQuery()) {
            hideSearching();
        }
    }

    /**
     * Clearing the text fires the text watcher, which resets the search state, and hideSearching
     * then collapses the toolbar; clearQuery does only the first part and leaves the search layout
     * open.
     */
    protected void clearSearch() {
        searchController.clearSearch();
        hideSearching();
    }

    protected void clearQuery() {
        searchController.clearSearch();
    }

    /**
     * Sends the current text through the same path as typing; with no view it does nothing.
     */
    protected void rerunCurrentSearch() {
        searchController.rerunSearch();
    }

    /**
     * Read at the start of each search and passed through ListUtils.nonNull before searching.
     */
    protected abstract List<T> getSearchList();

    /**
     * Hook for subclasses, called with a null query whenever the field is empty; isSearching is
     * true while the field is focused or holds text.
     */
    protected void onSearchStateChanged(String query, boolean isSearching) {
    }

    protected String getSearchHintText() {
        return getString(R.string.Action_Search);
    }

    protected boolean isSearching() {
        return searchController.isSearching();
    }

    /**
     * Records whether the pick was made while a query was present.
     */
    protected void recordItemSelected() {
        getAnalytics().itemSelected(hasSearchQuery(), getListType());
    }

    protected SearchableListEvents getAnalytics() {
        return Singletons.getAnalyticsManager().getEvents().searchableList();
    }

    protected void showClearSelectionBar() {
        if (viewHolder != null) {
            viewHolder.getClearSelectionBar().setVisibility(View.VISIBLE);
        }
    }

    protected void hideClearSelectionBar() {
        if (viewHolder != null) {
            viewHolder.getClearSelectionBar().setVisibility(View.GONE);
        }
    }

    protected void scrollToTop() {
        RecyclerView showingList = getShowingList();
        if (showingList != null) {
            showingList.scrollToPosition(0);
        }
    }

    /**
     * Captures the item's stable id and the top of its view in pixels relative to the list;
     * without stable ids the id is NO_ID and a later restore returns false.
     */
    protected <VH extends RecyclerView.ViewHolder> ScrollPosition saveScrollPosition(VH viewHolder) {
        return new ScrollPosition(viewHolder.getItemId(), viewHolder.itemView.getTop());
    }

    /**
     * Called once per accepted result set, so each set gets a fresh processor.
     */
    protected abstract SearchResultsProcessor<T> createSearchResultProcessor();

    /**
     * Passed to SearchController as its item-to-string function.
     */
    protected abstract String stringify(T item);

    /**
     * processResults is called where onSearchResults runs, before postResults is queued to the UI
     * thread; postResults is skipped if a newer result set or a clear came first.
     */
    public interface SearchResultsProcessor<T> {

        void processResults(SearchController.SearchResults<T> results);

        void postResults();
    }

    /**
     * Wraps SearchController with the field listeners and two flags, currentResultsKey and
     * searchCleared, which are read and written under this object's lock because result delivery
     * and the UI thread both touch them.
     */
    private class SearchableListSearchController {
        /**
         * Created on first get, so the handler binds to searchThread's looper only when the first
         * search runs.
         */
        private final Lazy<Handler> resultsHandler;

        /**
         * Key of the last accepted result set; it is nulled on a clear so that any queued
         * postResults compares unequal and is skipped.
         */
        private Object currentResultsKey;
        /**
         * Set when the query empties or search closes, and reset at each new search; results that
         * arrive while it is set are dropped.
         */
        private boolean searchCleared;
        /**
         * Holds the last state sent to onSearchStateChanged.
         */
        private boolean isSearching;
        private SearchController<T> searchController;

        SearchableListSearchController() {
            resultsHandler = new Lazy<>(() -> new Handler(searchThread.getLooper()));
            searchController = new SearchController<>(item -> BaseSearchableListActivity.this.stringify(item));
            viewHolder.getSearchText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This also fires for setText(null) in clearSearch, so clearing goes through
                    // the same path as typing.
                    onSearchTextChanged(s.toString());
                }
            });
            viewHolder.getSearchText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus opens search and reruns the current text so the list reflects
                    // it; losing focus collapses search, which happens only when a title is
                    // allowed.
                    if (hasFocus) {
                        showSearching();
                        rerunSearch();
                    } else {
                        hideSearching();
                    }
                }
            });
            viewHolder.getSearchClear().setOnClickListener(view -> clearSearch());
        }

        boolean isSearching() {
            return isSearching;
        }

        void rerunSearch() {
            if (viewHolder != null) {
                onSearchTextChanged(getSearchQueryOrNull());
            }
        }

        void clearSearch() {
            if (viewHolder != null) {
                viewHolder.getSearchText().setText(null);
            }
        }

        /**
         * Maps empty text to null, so an empty field and a missing view both read as no query.
         */
        private String getSearchQueryOrNull() {
            if (viewHolder == null) {
                return null;
            }
            String toString = viewHolder.getSearchText().getText().toString();
            return !StringUtils.isEmpty(toString) ? toString : null;
        }

        /**
         * With an empty query the flags are reset at once, so pending results are ignored. If the
         * field is focused or has text, search stays open and a search runs only for non-empty
         * text; otherwise search closes and the state becomes (null, false). Example: deleting the
         * last character while focused clears the flags, reports (null, true) and starts no
         * search.
         */
        private void onSearchTextChanged(String query) {
            boolean hasFocus = viewHolder.getSearchText().hasFocus();
            boolean hasQuery = !StringUtils.isEmpty(query);
            ViewUtils.setVisibleOrGone(viewHolder.getSearchClear(), hasQuery);
            if (!hasQuery) {
                synchronized (this) {
                    currentResultsKey = null;
                    searchCleared = true;
                    query = null;
                }
            }
            if (hasFocus || hasQuery) {
                showSearching();
                onSearchStateChanged(query, true);
                if (hasQuery) {
                    search(query);
                }
            } else {
                synchronized (this) {
                    currentResultsKey = null;
                    searchCleared = true;
                }
                hideSearching();
                onSearchStateChanged(null, false);
            }
        }

        private void onSearchStateChanged(String query, boolean isSearching) {
            this.isSearching = isSearching;
            BaseSearchableListActivity.this.onSearchStateChanged(query, isSearching);
        }

        private void search(String query) {
            List<T> searchList = ListUtils.nonNull(BaseSearchableListActivity.this.getSearchList());
            // The flag must be reset before the search starts, or this search's own results would
            // be dropped in onSearchResults.
            synchronized (this) {
                searchCleared = false;
            }
            // onSearchResults is handed to the controller together with a handler on the shared
            // search thread.
            searchController.searchAsyncLatestOnly(searchList, query, this::onSearchResults, resultsHandler.get());
        }

        private void onSearchResults(SearchController.SearchResults<T> results) {
            // The check and the key update share the lock with the clear paths, so a clear cannot
            // land between them.
            synchronized (this) {
                if (searchCleared) {
                    return;
                }
                currentResultsKey = results.getKey();
            }
            SearchResultsProcessor<T> processor = createSearchResultProcessor();
            processor.processResults(results);
            // The key is compared by reference on the UI thread: if a newer set replaced it or a
            // clear nulled it before this runs, postResults is skipped. Example: sets A then B are
            // processed; A's post sees key B and is skipped, and B's post runs.
            Threading.runOnUiThread(() -> {
                synchronized (this) {
                    if (currentResultsKey == results.getKey()) {
                        processor.postResults();
                    }
                }
            });
        }
    }

    /**
     * Survives activity recreation; type is set once, and isDirty is written by setDirty.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        private DataType type;
        public boolean isDirty;

        public void setDataType(DataType type) {
            // The first call while type is null stores it and sends the shown event; later calls,
            // such as the one from each onStart, are ignored once a type is set.
            if (this.type == null) {
                this.type = type;
                Singletons.getAnalyticsManager().getEvents().searchableList().shown(this.type);
            }
        }
    }

    /**
     * Owns the inflated binding and two toolbar layouts: notSearchingConstraints as inflated, and
     * searchingConstraints with the search box placed over the placeholder. isShowingSearching
     * tells which of the two is applied.
     */
    private class ViewHolder extends ViewBindingHolder<ActivityBaseSearchableListBinding> {
        private final ConstraintSet searchingConstraints = new ConstraintSet();
        private final ConstraintSet notSearchingConstraints = new ConstraintSet();
        private final int indexList1;
        private final int indexList2;
        boolean isShowingSearching;

        ViewHolder() {
            // Inflates with the activity's inflater; the binding's root is attached only when
            // onCreate sets it as content.
            super(ActivityBaseSearchableListBinding.inflate(BaseSearchableListActivity.this.getLayoutInflater()));

            getList1().setLayoutManager(new LinearLayoutManager(getContext()));
            getList2().setLayoutManager(new LinearLayoutManager(getContext()));
            getSecondaryList().setLayoutManager(new LinearLayoutManager(getContext()));
            // Flipper child indexes are taken once, so list switching and isShowingList1 compare
            // by index.
            this.indexList1 = getListFlipper().indexOfChild(getList1());
            this.indexList2 = getListFlipper().indexOfChild(getList2());

            // Cloned before any search state is applied, so it captures the inflated layout;
            // initSearchingConstraints then copies it, so this order is required.
            notSearchingConstraints.clone(getToolbarConstraintLayout());
            initSearchingConstraints();

            // A zero change duration makes item updates redraw at once instead of cross-fading.
            getList1().getItemAnimator().setChangeDuration(0);
            getList2().getItemAnimator().setChangeDuration(0);
            getSecondaryList().getItemAnimator().setChangeDuration(0);
        }

        @Nullable
        public String getTitle() {
            return getBinding().activityBaseSearchableListTitle.getText().toString();
        }

        public void setTitle(@StringRes int title) {
            getBinding().activityBaseSearchableListTitle.setText(title);
        }

        public void setTitle(String title) {
            getBinding().activityBaseSearchableListTitle.setText(title);
        }

        View getUpButton() {
            return getBinding().activityBaseSearchableListUp;
        }

        View getDoneButton() {
            return getBinding().activityBaseSearchableListDone;
        }

        RecyclerView getList1() {
            return getBinding().activityBaseSearchableListList1;
        }

        RecyclerView getList2() {
            return getBinding().activityBaseSearchableListList2;
        }

        RecyclerView getSecondaryList() {
            return getBinding().activityBaseSearchableListSecondaryContentList;
        }

        EditText getSearchText() {
            return getBinding().activityBaseSearchableListSearch;
        }

        View getSearchClear() {
            return getBinding().activityBaseSearchableListSearchClear;
        }

        private ConstraintLayout getToolbarConstraintLayout() {
            return getBinding().activityBaseSearchableListConstraint;
        }

        private ViewFlipper getListFlipper() {
            return getBinding().activityBaseSearchableListListFlipper;
        }

        View getReturnToTopButton() {
            return getBinding().activityBaseSearchableListReturnToTop;
        }

        MaterialButtonToggleGroup getButtonToggleGroup() {
            return getBinding().activityBaseSearchableListButtonToggleGroup;
        }

        Button getLeftSegmentedButton() {
            return getBinding().activityBaseSearchableListSegmentedButtonLeft;
        }

        Button getMiddleSegmentedButton() {
            return getBinding().activityBaseSearchableListSegmentedButtonMiddle;
        }

        Button getRightSegmentedButton() {
            return getBinding().activityBaseSearchableListSegmentedButtonRight;
        }

        ViewGroup getSearchBox() {
            return getBinding().activityBaseSearchableListSearchbox;
        }

        ViewGroup getPrimaryContentContainer() {
            return getBinding().activityBaseSearchableListPrimaryContentContainer;
        }

        TextView getPrimaryContentHeader() {
            return getBinding().activityBaseSearchableListPrimaryContentHeader;
        }

        ViewGroup getSecondaryContentContainer() {
            return getBinding().activityBaseSearchableListSecondaryContentContainer;
        }

        TextView getSecondaryContentHeader() {
            return getBinding().activityBaseSearchableListSecondaryContentHeader;
        }

        ViewGroup getScrollableTextContentContainer() {
            return getBinding().activityBaseSearchableListScrollableTextContentContainer;
        }

        public void setScrollableTextContentLabel(String label) {
            getBinding().activityBaseSearchableListScrollableTextContentLabel.setText(label);
        }

        public void setScrollableTextContentLongText(String longText) {
            getBinding().activityBaseSearchableListScrollableTextContentLongText.setText(longText);
        }

        View getClearSelectionBar() {
            return getBinding().activityBaseSearchableListClearSelection;
        }

        /**
         * Copies the resting layout, drops every constraint of the search box, then ties its four
         * edges to the placeholder's, so in search mode the box takes the placeholder's bounds.
         */
        private void initSearchingConstraints() {
            searchingConstraints.clone(notSearchingConstraints);
            final int searchboxId = getBinding().activityBaseSearchableListSearchbox.getId();
            final int placeholderId = getBinding().activityBaseSearchableListSearchPlaceholder.getId();
            searchingConstraints.clear(searchboxId);
            searchingConstraints.connect(searchboxId, ConstraintSet.LEFT, placeholderId, ConstraintSet.LEFT);
            searchingConstraints.connect(searchboxId, ConstraintSet.RIGHT, placeholderId, ConstraintSet.RIGHT);
            searchingConstraints.connect(searchboxId, ConstraintSet.TOP, placeholderId, ConstraintSet.TOP);
            searchingConstraints.connect(searchboxId, ConstraintSet.BOTTOM, placeholderId, ConstraintSet.BOTTOM);
        }

        void showSearchingImmediate() {
            searchingConstraints.applyTo(getToolbarConstraintLayout());
            // INVISIBLE rather than GONE keeps the icon's space in the layout while it is hidden.
            getBinding().activityBaseSearchableListSearchIcon.setVisibility(View.INVISIBLE);
            isShowingSearching = true;
        }


        /**
         * Does nothing if search is already shown. The transition excludes the main content
         * subtree, and the back-arrow image is set 200 ms later on a handler of the calling
         * thread.
         */
        void showSearching() {
            if (!isShowingSearching) {
                showSearchingImmediate();
                AutoTransition transition = new AutoTransition();
                transition.excludeChildren(getBinding().activityBaseSearchableListMainContent, true);
                TransitionManager.beginDelayedTransition(getBinding().getRoot(), transition);
                new Handler().postDelayed(() -> getBinding().activityBaseSearchableListArrowBack.setImageResource(R.drawable.ic_arrow_back), 200);
            }
        }

        /**
         * The layout change runs first and the search icon then fades back in, in sequence; the
         * icon is kept out of the first step and the main content out of both.
         */
        void hideSearching() {
            if (isShowingSearching) {
                Fade fadeIn = new Fade();
                fadeIn.addTarget(getBinding().activityBaseSearchableListSearchIcon);
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.excludeTarget(getBinding().activityBaseSearchableListSearchIcon, true);
                TransitionSet transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
                transitionSet.addTransition(autoTransition);
                transitionSet.addTransition(fadeIn);
                transitionSet.excludeChildren(getBinding().activityBaseSearchableListMainContent, true);
                TransitionManager.beginDelayedTransition(getBinding().getRoot(), transitionSet);
                getSearchText().clearFocus();
                getBinding().activityBaseSearchableListArrowBack.setImageResource(R.drawable.ic_arrow_back);
                notSearchingConstraints.applyTo(getToolbarConstraintLayout());
                getBinding().activityBaseSearchableListSearchIcon.setVisibility(View.VISIBLE);
                isShowingSearching = false;
            }
        }

        boolean isShowingSearching() {
            return isShowingSearching;
        }

        /**
         * Clearing both animations makes the switch instant; animateToList1 and animateToList2 set
         * them again before each animated switch.
         */
        void showList1Immediate() {
            getListFlipper().setInAnimation(null);
            getListFlipper().setOutAnimation(null);
            getListFlipper().setDisplayedChild(indexList1);
        }

        void animateToList1(boolean forward) {
            setFlipperAnimations(forward);
            getListFlipper().setDisplayedChild(indexList1);
        }

        void animateToList2(boolean forward) {
            setFlipperAnimations(forward);
            getListFlipper().setDisplayedChild(indexList2);
        }

        boolean isShowingList1() {
            return getListFlipper().getDisplayedChild() == indexList1;
        }

        /**
         * forward slides the new list in from the left and the old one out to the right; otherwise
         * the directions are reversed.
         */
        private void setFlipperAnimations(boolean forward) {
            if (forward) {
                getListFlipper().setInAnimation(getContext(), R.anim.slide_in_from_left);
                getListFlipper().setOutAnimation(getContext(), R.anim.slide_out_to_right);
            } else {
                getListFlipper().setInAnimation(getContext(), R.anim.slide_in_from_right);
                getListFlipper().setOutAnimation(getContext(), R.anim.slide_out_to_left);
            }
        }
    }

    /**
     * One thread for all instances, started when the class loads; each controller's result handler
     * is bound to its looper.
     */
    private static final HandlerThread searchThread = new HandlerThread("Searchable List - Search Thread");

    static {
        searchThread.start();
    }

    private RecyclerView.OnScrollListener listScrollListener = new RecyclerView.OnScrollListener() {

        // Both values are in dp and are converted to pixels in init; the show threshold is
        // negative because dy is negative when scrolling up.
        private final int DOWNWARD_SLOP_THRESHOLD_DP = 16;
        private final int SHOW_THRESHOLD_DP = -64;
        private int downwardCounter;
        private int upwardCounter;
        private int downwardSlopThreshold;
        private int showThreshold;

        private boolean isAnimatingHiding;

        // Converts the thresholds once per listener, using a zero slop value as the
        // not-yet-converted marker.
        private void init(Context context) {
            if (downwardSlopThreshold == 0) {
                downwardSlopThreshold = (int) ViewUtils.dipsToPixels(DOWNWARD_SLOP_THRESHOLD_DP, context.getResources());
                showThreshold = (int) ViewUtils.dipsToPixels(SHOW_THRESHOLD_DP, context.getResources());
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            init(recyclerView.getContext());
            super.onScrollStateChanged(recyclerView, newState);
            // Dragging closes the keyboard; reaching idle resets both counters, so each gesture
            // starts fresh.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hideKeyboard(recyclerView);
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                downwardCounter = 0;
                upwardCounter = 0;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem < 3) {
                // close to top of the list, hide the return to top button
                hideReturnToTop();
                return;
            }

            if (dy > 0) {
                downwardCounter += dy;
            } else {
                // Any upward or zero step resets the downward run, so hiding needs an unbroken
                // downward movement.
                downwardCounter = 0;
            }
            if (downwardCounter > downwardSlopThreshold) {
                upwardCounter = 0;
                hideReturnToTop();
                return;
            }

            // Small downward steps under the slop still add to this counter, so upward scrolling
            // must undo them before the button shows.
            upwardCounter += dy;
            if (upwardCounter < showThreshold) {
                showReturnToTop();
            }
        }

        private void showReturnToTop() {
            // Skips when the button is already visible, unless a hide animation is running; in
            // that case the button is shown again over it.
            if (!isAnimatingHiding && ViewUtils.isVisible(viewHolder.getReturnToTopButton())) {
                return;
            }

            ScaleTransition scaleTransition = createTransition();
            TransitionManager.beginDelayedTransition((ViewGroup) viewHolder.getRootView(), scaleTransition);

            ViewUtils.setVisibleOrGone(viewHolder.getReturnToTopButton(), true);
        }

        private void hideReturnToTop() {
            // Skips while a hide is animating or when the button is already hidden.
            if (isAnimatingHiding || !ViewUtils.isVisible(viewHolder.getReturnToTopButton())) {
                return;
            }

            final ScaleTransition scaleTransition = createTransition();
            // The listener tracks the hide animation so showReturnToTop can interrupt it; cancel
            // clears the flag just as end does.
            scaleTransition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {
                    super.onTransitionStart(transition);

                    isAnimatingHiding = true;
                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    super.onTransitionEnd(transition);

                    isAnimatingHiding = false;
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {
                    super.onTransitionCancel(transition);

                    isAnimatingHiding = false;
                }
            });
            TransitionManager.beginDelayedTransition((ViewGroup) viewHolder.getRootView(), scaleTransition);

            ViewUtils.setVisibleOrGone(viewHolder.getReturnToTopButton(), false);
        }

        // A 200 ms scale limited to the return-to-top button, used for both showing and hiding.
        private ScaleTransition createTransition() {
            ScaleTransition scaleTransition = new ScaleTransition();
            scaleTransition.addTarget(viewHolder.getReturnToTopButton());
            scaleTransition.setDuration(200);
            return scaleTransition;
        }
    };

    /**
     * Stores the item id rather than its position, so the item can be found again after the list
     * reorders or filters.
     */
    public static class ScrollPosition {
        private long id;
        private int offset;

        ScrollPosition(long id, int offset) {
            this.id = id;
            this.offset = offset;
        }

        /**
         * Scans the adapter for the saved id, one lookup per item. On a match it scrolls the
         * showing list so that item sits at the saved pixel offset. It returns false for NO_ID or
         * when the id is no longer present.
         */
        public boolean restore(BaseSearchableListActivity activity, RecyclerView.Adapter<?> adapter) {
            if (id == RecyclerView.NO_ID) {
                return false;
            }
            int size = adapter.getItemCount();
            for (int i = 0; i < size; i++) {
                long itemId = adapter.getItemId(i);
                if (itemId == id) {
                    restore(activity, i);
                    return true;
                }
            }
            return false;
        }

        /**
         * On a miss it falls back to the first item at offset zero; the return value still tells
         * whether the saved item was found.
         */
        public boolean restoreOrTop(BaseSearchableListActivity activity, RecyclerView.Adapter<?> adapter) {
            if (restore(activity, adapter)) {
                return true;
            }
            scrollTo(activity, 0, 0);
            return false;
        }

        public void restore(BaseSearchableListActivity activity, int position) {
            scrollTo(activity, position, offset);
        }

        /**
         * Scrolls whichever list is showing at call time, not necessarily the one the position was
         * saved from; the cast holds because the holder gives every list a LinearLayoutManager.
         */
        private void scrollTo(BaseSearchableListActivity activity, int position, int offset) {
            ((LinearLayoutManager) activity.getShowingList().getLayoutManager())
                    .scrollToPositionWithOffset(position, offset);
        }
    }
}
