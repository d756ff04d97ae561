/*
 * Shows the census groups the user can access as a searchable single-choice list in a full-screen
 * bottom sheet, and saves the chosen group as the census filter. onViewCreated builds the
 * selection list once from the census settings' filter options and preselects the currently
 * selected group. It then hands the list to a RadioButtonAdapter attached to the picker layout.
 * Typing in the search field reloads the adapter with a case-insensitive substring filter of that
 * same full list, and the clear button empties the field, which restores the full list. Picking an
 * item stores its id in the settings and dismisses the sheet.
 */
package com.fenrolio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenrolio.android.census.CensusFilterOptions;
import com.fenrolio.android.census.CensusFilterSelection;
import com.fenrolio.android.census.CensusSettingsManager;
import com.fenrolio.android.census.RadioButtonAdapter;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CensusSettingBottomSheet extends BottomSheetDialogFragment {

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "CensusSettingBottomSheet");

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CensusSettingBottomSheet() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_census_setting_bottom_sheet, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The full-screen setup is tied to the show event, so it runs each time the dialog is
        // displayed rather than once at creation.
        dialog.setOnShowListener(PMDUiUtils::configureBottomSheetAsFullScreen);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewHolder viewHolder = new ViewHolder(view);

        CensusSettingsManager settings = Singletons.getCensusSettings();

        Group selectedCensusGroup = settings.getFilterSelectionLoader().getSelectedCensusGroup();

        RadioButtonAdapter<CensusFilterSelection> adapter = new RadioButtonAdapter<>(CensusFilterSelection::getDisplayName);

        // With no group selected yet, the list starts with nothing checked.
        if (selectedCensusGroup != null) {
            adapter.setSelectedItem(new CensusFilterSelection(selectedCensusGroup));
        }

        // itemList is built once and kept as the unfiltered source. Every search filters this
        // list, not the adapter's current contents, so deleting characters widens the results
        // again.
        List<CensusFilterSelection> itemList =
                createSelectionList(settings.getFilterOptions());

        adapter.loadItems(itemList);

        // Runs on each selection change: the chosen id is saved in the settings first, then the
        // sheet closes.
        adapter.getSelectedItemChangedObservable().subscribe(
                item -> {
                    settings.setSelectedCensusGroupId(item.getId());
                    dismiss();
                }
        );

        viewHolder.searchClearButton.setOnClickListener(x -> {
            // Setting the text to empty also fires afterTextChanged, which reloads the full list.
            viewHolder.searchEditText.setText("");

            PMDUiUtils.dismissKeyboard(getContext(), viewHolder.searchEditText);
        });

        viewHolder.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every edit and filters itemList again from scratch; e.g. typing "i"
                // then "c" first keeps names containing "i", then names containing "ic".
                adapter.loadItems(filter(itemList, s.toString()));
            }
        });

        // Attaches the adapter to pickerList.
        UniversalConverterFactory.create(adapter, viewHolder.pickerList);
    }

    /**
     * Returns the items whose display name contains query, ignoring case, in their original order.
     * A blank query (null, empty or only whitespace) returns the same list object unfiltered. E.g.
     * the query "icu" keeps "North ICU" and drops "Ward 3".
     */
    private List<CensusFilterSelection> filter(List<CensusFilterSelection> items, String query) {

        if (StringUtils.isBlank(query)) {
            return items;
        } else {
            List<CensusFilterSelection> list = new ArrayList<>();

            for (CensusFilterSelection item : items) {

                if (StringUtils.containsIgnoreCase(item.getDisplayName(), query)) {
                    list.add(item);
                }
            }

            return list;
        }
    }

    /**
     * Wraps each accessible group from the filter options in a CensusFilterSelection, keeping
     * their order; with no groups the result is an empty list.
     */
    private List<CensusFilterSelection> createSelectionList(CensusFilterOptions filterOptions) {
        List<CensusFilterSelection> result = new ArrayList<>();

        for (Group group : filterOptions.getAccessibleGroups()) {
            result.add(new CensusFilterSelection(group));
        }

        return result;
    }

    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.fragment_censusSettingBottomSheet_pickerList)
        LinearLayout pickerList;

        @BindView(R.id.fragment_censusSettingBottomSheet_searchEditText)
        EditText searchEditText;

        @BindView(R.id.fragment_censusSettingBottomSheet_searchClearButton)
        ImageButton searchClearButton;

        public ViewHolder(View view) {
            super(view);
        }
    }

}
