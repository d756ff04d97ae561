/*
 * Shows at most one row in a list adapter: the free-text "Other" entry held in an OtherTextState.
 * The adapter subscribes to the state's changes and, together with the isShow flag, switches
 * between a one-item list and an empty one. Every change re-runs that choice, so the row appears,
 * refreshes or disappears. Taps on the row and on its add button are passed with the state to an
 * OnClickListener, and the text colour and add-button visibility follow the state's selected flag.
 */
package com.fenrolio.android.searchablelists;

import android.view.View;
import android.view.ViewGroup;

import com.fenrolio.android.R;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.util.lazy.LazyColorResource;
import com.raizlabs.coreutils.view.ViewUtils;
import com.raizlabs.universaladapter.ListBasedAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OtherListAdapter extends ListBasedAdapter<OtherTextState, SearchableListItemViewHolder> {

	private OtherTextState otherText;
	/**
	 * showList is a fixed one-element list holding otherText and hideList is always empty.
	 * updateList swaps between them with loadItems.
	 */
	private List<OtherTextState> hideList, showList;
	private boolean isShow, showAddButton;
	private Subscription textSubscription;
	/**
	 * Reported as the id of every position. With hasStableIds returning true, the single row keeps
	 * this id, which defaults to -1.
	 */
	private long itemId = -1;

	private LazyColorResource selectedColor = null;
	private LazyColorResource unselectedColor = null;
	private OnClickListener clickListener;

	public OtherListAdapter(OtherTextState otherText,
							LazyColorResource selectedColor,
							LazyColorResource unselectedColor) {
		this.selectedColor = selectedColor;
		this.unselectedColor = unselectedColor;
		load(otherText);
	}

	public OtherListAdapter(OtherTextState otherText) {
		this(otherText, new LazyColorResource(R.color.ListItem_TextColor_Selected),
				new LazyColorResource(R.color.VisitLists_TextColor_Unselected));
	}

	/**
	 * Replaces the state, rebuilds both lists and unsubscribes from the previous state, so that
	 * state's later changes no longer update this adapter.
	 */
	public void load(OtherTextState otherText) {
		this.otherText = otherText;
		showList = Arrays.asList(otherText);
		hideList = new LinkedList<>();

		if(textSubscription != null) {
			textSubscription.unsubscribe();
		}
		// Subscribes first, then calls updateList once so the list matches the current state right
		// away.
		textSubscription = otherText.observeChanges().subscribe(t -> updateList());
		updateList();
	}

	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
		updateList();
	}

	/**
	 * Does not call updateList, so the change takes effect when rows are next bound.
	 */
	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	@Override
	public long getItemId(int i) {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * If the row is shown and the text is not blank, the list is reloaded when it is empty or
	 * holds a different state object (compared by identity, as after load). Otherwise only row 0
	 * is marked changed so its text and colour redraw. In every other case a non-empty list is
	 * cleared. For example, isShow true with text "  " makes hasValue false, which removes the
	 * row.
	 */
	private void updateList() {
		if(isShow && otherText.hasValue()) {
			if(this.size() == 0 || this.get(0) != otherText) {
				this.loadItems(showList);
			} else {
				this.onItemRangeChanged(0, 1);
			}
		}
		else if(this.size() != 0) {
			this.loadItems(hideList);
		}
	}

	private void onCellClicked(View view) {
		if(clickListener != null) {
			clickListener.onCellClicked(otherText);
		}
	}

	private void onAddClicked(View view) {
		if(clickListener != null) {
			clickListener.onAddClicked(otherText);
		}
	}

	@Override
	protected SearchableListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		SearchableListItemViewHolder holder = new SearchableListItemViewHolder(parent);
		holder.getRootView().setOnClickListener(this::onCellClicked);
		holder.getAddView().setOnClickListener(this::onAddClicked);
		return holder;
	}

	@Override
	protected void onBindViewHolder(SearchableListItemViewHolder holder, OtherTextState item, int itemPosition) {
		// Shows the entry through the Visits_OtherFormat string rather than as raw text.
		final String displayText = holder.getContext().getString(R.string.Visits_OtherFormat, item.getOtherText());
		holder.getNameView().setText(displayText);

		LazyColorResource colorResource = item.isSelected() ? selectedColor : unselectedColor;
		holder.getNameView().setTextColor(colorResource.get(holder.getContext()));

		// The add button shows only when showAddButton is set and the entry is selected.
		ViewUtils.setVisibleOrInvisible(holder.getAddView(), showAddButton && item.isSelected());
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public interface OnClickListener {
		void onCellClicked(OtherTextState otherText);
		void onAddClicked(OtherTextState otherText);
	}

}
