/*
 * Builds one node of an in-memory tree of charge-code groupings: each node wraps its stored entry,
 * collects member rows and child groupings, and answers whether a charge code belongs to it.
 * Adding a member records its charge code twice, in an insertion-ordered list returned by
 * getMemberCharges and in a hash set that backs contains, so both stay in step. containsRecursive
 * checks this node first and then walks child groupings depth-first.
 */
package com.fenrolio.android.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ChargeCodeGrouping {
  private final ChargeCodeGroupingEntry entry;
  /**
   * Keeps every member passed to add, including those without a charge code, which the two charge
   * collections below leave out.
   */
  private final List<ChargeCodeGroupingMember> members;
  private final List<ChargeCodeGrouping> subgroupings;
  private final List<ChargeCode> memberChargesList;
  private final Set<ChargeCode> memberChargesSet;

  public ChargeCodeGrouping(ChargeCodeGroupingEntry entry) {
    this.entry = entry;
    this.members = new LinkedList<ChargeCodeGroupingMember>();
    this.subgroupings = new LinkedList<ChargeCodeGrouping>();

    this.memberChargesList = new LinkedList<ChargeCode>();
    this.memberChargesSet = new HashSet<ChargeCode>();
  }

  public long getId() {
    return this.entry.getId();
  }

  public String getName() {
    return this.entry.getName();
  }

  public ChargeCodeGroupingEntry getEntry() {
    return this.entry;
  }

  public List<ChargeCode> getMemberCharges() {
    return this.memberChargesList;
  }

  public List<ChargeCodeGrouping> getSubgroupings() {
    return this.subgroupings;
  }

  /**
   * A node counts as the root when its entry id equals ChargeCodeGroupingEntry.ID_NONE (-1), the
   * value used for "no id".
   */
  public boolean isRoot() {
    return this.getEntry().getId() == ChargeCodeGroupingEntry.ID_NONE;
  }

  public void add(ChargeCodeGroupingMember member) {
    this.members.add(member);

    ChargeCode chargeCode = member.getChargeCode();
    // Members with a null charge code stay in members but are kept out of the list and set, so
    // contains never matches them.
    if (chargeCode != null) {
      this.memberChargesList.add(chargeCode);
      this.memberChargesSet.add(chargeCode);
    }
  }

  public void add(ChargeCodeGrouping grouping) {
    this.subgroupings.add(grouping);
  }

  public boolean contains(ChargeCode chargeCode) {
    return this.memberChargesSet.contains(chargeCode);
  }

  /**
   * Stops at the first match, so a code found in this node never triggers a search of the
   * children.
   */
  public boolean containsRecursive(ChargeCode chargeCode) {
    if (contains(chargeCode)) {
      return true;
    }
    else {
      for (ChargeCodeGrouping subgrouping : this.subgroupings) {
        if (subgrouping.containsRecursive(chargeCode)) {
          return true;
        }
      }

      return false;
    }
  }

}
