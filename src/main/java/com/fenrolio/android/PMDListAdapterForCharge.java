/*
 * Adapts the filterable list adapter for charge screens by swapping in the charge_item row layout
 * and its name view, while filtering, selection coloring and tap handling stay with the parent.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Handler;

import com.fenrolio.android.database.DatabaseInsertable;

import java.util.List;

/**
 * @see PMDListAdapter parent class.
 *
 *      For the charge screens: renders a charge_item layout.
 */
public class PMDListAdapterForCharge extends PMDListAdapter {

  public PMDListAdapterForCharge(Handler uiThread, Context context,
      List<? extends DatabaseInsertable> allItemsWithoutFilters, ScreenWithFilterableList screen,
      boolean hasOther) {
    super(uiThread, context, allItemsWithoutFilters, screen, hasOther);
  }

  /**
   * The parent constructor calls this and getViewNameLayoutId, so both overrides must return
   * constants and not read subclass fields, which are still unset then.
   */
  @Override
  protected int getLayoutId() {
    return R.layout.charge_item;
  }

  @Override
  protected int getViewNameLayoutId() {
    return R.id.charge_item_name;
  }

}
