/*
 * Shows a searchable list of contacts through one ArrayAdapter wrapped in a MergeAdapter, with a
 * category header on each row that starts a new category. The full list lives in allContacts.
 * Filtering runs under a static lock on a copy of allContacts, splits the matches into top and mid
 * scorers, and posts them to the UI thread. There, publishResults rebuilds filteredContacts (the
 * inner adapter's backing list), sorts it and notifies the list. The static
 * globalContactScrollMutex keeps getView and publishResults from reading and rebuilding
 * filteredContacts at the same moment. Subclasses can swap the layout and view ids and react to
 * taps on the right-hand area.
 */
package com.fenrolio.android;

import android.content.Context;
import android.graphics.Color;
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
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * List adapter for a {@link ScreenWithFilterableList} that contains {@link Contact}s.
 */
public class PMDListAdapterForContacts extends MergeAdapter {

    /**
     * Name colour for rows that the screen does not report as selected; COLOR_SELECTED_TEXT is
     * used for selected rows.
     */
    private static final int COLOR_TEXT = Color.rgb(24, 26, 72);
    private static final int COLOR_SELECTED_TEXT = Color.rgb(0, 0, 200);
    /**
     * The lock is static, so it is shared by every instance; it makes getView's count and item
     * reads see a list that publishResults is not halfway through rebuilding.
     */
    private static final Object globalContactScrollMutex = new Object();
    // Only one search runs at a time.
    private static final Object onlyOneSearchRunningAtATime = new Object();
    /**
     * Backing list of contactsAdapter. publishResults mutates it in place, so the adapter sees new
     * results without being rebuilt.
     */
    private final ArrayList<Contact> filteredContacts;
    /**
     * Unfiltered source list. Each filter run copies it first, so later replacement does not
     * disturb a search already in progress.
     */
    private final ArrayList<Contact> allContacts;
    private final ArrayAdapter<Contact> contactsAdapter;

    /**
     * Filtering may run on a background thread, so results are posted through this handler.
     */
    private final Handler uiThread = Threading.getUiHandler();
    private final ScreenWithFilterableList screen;

    /**
     * Read on every bind; setting it does not call notifyDataSetChanged, so rows already on screen
     * keep their old checkbox visibility until they are redrawn.
     */
    private boolean showCheckboxes;

    public void setShowCheckboxes(boolean showCheckboxes) {
        this.showCheckboxes = showCheckboxes;
    }

    /**
     * Both lists start as copies of the input, so every contact shows before any filter has run.
     */
    public PMDListAdapterForContacts(Context context, ScreenWithFilterableList screen, List<Contact> listOfContacts) {
        this.screen = screen;
        this.allContacts = new ArrayList<>(listOfContacts);
        this.filteredContacts = new ArrayList<>(listOfContacts);
        // Read once per adapter; getView uses it only to dim CONTACT_PRACTICE rows, looking up
        // entries by the contact's messaging id parsed as a Long.
        final Map routers = DatabaseHelper.get().getGroups().getActiveContactPracticeGroups(context);
        // ArrayAdapter inflates getLayoutId() and writes each contact's toString into the
        // getViewNameLayoutId text view; getView then overwrites that text with getName.
        contactsAdapter = new ArrayAdapter<Contact>(context, getLayoutId(),
                getViewNameLayoutId(), filteredContacts) {

            // A null item maps to -1; any other item maps to its contact id.
            @Override
            public final long getItemId(int position) {
                Contact item = getItem(position);
                if (item == null) {
                    return -1;
                }
                return item.getId();
            }

            // Stable ids let the list keep track of rows by contact id across
            // notifyDataSetChanged.
            @Override
            public final boolean hasStableIds() {
                return true;
            }

            /** {@inheritDoc} */
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                // The position may be past the end of the list after a search has shrunk it.
                // Filtration is done in a background thread, so strive to get through this quickly.
                View view;
                Contact contact;
                // Count and item are read under the same lock that publishResults holds, so both
                // come from one version of the list.
                synchronized (globalContactScrollMutex) {
                    int lastPosition = getCount() - 1;
                    // Example: results shrink from 10 rows to 4 while row 7 is being bound.
                    // lastPosition is 3, so row 3 is rendered instead. The recursive call
                    // re-enters the lock, which Java monitors allow.
                    if (position > lastPosition) {
                        // Return the last row instead, with its children updated so that it's not stale.
                        return getView(lastPosition, convertView, parent);
                    }
                    view = super.getView(position, convertView, parent);
                    contact = getItem(position);
                }


                // Recycle ViewHolder's items
                PMDListAdapter.ViewHolder holder = (PMDListAdapter.ViewHolder) view.getTag();
                // Child views are looked up only on first inflation and cached in the tag. Any id
                // missing from a subclass layout yields null, hence the null checks further down.
                if (holder == null) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_item_check);
                    TextView itemGroupName =  (TextView) view.findViewById(getViewGroupNameLayoutId());
                    TextView itemName =  (TextView) view.findViewById(getViewNameLayoutId());
                    LinearLayout itemNameRow = (LinearLayout)view.findViewById(getViewNameRowLayoutId());
                    TextView itemDetails = (TextView) view.findViewById(getViewDetailsLayoutId());
                    ImageView plusIcon = (ImageView) view.findViewById(R.id.charge_item_add);
                    TextView isProvider = (TextView) view.findViewById(R.id.contact_item_is_provider);
                    TextView isPending = (TextView) view.findViewById(R.id.contact_item_is_pending);
                    LinearLayout itemContainer = (LinearLayout) view.findViewById(R.id.contact_item_container);
                    ImageView contactIButton = (ImageView) view.findViewById(R.id.contact_item_tap_image);

                    holder = new PMDListAdapter.ViewHolder(
                            checkBox, itemGroupName, itemName, itemNameRow, itemDetails, plusIcon,
                            isProvider, isPending, itemContainer, contactIButton);

                    // Set our holder for later use
                    view.setTag(holder);
                }

                // Restore defaults
                if (holder.checkBox != null) {
                    // Reset on every bind because a recycled view may still show the previous
                    // row's state.
                    ViewUtils.setViewsVisibleOrGone(showCheckboxes, holder.checkBox);
                }

                // Set click listener for the right-hand tap area, if the layout has one
                View rightHandTapArea = view.findViewById(R.id.contact_item_right_hand_tap_area_layout);
                // A new listener is attached on every bind so a recycled row reports its current
                // contact, not the one it showed before.
                if (rightHandTapArea != null) {
                    rightHandTapArea.setOnClickListener(new ContactRightHandTapAreaListener(contact));
                }

                // Update unique visual indicators
                if (contact.getIsGroup()) {
                    // Group rows never show the provider or pending badges.
                    if (holder.isProvider != null) {
                        holder.isProvider.setVisibility(View.GONE);
                    }
                    if (holder.isPending != null) {
                        holder.isPending.setVisibility(View.GONE);
                    }
                }
                else if (holder.isProvider != null && holder.isPending != null) {
                    // Badges are updated only when the layout has both views: provider follows
                    // isProvider, pending follows isPendingInvite.
                    if (contact == null || !contact.isProvider()) {
                        holder.isProvider.setVisibility(View.GONE);
                    }
                    else {
                        holder.isProvider.setVisibility(View.VISIBLE);
                    }
                    if(contact != null) {
                        holder.isPending.setVisibility(contact.isPendingInvite() ? View.VISIBLE : View.GONE);
                    }
                }

                // Update text and color states
                holder.itemName.setText(contact.getName());
                // Selection comes from the screen. Selected rows get the blue name, the plus icon
                // and a checked box; the else branch undoes all three for recycled views.
                if (screen.isItemSelected(contact)) {
                    holder.itemName.setTextColor(COLOR_SELECTED_TEXT);
                    if (holder.plusIcon != null) {
                        holder.plusIcon.setVisibility(View.VISIBLE);
                    }
                    if (holder.checkBox != null) {
                        holder.checkBox.setChecked(true);
                    }
                }
                else {
                    holder.itemName.setTextColor(COLOR_TEXT);
                    if (holder.plusIcon != null) {
                        holder.plusIcon.setVisibility(View.GONE);
                    }
                    if (holder.checkBox != null) {
                        holder.checkBox.setChecked(false);
                    }
                }
                // The practice-names line is shown only when the contact has non-blank practice
                // names.
                if (!StringUtils.isBlank(contact.getPracticeNames())) {
                    float scale = context.getResources().getDisplayMetrics().density;
                    holder.itemDetails.setText(contact.getPracticeNames());
                    holder.itemDetails.setVisibility(View.VISIBLE);
                }
                else {
                    float scale = context.getResources().getDisplayMetrics().density;
                    holder.itemDetails.setVisibility(View.GONE);
                }

                Contact item = getItem(position);
                Contact prevItem = position > 0 ? getItem(position - 1) : null;
                // A header appears on row 0 and wherever this row's category differs from the
                // previous row's. Categories are care team or not; for non-care-team rows they are
                // also split by group flag and contact type, and for COMMUNITY or ENTERPRISE by
                // community id. Example: adjacent COMMUNITY rows with community ids 5 and 7 each
                // get a header. Contacts share one header only when the sorted order keeps them
                // adjacent.
                if (position == 0 || (prevItem != null
                        && (prevItem.isCareTeam() != item.isCareTeam()
                        || (!item.isCareTeam()
                        && (prevItem.getIsGroup() != item.getIsGroup()
                        || prevItem.getContactType()
                                != item.getContactType()
                        || ((ContactType.COMMUNITY
                        .equals(
                                item.getContactType())
                                || ContactType.ENTERPRISE
                                .equals(
                                        item.getContactType()))
                                && item.getCommunityId()
                                != prevItem.getCommunityId())))))) {
                    // Contact past start of category - show the header
                    if (contact.isCareTeam()) {
                        // The label is picked in priority order: care team, then group, then
                        // contact type. ENTERPRISE and COMMUNITY labels are prefixed with the
                        // community name.
                        holder.itemGroupName.setText(context.getString(R.string.contact_list_care_team));
                    }
                    else if (contact.getIsGroup()) {
                        holder.itemGroupName.setText(context.getString(R.string.contact_list_groups));
                    }
                    else if (ContactType.PRACTICE.equals(item.getContactType())) {
                        holder.itemGroupName.setText(context.getString(R.string.contact_list_my_practice));
                    }
                    else if (ContactType.ENTERPRISE.equals(item.getContactType())) {
                        holder.itemGroupName.setText(item.getCommunityName() + " " + context.getString(R.string.contact_list_enterprise));
                    }
                    else if (ContactType.COMMUNITY.equals(item.getContactType())) {
                        holder.itemGroupName.setText(item.getCommunityName() + " " + context.getString(R.string.contact_list_community));
                    }
                    else if (ContactType.PATIENT.equals(item.getContactType())) {
                        holder.itemGroupName.setText(context.getString(R.string.contact_list_patient));
                    }
                    else if (ContactType.CONTACT_PRACTICE.equals(item.getContactType())) {
                        holder.itemGroupName.setText(context.getString(R.string.contact_list_contact_practice));
                    }
                    else {
                        // Fallback for any other type. On the first row only, the label is "all"
                        // for the patient role and "colleagues" for the free secure messaging
                        // product line; everywhere else it is "other".
                        if (position == 0 && RoleUtils.isPatient(getContext())) {
                            holder.itemGroupName.setText(context.getString(R.string.contact_list_all));
                        }
                        else if (position == 0 && PMDUtils.isFreeSecureMessagingProductLine(getContext())) {
                            holder.itemGroupName.setText(context.getString(R.string.contact_list_colleagues));
                        }
                        else {
                            holder.itemGroupName.setText(context.getString(R.string.contact_list_other));
                        }
                    }
                    holder.itemGroupName.setVisibility(View.VISIBLE);
                }
                else {
                    // Contact inside category - hide the header
                    holder.itemGroupName.setVisibility(View.GONE);
                }

                // PATIENT rows get the green background and a green info icon; every branch sets
                // background, icon and alpha so recycled rows do not keep another type's look.
                if (item.getContactType() == ContactType.PATIENT) {
                    holder.contactIButton.setImageResource(R.drawable.information_outline);
                    holder.contactIButton.setColorFilter(context.getResources().getColor(R.color.patient_msg_dark_green));
                    holder.contactIButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    holder.itemContainer.setBackgroundColor(context.getResources().getColor(R.color.patient_msg_green));
                    holder.itemGroupName.setBackgroundColor(context.getResources().getColor(R.color.patient_msg_green));
                    holder.itemNameRow.setAlpha( 1.0f);
                }
                else {
                    if (item.getContactType() == ContactType.CONTACT_PRACTICE) {
                        // The PMD logo is used when the messaging id equals the string form of
                        // PMDUtils.COMPANY_ID_PMD; other practices get the hospital icon.
                        if(item.getMessagingId().equals(String.valueOf(PMDUtils.COMPANY_ID_PMD))){
                            holder.contactIButton.setImageResource(R.drawable.ic_pmd_purple_logo);
                        }
                        else{
                            holder.contactIButton.setImageResource(R.drawable.practice_hospital);
                        }

                        // These LayoutParams take pixels, so the logo is a fixed 224 by 106 pixels
                        // whatever the screen density.
                        holder.contactIButton.setLayoutParams(new LinearLayout.LayoutParams(224, 106));
                        holder.contactIButton.setColorFilter(context.getResources().getColor(R.color.transparent));

                        // The row is dimmed to 30% opacity when PMDUtils.isEmptyList reports the
                        // routers entry for this practice's id as empty, except when the messaging
                        // id is "1".
                        if (PMDUtils.isEmptyList((List) routers.get(Long.parseLong(contact.getMessagingId()))) && !item.getMessagingId().equals("1")) {
                            holder.itemNameRow.setAlpha(0.3f);
                        }else{
                            holder.itemNameRow.setAlpha( 1.0f);
                        }

                    }else {
                        // All remaining types get the purple info icon at its natural size and
                        // full opacity.
                        holder.contactIButton.setImageResource(R.drawable.information_outline);
                        holder.contactIButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        holder.contactIButton.setColorFilter(context.getResources().getColor(R.color.pmdpurple));
                        holder.itemNameRow.setAlpha( 1.0f);
                    }

                    // Set on every non-patient bind so a view recycled from a patient row loses
                    // its green background.
                    holder.itemContainer.setBackgroundColor(context.getResources().getColor(R.color.Pmd_Main_LightGrey));
                    holder.itemGroupName.setBackgroundColor(context.getResources().getColor(R.color.Pmd_Main_LightGrey));
                }
                return view;
            }
        };
        // The single inner adapter is the only section of this MergeAdapter.
        addAdapter(contactsAdapter);
    }

    /**
     * Overridable layout hooks. getLayoutId and getViewNameLayoutId are called from the
     * constructor, so overrides run before any subclass field is initialised and must not depend
     * on one.
     */
    protected int getLayoutId() {
        return R.layout.contact_item;
    }

    protected int getViewDetailsLayoutId() {
        return R.id.contact_item_practice_names;
    }

    protected int getViewGroupNameLayoutId() {
        return R.id.contact_item_type;
    }

    protected int getViewNameLayoutId() {
        return R.id.contact_item_name;
    }

    protected int getViewNameRowLayoutId() {
        return R.id.contact_item_name_row;
    }

    /**
     * Notification from our parent controller that a filter change has taken place, update the filtered
     * views via filtering.
     * @param newListValues  The full list of newly available values with which to populate the
     *                       filtered lists.
     * @param filterValue    The filter value, either from the search box, or from the tab press
     *                       that is controlling selection via services
     * @param runnableOnUIThreadOnCompletionOfTask A Runnable to execute on the UI thread when the filter operation is complete. No-op if null.
     */
    public final void underlyingDataChanged(List<Contact> newListValues, String filterValue, Runnable runnableOnUIThreadOnCompletionOfTask) {
        // The list is refilled in place rather than reassigned because the field is final.
        synchronized (allContacts) {
            allContacts.clear();
            allContacts.addAll(newListValues);
        }
        // Filtering runs on the calling thread; only publishing and the callback move to the UI
        // thread.
        performFiltering(filterValue, runnableOnUIThreadOnCompletionOfTask);
    }

    /**
     * Re-runs the filtering on a background thread with the current list of contacts.
     * @param filterValue    The filter value, either from the search box, or from the tab press
     *                       that is controlling selection via services
     */
    public final void underlyingDataChanged(final String filterValue) {
        // This overload reuses the current allContacts on a background thread and has no
        // completion callback.
        Threading.runBackgroundWork(new Runnable() {
            @Override
            public void run() {
                performFiltering(filterValue, null);
            }
        });
    }

    /**
     * Private helper used by performFiltering that does the bulk of the work of filtering.
     */
    private void filterSublist(String filterText, List<Contact> sublist, List<Contact> topScorers, List<Contact> midScorers) {
        // A blank filter puts every item in midScorers, so the later sort alone decides the order.
        boolean filterIsEmpty = StringUtils.isBlank(filterText);
        // Every word must occur somewhere in the search string, ignoring case. Example for "John
        // Smith": "jo sm" finds "jo" at 0 and "sm" at 5, so it is a top scorer; "ohn" is found at
        // 1, so it is a mid scorer; "jo xx" fails and the item is dropped.
        String[] words = StringUtils.split(filterText, ' ');
        for (Contact item : sublist) {
            if (filterIsEmpty) {
                midScorers.add(item);
            }
            else {
                String stringToSearch = StringUtils.trim(item.stringToSearch());
                boolean found = true;
                boolean startsWith = false;
                for (String word : words) {
                    int index = StringUtils.indexOfIgnoreCase(stringToSearch, word);
                    if (index < 0) {
                        found = false;
                        break;
                    }
                    // The check is against the start of the whole string, and a single word
                    // matching there is enough to make the item a top scorer.
                    if (index == 0) {
                        startsWith = true;
                    }
                }

                if (found && startsWith) {
                    topScorers.add(item);
                }
                else if (found) {
                    midScorers.add(item);
                }
            }
        }
    }

    /**
     * Does the actual filtering logic, then publishes the results and calls onComplete on the UI thread.
     */
    private void performFiltering(String filterValue, final Runnable onComplete) {
        // A second call blocks here until the first has copied, scored and posted its results.
        synchronized(onlyOneSearchRunningAtATime) {
            filterValue = PMDUtils.notNull(filterValue);
            // Commas are turned into spaces so that "Smith, John" splits into two words.
            filterValue = PMDUtils.standardizeSearchString(filterValue.replace(',', ' '));
            final List<Contact> topScorers = new ArrayList<>();
            final List<Contact> midScorers = new ArrayList<>();
            // Scoring works on a snapshot, so replacing allContacts meanwhile does not affect this
            // run.
            List<Contact> listToSearch = allContacts == null ? new ArrayList<Contact>() : new ArrayList<>(allContacts);
            filterSublist(filterValue, listToSearch, topScorers, midScorers);

            // onComplete runs after publishResults, so it sees the new list contents.
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    publishResults(topScorers, midScorers);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        }
    }

    /**
     * Takes in filter results and renders them to the list.
     * @param topScoringMatches
     * @param midScoringMatches
     */
    private void publishResults(List<Contact> topScoringMatches, List<Contact> midScoringMatches) {
        // The same lock as getView, so a bind never sees the list half rebuilt.
        synchronized (globalContactScrollMutex) {
            // Rebuild the list from the match results, then sort it.
            filteredContacts.clear();
            filteredContacts.addAll(topScoringMatches);
            filteredContacts.addAll(midScoringMatches);

            try {
                // Collections.sort is stable, so top scorers stay ahead of mid scorers only among
                // contacts that compare as equal; otherwise Contact's ordering decides.
                Collections.sort(filteredContacts);
            }
            catch (Exception e) {
                // If sorting throws, the failure is logged and the unsorted list is still
                // published below.
                Singletons.getLogger().error("ListAdapterForContacts",
                        "Caught a sort exception. List size: " + filteredContacts.size(), e);
            }
            // Called on the UI thread, because publishResults only runs from the posted Runnable.
            notifyDataSetChanged();
        }
    }

    /**
     * Handles a tap on the right-hand area of a contact row.
     * @param screenRow - the contact that was tapped
     */
    protected void rightHandTapAreaForContactTapped(Contact screenRow) {
        // do nothing here; subclasses override this when they need it
    }

    /**
     * Captures the contact at bind time and forwards the tap to the overridable
     * rightHandTapAreaForContactTapped hook.
     */
    protected final class ContactRightHandTapAreaListener implements View.OnClickListener {
        final Contact contact;

        public ContactRightHandTapAreaListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            rightHandTapAreaForContactTapped(contact);
        }
    }
}
