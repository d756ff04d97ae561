/*
 * Logs searchable_list events, each with a list_type label taken from the DataType and an action.
 * Item selection adds whether a search query was active, and back navigation records which control
 * was used.
 */
package com.fenrolio.android.analytics;

import com.fenrolio.android.data.DataType;

public class SearchableListEvents {

	private final AnalyticsDelegate delegate;

	SearchableListEvents(AnalyticsDelegate delegate) {
		this.delegate = delegate;
	}

	public void shown(DataType dataType) {
		logAction("shown", dataType).commit();
	}

	public void itemSelected(boolean hasSearchQuery, DataType dataType) {
		logAction("item_selected", dataType)
				.put("has_search_query", hasSearchQuery)
				.commit();
	}

	/**
	 * true is logged as software_up and false as hardware_back.
	 */
	public void navigateBack(boolean backByUpButton, DataType dataType) {
		logAction("navigate_back", dataType)
				.put("button_source", backByUpButton ? "software_up" : "hardware_back")
				.commit();
	}

	private EventBuilder logAction(String action, DataType dataType) {
		return new EventBuilder(delegate, "searchable_list")
				.put("list_type", DataType.getAnalyticsLabelOrUnknown(dataType))
				.put("action", action);
	}
}
