/*
 * Holds one membership row linking a grouping id to a charge id at a given position within that
 * grouping; values are fixed at construction.
 */
package com.fenrolio.android.data;

public class ChargeCodeGroupingMemberEntry {
  private long groupingId;
  private long chargeId;
  private int position;

  public ChargeCodeGroupingMemberEntry(long groupingId, long chargeId, int position) {
    this.groupingId = groupingId;
    this.chargeId = chargeId;
    this.position = position;
  }

  public long getGroupingId() {
    return this.groupingId;
  }

  public long getChargeId() {
    return this.chargeId;
  }

  public int getPosition() {
    return this.position;
  }
}
