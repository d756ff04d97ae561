package com.fenrolio.android.visits;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two lists of diagnosis ids. An id is the item's identity, and a diagnosis has no other
 * content that this callback can see, so the same id always counts as unchanged. Subclasses may
 * compare content through oldList and newList.
 */
public class DiagnosisDiffCallback extends DiffUtil.Callback {

    protected final List<Long> oldList;
    protected final List<Long> newList;

    public DiagnosisDiffCallback(List<Long> oldList, List<Long> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Long oldId = oldList.get(oldItemPosition);
        Long newId = newList.get(newItemPosition);
        return oldId == null ? newId == null : oldId.equals(newId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return true;
    }
}
