package com.fenrolio.android.visits;

import android.text.TextUtils;

import com.fenrolio.android.data.Visit;
import com.fenrolio.android.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a List of diagnoses codes and a diagnosis note that is related to that List of
 * diagnosis codes.
 */
public class Diagnoses {
    private List<Long> diagnosisIds;
    private String diagnosisNote;

    /**
     * A null visit gives an empty diagnosis list and an empty note.
     */
    public Diagnoses(Visit visit) {
        this(visit != null ? visit.getDiagnosisIds() : null,
                visit != null ? visit.getDiagnosisNote() : null);
    }

    /**
     * Nulls are replaced so the getters never return null. A non-null list is kept as given, not
     * copied, so later changes by the caller show through.
     */
    public Diagnoses(List<Long> diagnosisIds, String diagnosisNote) {
        if (diagnosisIds == null) {
            diagnosisIds = new ArrayList<>(0);
        }
        if (diagnosisNote == null) {
            diagnosisNote = "";
        }

        this.diagnosisIds = diagnosisIds;
        this.diagnosisNote = diagnosisNote;
    }

    /**
     * @return the diagnoses codes. This is not null.
     */
    public List<Long> getDiagnosisIds() {
        return diagnosisIds;
    }

    /**
     * @return the diagnoses note. This is not null.
     */
    public String getDiagnosisNote() {
        return diagnosisNote;
    }

    /**
     * @return true if {@link #getDiagnosisIds()} is empty and {@link #getDiagnosisNote()} is empty.
     */
    public boolean isEmpty() {
        return ListUtils.isEmpty(diagnosisIds) && TextUtils.isEmpty(diagnosisNote);
    }
}
