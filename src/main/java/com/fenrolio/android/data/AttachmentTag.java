/*
 * One tag on an attachment, with its category, label, color, removability and position. It binds
 * its fields for insertion and uses id for deletion.
 */
package com.fenrolio.android.data;

import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AttachmentTag extends DatabaseInsertable implements Serializable {

	public long id;
	public long attachmentId;
	public String name;
	public String color;
	public boolean canBeRemoved;
	public long categoryId;
	public long order;
	private static final long serialVersionUID = 1L;

	@Override
	public void prepareInsertQuery(final SQLiteStatement sl) {
		sl.bindLong(1, attachmentId);
		sl.bindLong(2, categoryId);
		// Name and color are bound without a null fallback, and Android's bindString rejects null,
		// so both must be set before insert.
		sl.bindString(3, name);
		sl.bindString(4, color);
		// The flag is stored as 1 or 0.
		sl.bindLong(5, canBeRemoved ? 1 : 0);
		sl.bindLong(6, order);
	}

	@Override
	public void prepareDeleteQuery(final SQLiteStatement sl) {
		sl.bindLong(1, id);
	}

	@Override
	public long getId() {
		return 0L;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
