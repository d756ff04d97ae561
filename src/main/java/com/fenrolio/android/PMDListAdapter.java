package com.fenrolio.android;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.database.DatabaseInsertable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;

/**
 * Base class for adapters backing lists of items like ICD codes, CPT codes, etc., with filtering
 * features.
 *
 * Subclasses can override the layout details and (optionally) the tap actions.
 *
 * This class provides filtering by search using the keyboard, moving items matching a search
 * entered by the user to the top of the filtered list, and visually showing the user which items
 * are selected.
 */
public class PMDListAdapter extends MergeAdapter {

  public static final String MULTI_FILTER_ACTION = "pMDMultiFilterSelected";
  public static final String EXTRA_MULTI_FILTER_POSITION = "pMDMultiFilterPosition";


  /**
   * We split the list into two parts -- the matches that start with the string and the ones that
   * just contain it. This lets us show the start-with matches first.
   */
  private final ArrayAdapter<? extends DatabaseInsertable> startsWithAdapter;
  private final ArrayAdapter<? extends DatabaseInsertable> containsAdapter;
  // an item for the "other" catch-all entry type.
  private final ArrayAdapter<? extends DatabaseInsertable> otherAdapter;
  private final boolean hasOther;

  private final List<DatabaseInsertable> filteredStartsWithItems;
  private final List<DatabaseInsertable> filteredContainsItems;
  private final List<DatabaseInsertable> filteredOther;

  private List<? extends DatabaseInsertable> allItemsWithoutFilters;

  private Map<Long, Integer> idToPositionIndex;
  private final ScreenWithFilterableList screen;

  private final Handler uiThread;

  private static final Object globalListScrollingMutex = new Object();
  private static final Object onlyOneSearchRunningAtATime = new Object();
  private static final int COLOR_TEXT = Color.rgb(24, 26, 72);
  private static final int COLOR_SELECTED_TEXT = Color.rgb(0, 0, 200);

  private long userChosenItemId = 0L;
  private int userChosenItemScrollAfterReset = 0;

  private final MutableLong mostRecentSearchStartTime = new MutableLong();
  private final int viewIdForStringMatch;

  public PMDListAdapter(final Handler uiThread, final Context context,
      List<? extends DatabaseInsertable> allItemsWithoutFilters,
      ScreenWithFilterableList screen, boolean hasOther) {
    super();
    this.uiThread = uiThread;
    this.allItemsWithoutFilters = allItemsWithoutFilters;
    buildIdToPositionIndexes();
    this.screen = screen;
    this.hasOther = hasOther;

    // Called from the superclass constructor, so overrides run before subclass fields are set and
    // must return constants.
    this.viewIdForStringMatch = getViewNameLayoutId();

    final int layoutId = getLayoutId();

    this.filteredStartsWithItems = new ArrayList<DatabaseInsertable>(
        this.allItemsWithoutFilters.size());
    this.startsWithAdapter = new ArrayAdapter<DatabaseInsertable>(context, layoutId,
        viewIdForStringMatch, this.filteredStartsWithItems) {
      @Override
      public final long getItemId(int position) {
        DatabaseInsertable x = getItem(position);
        if (x == null) {
          return -1L;
        } else {
          return x.getId();
        }
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        synchronized (PMDListAdapter.globalListScrollingMutex) {
          v = super.getView(position, convertView, parent);
        }
        return PMDListAdapter.this.getViewInternal(this, v, position, convertView, true, context);
      }

      @Override
      public final boolean hasStableIds() {
        return true;
      }
    };
    // The adapters are added in display order: items a term starts, then items that only contain
    // the terms, then the "other" row.
    addAdapter(this.startsWithAdapter);

    this.filteredContainsItems = new ArrayList<DatabaseInsertable>(
        this.allItemsWithoutFilters.size());
    this.containsAdapter = new ArrayAdapter<DatabaseInsertable>(context, layoutId,
        viewIdForStringMatch, this.filteredContainsItems) {
      @Override
      public final long getItemId(int position) {
        DatabaseInsertable x = getItem(position);
        if (x == null) {
          return -1L;
        } else {
          return x.getId();
        }
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        synchronized (PMDListAdapter.globalListScrollingMutex) {
          v = super.getView(position, convertView, parent);
        }
        return PMDListAdapter.this.getViewInternal(this, v, position, convertView, true, context);
      }

      @Override
      public final boolean hasStableIds() {
        return true;
      }
    };
    addAdapter(this.containsAdapter);

    this.filteredOther = new ArrayList<DatabaseInsertable>(1);
    this.otherAdapter = new ArrayAdapter<DatabaseInsertable>(context, layoutId,
        viewIdForStringMatch, this.filteredOther) {
      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        synchronized (PMDListAdapter.globalListScrollingMutex) {
          v = super.getView(position, convertView, parent);
        }
        return PMDListAdapter.this.getViewInternal(this, v, position, convertView, false, context);
      }

      // The only row here is the synthetic "other" entry, whose id is always 1.
      @Override
      public final long getItemId(int position) {
        // only 1 item so we can precompute this
        return 1L;
      }

      @Override
      public final boolean hasStableIds() {
        return true;
      }
    };
    addAdapter(this.otherAdapter);
  }

  /*
   * Rebuilds the ID-to-position index of the unfiltered list. If you replace the allItems list,
   * you MUST call this afterward.
   */
  private final void buildIdToPositionIndexes() {
    final Map<Long, Integer> map = new HashMap<Long, Integer>(allItemsWithoutFilters.size());
    for (int i = 0; i < allItemsWithoutFilters.size(); i++) {
      DatabaseInsertable item = allItemsWithoutFilters.get(i);
      // Ids of 0 or less are never indexed, so getPositionForId returns -1 for them.
      if (item != null && item.getId() > 0L) {
        map.put(Long.valueOf(item.getId()), Integer.valueOf(i));
      }
    }
    this.idToPositionIndex = map;
  }

  private final View getViewInternal(ArrayAdapter<?> adapter, View v, int position,
      View convertView, boolean renderOther, Context context) {
    final DatabaseInsertable item;
    synchronized (PMDListAdapter.globalListScrollingMutex) {
      item = (DatabaseInsertable) adapter.getItem(position);
    }

    // reuse the cached ViewHolder, creating one on first use
    ViewHolder holder = (ViewHolder) v.getTag();
    if (holder == null) {

      TextView groupName = (TextView) v.findViewById(R.id.contact_item_type);
      TextView textView = (TextView) v.findViewById(this.viewIdForStringMatch);
      LinearLayout itemNameRow = (LinearLayout) v.findViewById(R.id.contact_item_name_row);
      TextView itemDetails = (TextView) v.findViewById(R.id.contact_item_practice_names);
      ImageView plusIcon = (ImageView) v.findViewById(R.id.charge_item_add);
      // Never looked up, so holder.checkBox is always null.
      CheckBox checkBox = null;
      TextView isProvider = (TextView) v.findViewById(R.id.contact_item_is_provider);
      TextView isPending = (TextView) v.findViewById(R.id.contact_item_is_pending);
      LinearLayout contactImage = (LinearLayout) v.findViewById(R.id.contact_item_container);
      ImageView tapImage = (ImageView) v.findViewById(R.id.contact_item_tap_image);

      holder = new ViewHolder(checkBox, groupName, textView, itemNameRow, itemDetails, plusIcon,
          isProvider, isPending, contactImage, tapImage);
      v.setTag(holder);
    }

    final View chargeRightHandTapArea = v.findViewById(R.id.charge_right_hand_tap_area_layout);

    if (chargeRightHandTapArea != null) {
      // A new listener on every bind, because a recycled view may now show a different item.
      chargeRightHandTapArea.setOnClickListener(new ChargeRightHandTapAreaListener(item, item
          .stringToSearch()));
    }

    final View diagnosisRightHandTapArea = v
        .findViewById(R.id.diagnosis_right_hand_tap_area_layout);

    if (diagnosisRightHandTapArea != null) {
      if (item instanceof DiagnosisCode) {
        diagnosisRightHandTapArea
            .setOnClickListener(new DiagnosisRightHandTapAreaListener(
                ((DiagnosisCode) item).getName(), ((DiagnosisCode) item).getLongName(), false));

      } else {
        diagnosisRightHandTapArea.setOnClickListener(new DiagnosisRightHandTapAreaListener(item
            .toString(), item.stringToSearch(), true));
      }
    }

    // Id 1 marks an "other" entry.
    final boolean other = item.getId() == 1L;

    final StringBuilder buff = new StringBuilder(StringUtils.trim(item.toString()));

    // In the other adapter (renderOther false) an id-1 row is never highlighted and gets no ": "
    // suffix.
    if (screen.isItemSelected(item) && (!other || renderOther)) {
      holder.itemName.setTextColor(COLOR_SELECTED_TEXT);
      if (holder.plusIcon != null) {
        holder.plusIcon.setVisibility(View.VISIBLE);
      }
    } else {
      holder.itemName.setTextColor(COLOR_TEXT);
      if (holder.plusIcon != null) {
        holder.plusIcon.setVisibility(View.GONE);
      }
    }

    if (renderOther && other) {
      buff.append(": ");
      buff.append(screen.getOtherText());
    }

    holder.itemName.setText(buff);

    return v;
  }

  /**
   * Replaces the underlying items (if a new list is given) and re-runs the filter for the given
   * search in the background.
   */
  public final void underlyingDataChanged(List<? extends DatabaseInsertable> allItemsWithoutFilters,
      String currentSearch) {
    // no need for a mutex here at this level. that will be handled in "performFiltering"
    if (allItemsWithoutFilters != null) {
      this.allItemsWithoutFilters = allItemsWithoutFilters;
      buildIdToPositionIndexes();

    }
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        performFiltering(currentSearch);
        return null;
      }
    }.execute();
  }

  /**
   * Splits the unfiltered items into those where a search term starts the item text, those that
   * merely contain all search terms, and the "other" entry, then posts the result to the UI thread.
   */
  protected final void performFiltering(final CharSequence constraint) {

    // Static lock: filtering runs one at a time across all instances, not just this one.
    synchronized (PMDListAdapter.onlyOneSearchRunningAtATime) {

      // Stamped inside the lock, so a later search always gets a time at least as large. Two
      // searches in the same millisecond both publish, because the stale check uses a strict
      // less-than.
      final long thisSearchStartTime = System.currentTimeMillis();
      mostRecentSearchStartTime.setValue(thisSearchStartTime);

      final String rawSearchString = PMDUtils.notNull(constraint);
      // Commas work as separators, so "flu,shot" is searched as "flu shot".
      final String spacesInsteadOfCommas = StringUtils.replaceChars(rawSearchString, ',', ' ');
      final String currentSearch = PMDUtils.standardizeSearchString(spacesInsteadOfCommas);

      // A blank search lists every item with id above 1 in "contains", with nothing in "starts".
      final boolean hasFilterText = !StringUtils.isBlank(currentSearch);
      final String[] constraints = StringUtils.split(currentSearch, ' ');

      // startsWith and contains
      final List<DatabaseInsertable> starts = new ArrayList<DatabaseInsertable>(
          allItemsWithoutFilters.size());

      final List<DatabaseInsertable> contains = new ArrayList<DatabaseInsertable>(
          allItemsWithoutFilters.size());

      // just 1 element here. the list just makes life easier.
      final List<DatabaseInsertable> other = new ArrayList<DatabaseInsertable>(
          1);

      for (DatabaseInsertable item : allItemsWithoutFilters) {
        final long itemId = item.getId();
        // Id 0 and 1 rows go only to "contains", and only when there is other text and no search.
        if (itemId <= 1L) {
          /*
           * Items with id <= 1 are only shown when there is "other" text and no search, and then
           * in "contains" mode.
           */
          if (!StringUtils.isBlank(screen.getOtherText()) && !hasFilterText) {
            contains.add(item);
          }
          continue;
        }

        if (hasFilterText) {

          final String currentSearchStripped = StringUtils.trim(item.stringToSearch());

          boolean constraintResult = true;
          boolean hasStartsWithResult = false;
          // this item must match ALL constraints
          // to be present
          for (String c : constraints) {
            // A term may match anywhere. If any term sits at index 0 the item goes to "starts".
            // For "flu shot": "Flu shot" and "Shot for flu" go to starts, "Annual flu shot" to
            // contains, and "Flu vaccine" is dropped.
            int startsAt = StringUtils.indexOfIgnoreCase(currentSearchStripped, c);
            if (startsAt < 0) {
              constraintResult = false;
              break;
            } else if (startsAt == 0) {
              hasStartsWithResult = true;
            }
          }

          if (constraintResult) {

            if (hasStartsWithResult) {
              starts.add(item);
            } else {
              contains.add(item);
            }
          }

        } else {
          // add this always.
          contains.add(item);
        }

      }

      // The synthetic row shows the raw search, before comma replacement and standardizing. It
      // cannot be inserted or deleted: both queries throw.
      if (hasOther && hasFilterText) {
        other.add(new DatabaseInsertable() {

          @Override
          public final String toString() {
            return "Other: " + rawSearchString;
          }

          @Override
          public final long getId() {
            return 1L;
          }

          @Override
          public final void prepareInsertQuery(SQLiteStatement statement) {
            throw new NotImplementedException();
          }

          @Override
          public final void prepareDeleteQuery(SQLiteStatement statement) {
            throw new NotImplementedException();
          }

          @Override
          public final String stringToSearch() {
            return toString();
          }

        });
      }

      // Capacity 2, but three lists are added. publishResults reads them by index: 0 starts, 1
      // contains, 2 other.
      final List<List<? extends DatabaseInsertable>> starsWithAndContains = new ArrayList<List<? extends DatabaseInsertable>>(
          2);
      starsWithAndContains.add(starts);
      starsWithAndContains.add(contains);
      starsWithAndContains.add(other);

      /*
       * Perform the publish on the UI thread. publishResults throws away results that are older
       * than the newest search.
       */
      uiThread.post(new Runnable() {

        @Override
        public final void run() {

          PMDListAdapter.this.publishResults(starsWithAndContains, thisSearchStartTime);
        }

      });
    }
  }

  /*
   * Update the adapter contents with the filter results, unless a newer search has started.
   */
  protected final void publishResults(List<List<? extends DatabaseInsertable>> results,
      long searchStartTime) {

    // Results from a search older than the latest one are dropped, so a slow earlier filter cannot
    // overwrite a newer one.
    if (searchStartTime < mostRecentSearchStartTime.longValue()) {
      return;
    }

    final List<? extends DatabaseInsertable> starts = results.get(0);
    final List<? extends DatabaseInsertable> contains = results.get(1);
    final List<? extends DatabaseInsertable> other = results.get(2);

    // The same lock guards getView, so a row is never read while the lists are cleared and
    // refilled.
    synchronized (PMDListAdapter.globalListScrollingMutex) {

      // now add them all to the startsWithAdapter
      this.filteredStartsWithItems.clear();
      this.filteredStartsWithItems.addAll(starts);

      // now add them all to the containsAdapter
      this.filteredContainsItems.clear();
      this.filteredContainsItems.addAll(contains);

      // now add them all to otherAdapter
      this.filteredOther.clear();
      this.filteredOther.addAll(other);

      // now update
      this.notifyDataSetChanged();

      /*
       * Scroll back to the item the user chose, if any; otherwise scroll to the top.
       */
      if (userChosenItemId > 0L) {
        // The position comes from the adapter now attached to the list view, not necessarily this
        // one.
        PMDListAdapter adapter = (PMDListAdapter) screen.getListView().getAdapter();
        final int selectedItemPosition = adapter.getPositionForId(userChosenItemId);
        if (selectedItemPosition >= 0) {
          // Places the row one above the chosen item at the remembered offset. Position 5 selects
          // row 4, and position 0 stays at row 0.
          screen.getListView().setSelectionFromTop(Math.max(0, selectedItemPosition - 1),
              userChosenItemScrollAfterReset);
        }
        // One-shot: after this publish the next one scrolls to the top again.
        userChosenItemId = 0L;
        userChosenItemScrollAfterReset = 0;
      } else {
        screen.getListView().setSelection(0);
      }
    }
  }

  /**
   * Returns the position of the item with the given id in the unfiltered list, rebuilding the index
   * once if it is missing, or -1 if it is not found.
   */
  public final int getPositionForId(long id) {
    // On a miss the index is rebuilt once, in case the item list was replaced without a rebuild.
    // Only positions in the unfiltered list are returned.
    Integer I = idToPositionIndex.get(id);
    if (I == null) {
      this.buildIdToPositionIndexes();
      I = idToPositionIndex.get(id);
      if (I == null) {
        return -1;
      } else {
        return I.intValue();
      }
    } else {
      return I;
    }
  }

  /**
   * Remembers the item the user chose and its view's offset, so that the next published filter
   * result scrolls back to it. This is one-time-use and is reset after the next publish.
   *
   * @param id the id of the chosen item
   * @param pmdListItemLayout the list item view whose top offset is kept
   */
  public final void setChangingFilterBecauseUserChoseAnItem(long id,
      View pmdListItemLayout) {
    this.userChosenItemId = id;
    // Top offset in pixels of the tapped row within its parent. It becomes the offset passed to
    // setSelectionFromTop.
    this.userChosenItemScrollAfterReset = pmdListItemLayout.getTop();
  }

  /**
   * Any field may be null when the layout lacks that id, except itemName. getViewInternal uses
   * itemName without a check, so the name view id must exist in the layout.
   */
  protected static final class ViewHolder {

    /**
     * Used for grouping.
     */
    protected final TextView itemGroupName;

    protected final TextView itemName;

    protected final TextView itemDetails;

    protected final LinearLayout itemNameRow;

    protected final CheckBox checkBox;

    protected final ImageView plusIcon;

    protected final TextView isProvider;

    protected final TextView isPending;

    protected final LinearLayout itemContainer;

    protected final ImageView contactIButton;

    protected ViewHolder(CheckBox checkBox, TextView itemGroupName, TextView itemName,
        LinearLayout itemNameRow, TextView itemDetails, ImageView plusIcon, TextView isProvider,
        TextView isPending, LinearLayout itemContainer, ImageView contactImage) {
      this.checkBox = checkBox;
      this.itemGroupName = itemGroupName;
      this.itemName = itemName;
      this.itemNameRow = itemNameRow;
      this.itemDetails = itemDetails;
      this.plusIcon = plusIcon;
      this.isProvider = isProvider;
      this.isPending = isPending;
      this.itemContainer = itemContainer;
      this.contactIButton = contactImage;
    }
  }

  protected int getLayoutId() {
    return R.layout.list_item;
  }

  protected int getViewNameLayoutId() {
    return R.id.list_item_name;
  }

  /**
   * Called when a row's diagnosis tap area is tapped. isOther is true when the item is not a
   * DiagnosisCode.
   */
  protected void rightHandTapAreaForDiagnosisTapped(String shortName, String longName,
      boolean isOther) {
    // override for behavior
  }

  /**
   * Called only when the tapped item is currently selected.
   */
  protected void rightHandTapAreaTapped(long itemId, String longName) {
    // override for behavior
  }

  protected final class DiagnosisRightHandTapAreaListener implements View.OnClickListener {

    final String longName;

    final String shortName;

    final boolean isOther;

    public DiagnosisRightHandTapAreaListener(String shortName, String longName, boolean isOther) {
      super();
      this.longName = longName;
      this.shortName = shortName;
      this.isOther = isOther;
    }

    @Override
    public void onClick(View v) {
      rightHandTapAreaForDiagnosisTapped(shortName, longName, isOther);
    }

  }

  protected final class ChargeRightHandTapAreaListener implements View.OnClickListener {

    final DatabaseInsertable item;

    final String longName;

    public ChargeRightHandTapAreaListener(DatabaseInsertable item, String longName) {
      super();
      this.item = item;
      this.longName = longName;
    }

    @Override
    public void onClick(View v) {

      // Taps on rows that are not selected are ignored.
      if (screen.isItemSelected(item)) {
        rightHandTapAreaTapped(item.getId(), longName);
      }
    }

  }

}
