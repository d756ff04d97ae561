/*
 * Base class for fragments hosted in the main activity. It lazily fetches the activity-scoped
 * ViewModel and forwards role, search query and swipe-helper requests to it. When there is no
 * ViewModel it logs and returns fallbacks such as -1 or a null query. Commands to the host, such
 * as tabs, search, drawer and FAB, go through runActivityAction with
 * MainActivityFragmentInterface. Most remaining methods are empty hooks for subclasses to
 * override. RecyclerView helpers tie scrolling to FAB expansion and bottom spacing.
 */
package com.fenrolio.android.main;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.PMDFragment;
import com.fenrolio.android.R;
import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.SearchQuery;
import com.fenrolio.android.common.SearchQueryProxy;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.recyclerview.decorations.BottomViewSpacerDecoration;
import com.raizlabs.coreutils.util.Wrapper;

import java.util.List;

/**
 * Fragments that live in the MainActivity should extend this class to gain common functionality
 * for interacting with MainActivity, and for responding to the MainActivity's behaviors.
 */
public class MainActivityFragment extends PMDFragment {

    /**
     * Cached after the first successful lookup; stays null while the fragment has no activity.
     */
    private MainActivity.ViewModel viewModel;

    /**
     * Scoped to the host activity, so every fragment in the same activity gets the same ViewModel
     * instance; returns null before attach.
     */
    protected MainActivity.ViewModel getViewModel() {
        if (viewModel == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                viewModel = new ViewModelProvider((PMDActivity) activity).get(MainActivity.ViewModel.class);
            }
        }
        return viewModel;
    }

    protected long getRoleVersionOfApp(Context context) {
        // getViewModel fills the cached field, so the next line can read viewModel directly.
        if (getViewModel() != null) {
            return viewModel.getRoleVersionOfApp(context);
        }
        PMDUtils.logWarningOnProdButCrashDebug(new IllegalStateException("Trying to query role without a ViewModel"));
        // -1 is the sentinel for an unknown role version.
        return -1L;
    }

    protected InitializedObservable<Long> observeRoleVersionOfApp(Context context) {
        if (getViewModel() != null) {
            return viewModel.observeRoleVersionOfApp(context);
        }
        PMDUtils.logWarningOnProdButCrashDebug(new IllegalStateException("Trying to observe role without a ViewModel"));
        // Falls back to an observable already holding -1, so callers still get a value to read.
        return new InitializedObservable<>(Long.valueOf(-1L));
    }

    protected boolean hasQuery() {
        // The second getViewModel call returns the cached field.
        return getViewModel() != null && getViewModel().hasQuery();
    }

    /**
     * Should be called from this fragment's BroadcastReceiver when it handles a local data change intent
     * to handle common tasks
     */
    protected void onLocalDataChanged(LocalDataChangeIntentHelper intentHelper, Context context,
                                      MainActivityFragmentInterface mafi) {
        // Only a discharge with a positive patient id reaches onPatientDeactivated; an id of 0 or
        // below is skipped.
        if (intentHelper.getWasDischarge()) {
            long patientId = intentHelper.getPatientId();
            if (patientId > 0) {
                onPatientDeactivated(patientId, intentHelper.getDeactivatedCensusGroups(), context);
            }
        }

        if (intentHelper.getDidCreatePatient()) {
            // Uses the interface passed in rather than runActivityAction.
            mafi.closeSearch();
        }
    }

    public MainActivity.MainControlsData getControlsData(Context context) {
        // Default is a fresh, unconfigured controls object; subclasses override it to describe
        // their toolbar and tabs.
        return new MainActivity.MainControlsData();
    }

    /**
     * The click and show hooks below do nothing here; subclasses override only the ones they use.
     */
    protected void onLeftToolbarButtonClicked(Context context){
    }

    protected void onLeftTabClicked(Context context){
    }

    protected void onRightToolbarButtonClicked(Context context){
    }

    protected void onRightTabClicked(Context context) {
    }

    protected void onFabClicked(Context context) {
    }

    protected void onShow() {
    }

    protected void onMessagesSearchBarTextChanged(String message){}

    protected void onMessagesSearchBarClear(){}

    protected void onMessagesSearchBarFocusChange(boolean hasFocus){}

    protected void redrawMainControls() {
        runActivityAction(MainActivityFragmentInterface::redrawControls);
    }

    protected void hideTabs() {
        runActivityAction(MainActivityFragmentInterface::hideTabs);
    }

    protected void showTabs() {
        runActivityAction(MainActivityFragmentInterface::showTabs);
    }

    protected void openSearch(String searchLabel, String query) {
        runActivityAction((MainActivityFragmentInterface mafi) -> mafi.openSearch(searchLabel, query));
    }

    protected void openMessagesSearch(String query) {
        runActivityAction((MainActivityFragmentInterface mafi) -> mafi.openMessagesSearch((query)));
    }

    protected void closeSearch() {
        runActivityAction(MainActivityFragmentInterface::closeSearch);
    }

    protected void onSearchClosed() {}

    protected void onPatientDeactivated(long patientId, long[] deactivatedCensusGroups, Context context) {}

    /**
     * These two hooks maintain isSearchShowing, so an override that skips super leaves the flag
     * stale.
     */
    protected void onSearchShown(Context context) {
        isSearchShowing = true;
    }

    protected void onSearchHidden(Context context) {
        isSearchShowing = false;
    }

    protected boolean isSearchShowing(){
        return isSearchShowing;
    }

    protected InitializedObservable<SearchQuery> observeSearchQuery() {
        MainActivity.ViewModel viewModel = getViewModel();
        if (viewModel != null) {
            return viewModel.observeSearchQuery();
        }
        PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Tried to observe a MainActivity search query without a ViewModel"));
        // Without a ViewModel this yields an initialized observable holding null, so getQuery and
        // the proxy return null.
        return Observable.just((SearchQuery) null).initialized();
    }

    protected void onInitialSyncValidated() {
    }

    private boolean isSearchShowing;

    /**
     * Returns null when the fragment is detached or the activity does not implement the interface.
     */
    protected MainActivityFragmentInterface.ConversationDelegate getConversationDelegate() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivityFragmentInterface) {
            return ((MainActivityFragmentInterface) activity).getConversationDelegate();
        }
        return null;
    }

    protected SearchQueryProxy getQueryProxy() {
        // The proxy re-reads the latest query on each call, whereas getQuery returns the value at
        // the moment of calling.
        return () -> observeSearchQuery().getLast();
    }

    protected SearchQuery getQuery() {
        return observeSearchQuery().getLast();
    }

  /*
  * The following are convenience methods that forward to the MainActivityFragmentInterface via
  * runActivityAction(), sparing every Fragment from repeating the same pattern.
  */

    protected void extendFab() {
        runActivityAction((MainActivityFragmentInterface::extendFab));
    }

    protected void shrinkFab() {
        runActivityAction((MainActivityFragmentInterface::shrinkFab));
    }

    protected void showLeftDrawer(Fragment newFragment) {
        runActivityAction((MainActivityFragmentInterface mafi) -> mafi.showLeftDrawer(newFragment));
    }

    protected void closeLeftDrawer() {
        runActivityAction(MainActivityFragmentInterface::closeLeftDrawer);
    }

    protected MainActivity.SwipeDeactivationHelper getSwipeDeactivationHelper() {
        MainActivity.ViewModel viewModel = getViewModel();
        if (viewModel != null) {
            return viewModel.getSwipeDeactivationHelper();
        }
        return null;
    }

    /**
     * Called when data changes from the server have come down, so any appropriate changes can be made
     * @param authoritativeDataTypes a list of data types that are authoritatively the newest, in that
     *                               no more data changes are expected following this change.
     * @param wasSuccessful whether the sync that brought them down ended successfully
     */
    protected void handleDownloadedChangesToDatatype(List<Integer> authoritativeDataTypes, boolean wasSuccessful) {
    }

    /**
     * @return the NavLocation our parent MainFragment's bottom nav that corresponds to this fragment, if there is one
     */
    protected NavLocation getNavLocation() {
        return null;
    }

    /**
     * The supplier asks the host for the FAB bounds view each time it runs. A Wrapper is used
     * because the lambda cannot assign a local variable.
     */
    private BottomViewSpacerDecoration createFabSpacerDecoration(Context context) {
        return new BottomViewSpacerDecoration(context, () -> {
            final Wrapper<View> fabBoundsView = new Wrapper<>();
            runActivityAction((MainActivityFragmentInterface mafi) -> fabBoundsView.set(mafi.getFabBoundsView()));
            return fabBoundsView.get();
        });
    }

    /**
     * The divider drawable is set on the spacer's divider decoration in every case; that divider
     * is added to the list only when shouldAppendToExisting is true.
     */
    protected void addFabSpacer(RecyclerView recyclerView, boolean shouldAppendToExisting) {
        Context context = recyclerView.getContext();
        BottomViewSpacerDecoration newDecoration = createFabSpacerDecoration(context);
        recyclerView.addItemDecoration(newDecoration);
        newDecoration.getDividerDecoration().setDrawable(ContextCompat.getDrawable(context, R.drawable.list_item_divider));
        if (shouldAppendToExisting) {
            recyclerView.addItemDecoration(newDecoration.getDividerDecoration());
        }
    }

    /**
     * Dragging hides the keyboard, any vertical movement shrinks the FAB, and reaching idle
     * re-evaluates whether to extend it.
     */
    protected RecyclerView.OnScrollListener createFabStateScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // If they're scrolling, hide the keyboard since it doesn't just go away by itself
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    recyclerView.getContext().getSystemService(InputMethodManager.class)
                            .hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateFabExpansionState(recyclerView);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only vertical movement counts; a purely horizontal scroll leaves the FAB alone.
                if (dy != 0) {
                    shrinkFab();
                }
            }
        };
    }

    /**
     * Extends the FAB only when the list is at the top. For example, first fully visible position
     * 0 extends, position 3 shrinks, and NO_POSITION, such as an empty list, extends. A null view
     * logs and shrinks; an unknown layout manager logs and leaves the FAB unchanged.
     */
    protected void updateFabExpansionState(RecyclerView recyclerView) {
        if (recyclerView == null) {
            PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Tried to update FAB expansion state on a null RecyclerView"));
            shrinkFab();
            return;
        }

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            int firstItemPosition = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == 0 || firstItemPosition == RecyclerView.NO_POSITION) {
                extendFab();
            } else {
                shrinkFab();
            }
        } else {
            // The explicit null check makes the message read "null".
            String lmName = (lm == null) ? "null" : lm.toString();
            PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException(("Tried to update FAB expansion state on a RecyclerView with an unrecognized LayoutManager: " + lmName)));
        }
    }
}
