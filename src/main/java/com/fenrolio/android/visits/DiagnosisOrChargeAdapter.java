/*
 * A drag-reorderable RecyclerView adapter over diagnosis or charge ids; each row shows the code
 * name looked up through DatabaseHelper. In editable mode it adds one add-button row after the
 * items and attaches the item-click, delete and add listeners in ViewHolder. Read-only mode uses a
 * separate row layout and has no add row. Charge rows also list their modifiers ("with:") and
 * linked diagnoses ("for:") from two maps keyed by charge id; callers replace these maps and the
 * notes through setters.
 */
package com.fenrolio.android.visits;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.R;
import com.fenrolio.android.VisitScreen;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.DiagnosisCode;
import com.fenrolio.android.data.Modifier;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.recyclerview.OnItemClickListener;
import com.fenrolio.android.util.TaggedLogger;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DiagnosisOrChargeAdapter extends DragItemAdapter<Long, DiagnosisOrChargeAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder, onBindViewHolder
     * and ViewHolder.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_ADD_BUTTON = 1;
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "DiagnosisOrChargeAdapter");
    private final DiagnosisOrChargeType type;
    private final boolean isReadOnly;
    private final OnItemClickListener onItemClickListener;
    private final OnItemClickListener onItemDeleteListener;
    private final OnItemClickListener onAddClickListener;
    private final Context context;

    /**
     * Passed to getCodeName when a diagnosis row is bound.
     */
    private String otherDiagnosisNote;
    private String otherChargeNote;

    /**
     * Both maps are keyed by charge id, and for the CHARGE type they must not be null, since
     * binding calls get on them with no null check.
     */
    private Map<Long, List<Long>> modifierIds;
    private Map<Long, List<Long>> linkedDiagnosisIds;

    public DiagnosisOrChargeAdapter(DiagnosisOrChargeType type,
                                    boolean isReadOnly,
                                    List<Long> itemIds,
                                    String otherDiagnosisNote,
                                    String otherChargeNote,
                                    Map<Long, List<Long>> modifierIds,
                                    Map<Long, List<Long>> linkedDiagnosisIds,
                                    OnItemClickListener onItemClickListener,
                                    OnItemClickListener onItemDeleteListener,
                                    OnItemClickListener onAddClickListener,
                                    Context context) {
        this.type = type;
        this.isReadOnly = isReadOnly;
        this.otherDiagnosisNote = otherDiagnosisNote;
        this.otherChargeNote = otherChargeNote;
        this.modifierIds = modifierIds;
        this.linkedDiagnosisIds = linkedDiagnosisIds;
        this.onItemClickListener = onItemClickListener;
        this.onItemDeleteListener = onItemDeleteListener;
        this.onAddClickListener = onAddClickListener;
        this.context = context;
        setItemIds(itemIds);
    }

    public void setModifierIds(Map<Long, List<Long>> modifierIds) {
        this.modifierIds = modifierIds;
    }

    public void setLinkedDiagnosisIds(Map<Long, List<Long>> linkedDiagnosisIds) {
        this.linkedDiagnosisIds = linkedDiagnosisIds;
    }

    /**
     * The returned copy is taken before the list goes to setItemList, so it does not depend on
     * what the adapter later does with that list; a null argument returns null.
     */
    public List<Long> setItemIds(List<Long> itemIds) {
        List<Long> copy = null;
        if (itemIds != null) {
            copy = new ArrayList<>(itemIds);
        }

        setItemList(itemIds);
        return copy;
    }

    public void setOtherDiagnosisNote(String otherDiagnosisNote) {
        this.otherDiagnosisNote = otherDiagnosisNote;
    }

    public void setOtherChargeNote(String otherChargeNote) {
        this.otherChargeNote = otherChargeNote;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            // Read-only rows use their own layout; in editable mode the text view has a different
            // id (see ViewHolder).
            int layout = isReadOnly ? R.layout.diagnosis_or_charge_item_read_only : R.layout.diagnosis_or_charge_item;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        } else {
            int layout = R.layout.diagnosis_or_charge_add_button;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        // All three listeners are always passed on; ViewHolder attaches only the ones that apply
        // to the view type and mode.
        return new ViewHolder(view, viewType, isReadOnly, onItemClickListener, onItemDeleteListener, onAddClickListener);
    }

    @Override
    public int getItemCount() {
        // In editable mode there is one more row than there are ids: for example 3 ids give 4
        // rows, and position 3 is the add button.
        if (isReadOnly) {
            return super.getItemCount();
        } else {
            return super.getItemCount() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isAddButtonPosition(position)) {
            return TYPE_ADD_BUTTON;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The drag adapter's own binding runs first, for every row, including the add button.
        super.onBindViewHolder(holder, position);

        if (getItemViewType(position) == TYPE_ITEM) {
            // Only for item rows is the position a valid index into the list; the add row's
            // position equals the list size.
            long id = getItemList().get(position);

            DatabaseInsertable code;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (type == DiagnosisOrChargeType.DIAGNOSIS) {
                code = DatabaseHelper.get().getDiagnoses().getCode(id, context);
                holder.textView.setText(StringUtils.trim(DatabaseHelper.get().getDiagnoses().getCodeName(id, otherDiagnosisNote, context)));
            } else {
                code = DatabaseHelper.get().getCharges().getCode(id, context);
                holder.textView.setText(StringUtils.trim(DatabaseHelper.get().getCharges().getCodeName(id, otherChargeNote, context)));

                // Holders are recycled, so without this the sub-rows of a previously bound charge
                // would stay and the new ones would stack on them.
                holder.subItemContainer.removeAllViews();
                // Modifiers are added before linked diagnoses, so a charge shows every "with:"
                // line first and then every "for:" line.
                bindModifiersToCharge(inflater, holder.subItemContainer, id);
                bindLinkedDiagnosesToCharge(inflater, holder.subItemContainer, id);
            }

            // A code that is not in the database gets a placeholder carrying only its id, so
            // bindWarningAndDeleted receives a non-null code of the expected class for its cast.
            if (code == null) {
                if (type == DiagnosisOrChargeType.DIAGNOSIS) {
                    code = new DiagnosisCode(id);
                } else {
                    code = new ChargeCode(id);
                }
            }

            // Clear strikethrough in cases where the view is being reused
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // The color is reset together with the strike-through, because bindWarningAndDeleted
            // only sets red and strike-through and never undoes them on a reused view.
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.Pmd_Text_DarkNavy));

            // Handling readonly specific UI specific
            if (!isReadOnly) {
                // Read-only rows never show the warning icon or the deleted styling.
                bindWarningAndDeleted(type, code, holder.warningIndicatorImage, holder.textView);
            }
        } else {
            // The add row only needs its label, chosen by type.
            holder.addButton.setText(type == DiagnosisOrChargeType.DIAGNOSIS ? context.getString(R.string.visit_label_add_diagnoses) : context.getString(R.string.visit_label_add_charges));
        }
    }

    private void bindModifiersToCharge(LayoutInflater inflater, ViewGroup subItemContainer, long id) {
        // A missing key or an empty list adds nothing; modifiers that are not found or have a
        // blank name are skipped without a placeholder.
        List<Long> modifiers = modifierIds.get(id);
        if (modifiers != null && !modifiers.isEmpty()) {
            // For each of the modifiers, create modifier sub text
            for (Long modifierId : modifiers) {
                Modifier modifier = DatabaseHelper.get().getModifiers().getModifier(modifierId, context);

                if (modifier == null || StringUtils.isBlank(modifier.getName())) {
                    continue;
                }
                // Inflate the sub item's layout
                ViewGroup subItem = (ViewGroup) inflater.inflate(R.layout.diagnosis_or_charge_sub_item,
                        subItemContainer, false);

                TextView subItemText = subItem.findViewById(R.id.diagnosis_or_charge_sub_text);
                subItemText.setText("with: " + StringUtils.trim(modifier.getName()));
                subItemContainer.addView(subItem);
            }
        }
    }

    private void bindLinkedDiagnosesToCharge(LayoutInflater inflater, ViewGroup subItemContainer, long id) {
        // Same as bindModifiersToCharge, except that diagnoses that are not found or have a blank
        // name are skipped.
        List<Long> linkedDiagnoses = linkedDiagnosisIds.get(id);
        if (linkedDiagnoses != null && !linkedDiagnoses.isEmpty()) {
            // For each of the linked diagnoses, create diagnosis sub text
            for (Long diagnosisId : linkedDiagnoses) {
                DiagnosisCode diagnosis = DatabaseHelper.get().getDiagnoses().getCode(diagnosisId, context);
                if (diagnosis == null || StringUtils.isBlank(diagnosis.getName())) {
                    continue;
                }
                // Inflate the sub item's layout
                ViewGroup subItem = (ViewGroup) inflater.inflate(R.layout.diagnosis_or_charge_sub_item,
                        subItemContainer, false);

                TextView subItemText = subItem.findViewById(R.id.diagnosis_or_charge_sub_text);
                subItemText.setText("for: " + StringUtils.trim(diagnosis.getName()));
                subItemContainer.addView(subItem);
            }
        }
    }

    private void bindWarningAndDeleted(DiagnosisOrChargeType type, DatabaseInsertable code,
                                       View warningIndicatorImage, TextView textView) {
        boolean hasWarning = false;

        // Only diagnoses can show a warning, and only when they have a non-empty list of suggested
        // codes; charges never do.
        if (type == DiagnosisOrChargeType.DIAGNOSIS) {
            DiagnosisCode diagnosisCode = (DiagnosisCode) code;
            hasWarning = (diagnosisCode.getSuggestedCodes() != null && !diagnosisCode.getSuggestedCodes().isEmpty());
        }

        // The warning takes precedence: a diagnosis with suggested codes shows the icon and is
        // never styled as deleted.
        if (hasWarning) {
            warningIndicatorImage.setVisibility(View.VISIBLE);
        } else {
            warningIndicatorImage.setVisibility(View.GONE);

            if (VisitScreen.isCodeDeleted(code)) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.nicered_opaque));
                // The paint flags are replaced with the strike-through flag alone instead of
                // having it added to them.
                textView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // The add row gets the fixed id -19; every other row uses its code id from the list.
        if (isAddButtonPosition(position)) {
            return -19;
        }
        return getItemList().get(position);
    }

    /**
     * getItemCount already includes the add row, so in editable mode the last position is the add
     * button: 2 ids give a count of 3, and position 2 is the add row. An empty list gives a count
     * of 1, so position 0 is the add row.
     */
    private boolean isAddButtonPosition(int position) {
        if (isReadOnly) {
            // There is never an add button when in read-only mode
            return false;
        } else {
            // There is always an add button in the adapter when not in read-only mode
            return (getItemCount() == 1 || position == getItemCount() - 1);
        }
    }

    /**
     * Which fields are set depends on the row: item rows set textView, subItemContainer and
     * warningIndicatorImage, only editable item rows set deleteIcon, and only add rows set
     * addButton; the rest stay null.
     */
    static class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView textView;
        ImageView deleteIcon;
        ViewGroup subItemContainer;
        View warningIndicatorImage;
        Button addButton;

        public ViewHolder(final View itemView, int viewType, boolean isReadOnly,
                          final OnItemClickListener onItemClickListener,
                          final OnItemClickListener onItemDeleteListener,
                          final OnItemClickListener onAddClickListener) {
            // Only item rows pass true as the last argument to the drag library's holder; the add
            // row passes false.
            super(itemView, R.id.diagnosis_or_charge_drag_icon, viewType == TYPE_ITEM);

            if (viewType == TYPE_ITEM) {
                if (isReadOnly) {
                    textView = itemView.findViewById(R.id.diagnosis_or_charge_text);
                } else {
                    textView = itemView.findViewById(R.id.diagnosis_or_charge_button);

                    // The whole row sends clicks to the item listener; deletion goes only through
                    // the remove icon.
                    itemView.setOnClickListener((v) -> {
                        if (onItemClickListener != null) {
                            // The position is read at click time, and NO_POSITION, which covers a
                            // holder with no current binding, is filtered out so listeners never
                            // receive it. Listeners receive the row's itemView, not the view that
                            // was tapped.
                            int adapterPosition = getBindingAdapterPosition();
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onItemClick(adapterPosition, itemView);
                            }
                        }
                    });

                    deleteIcon = itemView.findViewById(R.id.diagnosis_or_charge_remove_icon);
                    deleteIcon.setOnClickListener((v) -> {
                        if (onItemDeleteListener != null) {
                            int adapterPosition = getBindingAdapterPosition();
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                onItemDeleteListener.onItemClick(adapterPosition, itemView);
                            }
                        }
                    });
                }

                // Looked up for both read-only and editable rows; onBindViewHolder clears the
                // sub-item container for charge rows in either mode.
                subItemContainer = itemView.findViewById(R.id.diagnosis_or_charge_sub_item_container);
                warningIndicatorImage = itemView.findViewById(R.id.diagnosis_or_charge_warning_image);
            } else {
                addButton = itemView.findViewById(R.id.diagnosis_or_charge_add_button);
                // Clicks on the add button go to the add listener with the add row's position.
                addButton.setOnClickListener((v) -> {
                    if (onAddClickListener != null) {
                        int adapterPosition = getBindingAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            onAddClickListener.onItemClick(adapterPosition, itemView);
                        }
                    }
                });
            }
        }
    }
}
