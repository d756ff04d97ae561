/*
 * Selects whether DiagnosisOrChargeAdapter shows diagnosis codes or charge codes.
 */
package com.fenrolio.android.visits;

public enum DiagnosisOrChargeType {
    DIAGNOSIS,
    CHARGE
}
