package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;

/**
 * Every field is final and set only by the constructor, so a binding keeps pointing at the same
 * views for as long as it lives.
 */
public final class FragmentCensusApptsBaseBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button fragmentCensusAddFilterButton;

  @NonNull
  public final LinearLayout fragmentCensusApptsBaseDateContainer;

  @NonNull
  public final ViewPager2 fragmentCensusApptsBaseDatePager;

  @NonNull
  public final LinearLayout fragmentCensusCreatePatientLayout;

  @NonNull
  public final TextView fragmentCensusDateBar;

  @NonNull
  public final LinearLayout fragmentCensusFiltersContainer;

  @NonNull
  public final HorizontalScrollView fragmentCensusFiltersScrollView;

  /**
   * Bound separately from fragmentCensusPatientUploadStatusesRecyclerView, which is also a
   * RecyclerView. Each lookup returns the first match for its id, so the two need different ids to
   * get different views.
   */
  @NonNull
  public final RecyclerView fragmentCensusList;

  @NonNull
  public final ProgressBar fragmentCensusLoading;

  @NonNull
  public final TextView fragmentCensusNoResults;

  @NonNull
  public final LinearLayout fragmentCensusNoResultsWithFilters;

  @NonNull
  public final TextView fragmentCensusNoneMatchingByMrnTextView;

  @NonNull
  public final LinearLayout fragmentCensusPatientAttachmentUploadCountsContainer;

  @NonNull
  public final LinearLayout fragmentCensusPatientAttachmentUploadCountsDetailContainer;

  @NonNull
  public final TextView fragmentCensusPatientAttachmentUploadCountsToggle;

  @NonNull
  public final RecyclerView fragmentCensusPatientUploadStatusesRecyclerView;

  @NonNull
  public final TextView fragmentCensusStartSearchingMessage;

  @NonNull
  public final TextView fragmentCensusStillUploadingCount;

  /**
   * Typed as the app's SwipeToRefreshSyncLayout, so the view under fragment_census_swipeRefresh
   * must be of that class for the assignment in bind to succeed.
   */
  @NonNull
  public final SwipeToRefreshSyncLayout fragmentCensusSwipeRefresh;

  @NonNull
  public final TextView fragmentCensusUploadErrorCount;

  /**
   * Private and called only from bind, after every argument has been checked as non-null.
   */
  private FragmentCensusApptsBaseBinding(@NonNull FrameLayout rootView,
      @NonNull Button fragmentCensusAddFilterButton,
      @NonNull LinearLayout fragmentCensusApptsBaseDateContainer,
      @NonNull ViewPager2 fragmentCensusApptsBaseDatePager,
      @NonNull LinearLayout fragmentCensusCreatePatientLayout, @NonNull TextView fragmentCensusDateBar,
      @NonNull LinearLayout fragmentCensusFiltersContainer,
      @NonNull HorizontalScrollView fragmentCensusFiltersScrollView,
      @NonNull RecyclerView fragmentCensusList, @NonNull ProgressBar fragmentCensusLoading,
      @NonNull TextView fragmentCensusNoResults,
      @NonNull LinearLayout fragmentCensusNoResultsWithFilters,
      @NonNull TextView fragmentCensusNoneMatchingByMrnTextView,
      @NonNull LinearLayout fragmentCensusPatientAttachmentUploadCountsContainer,
      @NonNull LinearLayout fragmentCensusPatientAttachmentUploadCountsDetailContainer,
      @NonNull TextView fragmentCensusPatientAttachmentUploadCountsToggle,
      @NonNull RecyclerView fragmentCensusPatientUploadStatusesRecyclerView,
      @NonNull TextView fragmentCensusStartSearchingMessage,
      @NonNull TextView fragmentCensusStillUploadingCount,
      @NonNull SwipeToRefreshSyncLayout fragmentCensusSwipeRefresh,
      @NonNull TextView fragmentCensusUploadErrorCount) {
    this.rootView = rootView;
    this.fragmentCensusAddFilterButton = fragmentCensusAddFilterButton;
    this.fragmentCensusApptsBaseDateContainer = fragmentCensusApptsBaseDateContainer;
    this.fragmentCensusApptsBaseDatePager = fragmentCensusApptsBaseDatePager;
    this.fragmentCensusCreatePatientLayout = fragmentCensusCreatePatientLayout;
    this.fragmentCensusDateBar = fragmentCensusDateBar;
    this.fragmentCensusFiltersContainer = fragmentCensusFiltersContainer;
    this.fragmentCensusFiltersScrollView = fragmentCensusFiltersScrollView;
    this.fragmentCensusList = fragmentCensusList;
    this.fragmentCensusLoading = fragmentCensusLoading;
    this.fragmentCensusNoResults = fragmentCensusNoResults;
    this.fragmentCensusNoResultsWithFilters = fragmentCensusNoResultsWithFilters;
    this.fragmentCensusNoneMatchingByMrnTextView = fragmentCensusNoneMatchingByMrnTextView;
    this.fragmentCensusPatientAttachmentUploadCountsContainer = fragmentCensusPatientAttachmentUploadCountsContainer;
    this.fragmentCensusPatientAttachmentUploadCountsDetailContainer = fragmentCensusPatientAttachmentUploadCountsDetailContainer;
    this.fragmentCensusPatientAttachmentUploadCountsToggle = fragmentCensusPatientAttachmentUploadCountsToggle;
    this.fragmentCensusPatientUploadStatusesRecyclerView = fragmentCensusPatientUploadStatusesRecyclerView;
    this.fragmentCensusStartSearchingMessage = fragmentCensusStartSearchingMessage;
    this.fragmentCensusStillUploadingCount = fragmentCensusStillUploadingCount;
    this.fragmentCensusSwipeRefresh = fragmentCensusSwipeRefresh;
    this.fragmentCensusUploadErrorCount = fragmentCensusUploadErrorCount;
  }

  /**
   * Returns the FrameLayout that bind received. This is the view a caller attaches or hands to a
   * fragment.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach. The root is detached and carries no container
   * layout params, so the caller is responsible for adding it.
   */
  @NonNull
  public static FragmentCensusApptsBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCensusApptsBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so parent only supplies layout params. The
    // explicit addView below does the attach, and that needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_census_appts_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCensusApptsBaseBinding bind(@NonNull View rootView) {
    // Looks up each required child view; a missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.fragment_census_addFilterButton;
      // findChildViewById searches the root's descendants, and its result takes this variable's
      // type. A view of another class under this id therefore throws ClassCastException here
      // rather than producing the missing-view error.
      Button fragmentCensusAddFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusAddFilterButton == null) {
        break missingId;
      }

      id = R.id.fragment_censusApptsBase_dateContainer;
      LinearLayout fragmentCensusApptsBaseDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusApptsBaseDateContainer == null) {
        break missingId;
      }

      id = R.id.fragment_censusApptsBase_datePager;
      // ViewPager2 is the androidx pager, so the layout must declare that class under
      // fragment_censusApptsBase_datePager, not the older ViewPager.
      ViewPager2 fragmentCensusApptsBaseDatePager = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusApptsBaseDatePager == null) {
        break missingId;
      }

      id = R.id.fragment_census_createPatientLayout;
      LinearLayout fragmentCensusCreatePatientLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusCreatePatientLayout == null) {
        break missingId;
      }

      id = R.id.fragment_census_dateBar;
      TextView fragmentCensusDateBar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusDateBar == null) {
        break missingId;
      }

      id = R.id.fragment_census_filtersContainer;
      LinearLayout fragmentCensusFiltersContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusFiltersContainer == null) {
        break missingId;
      }

      id = R.id.fragment_census_filtersScrollView;
      HorizontalScrollView fragmentCensusFiltersScrollView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusFiltersScrollView == null) {
        break missingId;
      }

      // Example: if only fragment_census_list is absent, the seven lookups before it succeed. The
      // break leaves id holding fragment_census_list, and the twelve lookups after it never run.
      id = R.id.fragment_census_list;
      RecyclerView fragmentCensusList = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusList == null) {
        break missingId;
      }

      id = R.id.fragment_census_loading;
      ProgressBar fragmentCensusLoading = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusLoading == null) {
        break missingId;
      }

      id = R.id.fragment_census_noResults;
      TextView fragmentCensusNoResults = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusNoResults == null) {
        break missingId;
      }

      id = R.id.fragment_census_noResultsWithFilters;
      LinearLayout fragmentCensusNoResultsWithFilters = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusNoResultsWithFilters == null) {
        break missingId;
      }

      id = R.id.fragment_census_noneMatchingByMrnTextView;
      TextView fragmentCensusNoneMatchingByMrnTextView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusNoneMatchingByMrnTextView == null) {
        break missingId;
      }

      id = R.id.fragment_census_patientAttachmentUploadCountsContainer;
      LinearLayout fragmentCensusPatientAttachmentUploadCountsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusPatientAttachmentUploadCountsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_census_patientAttachmentUploadCountsDetailContainer;
      LinearLayout fragmentCensusPatientAttachmentUploadCountsDetailContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusPatientAttachmentUploadCountsDetailContainer == null) {
        break missingId;
      }

      id = R.id.fragment_census_patientAttachmentUploadCountsToggle;
      TextView fragmentCensusPatientAttachmentUploadCountsToggle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusPatientAttachmentUploadCountsToggle == null) {
        break missingId;
      }

      // The second RecyclerView; see the note on the field about keeping its id distinct from
      // fragment_census_list.
      id = R.id.fragment_census_patientUploadStatusesRecyclerView;
      RecyclerView fragmentCensusPatientUploadStatusesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusPatientUploadStatusesRecyclerView == null) {
        break missingId;
      }

      id = R.id.fragment_census_startSearchingMessage;
      TextView fragmentCensusStartSearchingMessage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusStartSearchingMessage == null) {
        break missingId;
      }

      id = R.id.fragment_census_stillUploadingCount;
      TextView fragmentCensusStillUploadingCount = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusStillUploadingCount == null) {
        break missingId;
      }

      // The lookup's result is assigned to the app's own layout class. A different view class here
      // fails with ClassCastException even though the id is present.
      id = R.id.fragment_census_swipeRefresh;
      SwipeToRefreshSyncLayout fragmentCensusSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.fragment_census_uploadErrorCount;
      TextView fragmentCensusUploadErrorCount = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCensusUploadErrorCount == null) {
        break missingId;
      }

      // The root cast comes after all twenty lookups. A root that is not a FrameLayout therefore
      // fails with ClassCastException only once every child has been found.
      return new FragmentCensusApptsBaseBinding((FrameLayout) rootView,
          fragmentCensusAddFilterButton, fragmentCensusApptsBaseDateContainer,
          fragmentCensusApptsBaseDatePager, fragmentCensusCreatePatientLayout, fragmentCensusDateBar,
          fragmentCensusFiltersContainer, fragmentCensusFiltersScrollView, fragmentCensusList,
          fragmentCensusLoading, fragmentCensusNoResults, fragmentCensusNoResultsWithFilters,
          fragmentCensusNoneMatchingByMrnTextView, fragmentCensusPatientAttachmentUploadCountsContainer,
          fragmentCensusPatientAttachmentUploadCountsDetailContainer,
          fragmentCensusPatientAttachmentUploadCountsToggle,
          fragmentCensusPatientUploadStatusesRecyclerView, fragmentCensusStartSearchingMessage,
          fragmentCensusStillUploadingCount, fragmentCensusSwipeRefresh, fragmentCensusUploadErrorCount);
    }
    // id is still the id of the lookup that broke out. getResourceName expands it to a
    // package:type/entry name, so a missing list yields a message ending in
    // id/fragment_census_list.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries that name and no binding is returned, so callers never receive a
    // partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
