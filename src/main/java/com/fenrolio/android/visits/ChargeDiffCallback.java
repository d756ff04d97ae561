/*
 * Extends DiagnosisDiffCallback for charge lists. Two charges have the same contents only when
 * their modifier id lists match and their linked diagnosis id lists match. Both maps are keyed by
 * charge id and serve both the old and the new list, so each comparison looks up the old id and
 * the new id in the same map.
 */
package com.fenrolio.android.visits;

import java.util.List;
import java.util.Map;

/**
 * Compares drafted charges to their previous charges for differences and updates
 */
public class ChargeDiffCallback extends DiagnosisDiffCallback {

    private final Map<Long, List<Long>> modifierIds;
    private final Map<Long, List<Long>> linkedDiagnosisIds;

    public ChargeDiffCallback(List<Long> oldList, List<Long> newList, Map<Long, List<Long>> modifierIds, Map<Long, List<Long>> linkedDiagnosisIds) {
        super(oldList, newList);
        this.modifierIds = modifierIds;
        this.linkedDiagnosisIds = linkedDiagnosisIds;
    }

    /**
     * Two nulls count as equal and a single null does not, so a missing key and an empty list
     * differ. List.equals is order-sensitive: [1, 2] and [2, 1] differ.
     */
    private boolean areListsTheSame(List<Long> oldSet, List<Long> newSet) {
        if (oldSet == null && newSet == null) {
            return true;
        } else if (oldSet == null) {
            return false;
        } else if (newSet == null) {
            return false;
        } else {
            return oldSet.equals(newSet);
        }
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Long oldId = oldList.get(oldItemPosition);
        Long newId = newList.get(newItemPosition);

        // When oldId equals newId, both lookups return the same map entry, so this method returns
        // true.
        List<Long> oldModifierIds = modifierIds.get(oldId);
        List<Long> newModifierIds = modifierIds.get(newId);

        List<Long> oldLinkedDiagnosisIds = linkedDiagnosisIds.get(oldId);
        List<Long> newLinkedDiagnosisIds = linkedDiagnosisIds.get(newId);

        if (!areListsTheSame(oldModifierIds, newModifierIds)) {
            return false;
        }

        if (!areListsTheSame(oldLinkedDiagnosisIds, newLinkedDiagnosisIds)) {
            return false;
        }

        return true;
    }


}
