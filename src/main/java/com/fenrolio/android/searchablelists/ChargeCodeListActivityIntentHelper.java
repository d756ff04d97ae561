/*
 * Reads and writes the launch and result extras of the charge code list activity through typed
 * accessors. The Context constructor builds a new intent aimed at that activity, and the Intent
 * constructor wraps a received one. The activity uses the same class both to parse its launch
 * intent and to build its result. Charge and diagnosis ids travel as long arrays, with
 * list-converting overloads. Modifiers and linked diagnoses travel as serializable HashMaps, and
 * other text and a custom Bundle as plain extras.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChargeCodeListActivityIntentHelper extends ActivityIntentHelper<ChargeCodeListActivityIntentHelper> {
    protected ChargeCodeListActivityIntentHelper(Context context) {
        super(context, ChargeCodeListActivity.class);
    }

    protected ChargeCodeListActivityIntentHelper(Intent intent) {
        super(intent);
    }

    @Override
    public ActivityForResultHelper forActivityResult() {
        return super.forActivityResult();
    }

    /**
     * A null list stores a null array. Each Long is unboxed, so a null element throws
     * NullPointerException.
     */
    public ChargeCodeListActivityIntentHelper withChargeIds(List<Long> chargeIdsList) {
        if (chargeIdsList == null) {
            return withChargeIds((long[])null);
        }
        long[] chargeIds = new long[chargeIdsList.size()];
        for (int i = 0; i < chargeIds.length; i++) {
            chargeIds[i] = chargeIdsList.get(i);
        }
        return withChargeIds(chargeIds);
    }

    /**
     * Returns null when the extra is absent, otherwise a new boxed list in array order.
     */
    public List<Long> getChargeIdsAsList() {
        long[] ids = getChargeIds();
        if (ids == null) {
            return null;
        }
        List<Long> idsList = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            idsList.add(ids[i]);
        }
        return idsList;
    }

    public long[] getChargeIds() {
        return getIntent().getLongArrayExtra("chargeIds");
    }

    public ChargeCodeListActivityIntentHelper withChargeIds(long[] chargeIds) {
        getIntent().putExtra("chargeIds", chargeIds);
        return this;
    }

    /**
     * Same conversion as withChargeIds: a null list stores null, and a null element fails on
     * unboxing.
     */
    public ChargeCodeListActivityIntentHelper withDiagnosisIds(List<Long> diagnosisIdsList) {
        if (diagnosisIdsList == null) {
            return withDiagnosisIds((long[])null);
        }
        long[] diagnosisIds = new long[diagnosisIdsList.size()];
        for (int i = 0; i < diagnosisIds.length; i++) {
            diagnosisIds[i] = diagnosisIdsList.get(i);
        }
        return withDiagnosisIds(diagnosisIds);
    }

    /**
     * Returns null when no diagnosis ids were passed, otherwise a boxed copy in array order.
     */
    public List<Long> getDiagnosisIdsAsList() {
        long[] ids = getDiagnosisIds();
        if (ids == null) {
            return null;
        }
        List<Long> idsList = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            idsList.add(ids[i]);
        }
        return idsList;
    }

    public long[] getDiagnosisIds() {
        return getIntent().getLongArrayExtra("diagnosisIds");
    }

    public ChargeCodeListActivityIntentHelper withDiagnosisIds(long[] diagnosisIds) {
        getIntent().putExtra("diagnosisIds", diagnosisIds);
        return this;
    }

    public HashMap<Long, List<Long>> getLinkedDiagnoses() {
        // Unchecked cast of the serialized map; returns null when the extra is absent.
        return (HashMap<Long, List<Long>>) getIntent().getSerializableExtra("linkedDiagnoses");
    }

    public ChargeCodeListActivityIntentHelper withLinkedDiagnoses(HashMap<Long, List<Long>> linkedDiagnoses) {
        getIntent().putExtra("linkedDiagnoses", linkedDiagnoses);
        return this;
    }

    public HashMap<Long, List<Long>> getModifiers() {
        // Unchecked cast like getLinkedDiagnoses; the map keys are charge ids and the values are
        // modifier id lists.
        return (HashMap<Long, List<Long>>) getIntent().getSerializableExtra("modifiers");
    }

    public ChargeCodeListActivityIntentHelper withModifiers(HashMap<Long, List<Long>> modifiers) {
        getIntent().putExtra("modifiers", modifiers);
        return this;
    }

    public String getOtherText() {
        // Null when absent; the activity sends it back only while "other" is selected.
        return getIntent().getStringExtra("otherText");
    }

    public ChargeCodeListActivityIntentHelper withOtherText(String otherText) {
        getIntent().putExtra("otherText", otherText);
        return this;
    }

    public Bundle getCustomBundle(){
        // The bundle is carried through the activity and returned unchanged in its result.
        return getIntent().getBundleExtra("customBundle");
    }

    public ChargeCodeListActivityIntentHelper withCustomBundle(Bundle bundle){
        getIntent().putExtra("customBundle", bundle);
        return this;
    }


}
