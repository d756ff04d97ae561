/*
 * Holds one stored charge-code grouping row (id, name, position, parent id and color) and passes
 * SQLite insert and delete binding to ChargeCodeGroupingsTableHelper. The four-argument
 * constructor gives a top-level entry whose parent is ID_NONE.
 */
package com.fenrolio.android.data;

import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.ChargeCodeGroupingsTableHelper;
import com.fenrolio.android.database.DatabaseInsertable;

public class ChargeCodeGroupingEntry extends DatabaseInsertable {
  /**
   * Sentinel meaning "none" for both an entry id and a parent id; ChargeCodeGrouping.isRoot
   * compares against it.
   */
  public static final long ID_NONE = -1;

  private long id;
  private String name;
  private int position;
  private long parentId;
  private String color;

  public ChargeCodeGroupingEntry(long id, String name, int position, String color) {
    this(id, name, position, ID_NONE, color);
  }

  public ChargeCodeGroupingEntry(long id, String name, int position, long parentId, String color) {
    this.id = id;
    this.name = name;
    this.position = position;
    this.parentId = parentId;
    this.color = color;
  }

  /**
   * Only the id is set here, so name and color stay null, position 0 and parentId 0 rather than
   * ID_NONE.
   */
  public ChargeCodeGroupingEntry(long id) {
    this.id = id;
  }

  @Override
  public long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public int getPosition() {
    return this.position;
  }

  public long getParentId() {
    return this.parentId;
  }

  public String getColor() {
    return this.color;
  }

  @Override
  public void prepareInsertQuery(SQLiteStatement statement) {
    ChargeCodeGroupingsTableHelper.prepareInsertStatement(statement, this);
  }

  @Override
  public void prepareDeleteQuery(SQLiteStatement statement) {
    ChargeCodeGroupingsTableHelper.prepareDeleteStatement(statement, this);
  }

}
