/*
 * Methods a screen exposes for a filterable list: its ListView, multi-select mode, per-item
 * selection and other text.
 */
package com.fenrolio.android;

import android.widget.ListView;

import com.fenrolio.android.database.DatabaseInsertable;

public interface ScreenWithFilterableList {

  boolean isMultiSelect();

  String getOtherText();

  boolean isItemSelected(final DatabaseInsertable contact);

  ListView getListView();
}
