/*
 * Pairs a grouping member row with its resolved ChargeCode; ChargeCodeGrouping.add reads only the
 * charge code, which may be null.
 */
package com.fenrolio.android.data;

public class ChargeCodeGroupingMember {
  private ChargeCodeGroupingMemberEntry entry;
  private ChargeCode chargeCode;

  public ChargeCodeGroupingMember(ChargeCodeGroupingMemberEntry entry, ChargeCode chargeCode) {
    this.entry = entry;
    this.chargeCode = chargeCode;
  }

  public ChargeCode getChargeCode() {
    return this.chargeCode;
  }
}
