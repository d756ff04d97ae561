/*
 * Represents one pending unit of work, such as a message or an attachment transfer. It is stored
 * as a timestamp, a numeric type, JSON content and a conversation id, and it is rebuilt with its
 * row id by createFromCursor.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.data.json.QueueItemContent;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;

public class QueueItem extends DatabaseInsertable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long localId;
	private final long timestamp;
	private final QueueItemContent content;
	private final QueueItemType type;
	private final long conversationId;

	public QueueItem(long timestamp, QueueItemType type, QueueItemContent content, long conversationId)
	{
		// Uses local id 0; prepareInsertQuery does not bind the id.
		this(0, timestamp, type, content, conversationId);
	}

	public QueueItem(long localId, long timestamp, QueueItemType type, QueueItemContent content, long conversationId)
	{
		this.localId = localId;
		this.timestamp = timestamp;
		this.type = type;
		this.content = content;
		this.conversationId = conversationId;
	}

	@Override
	public void prepareInsertQuery(SQLiteStatement stmt)
	{
		stmt.bindLong(1, timestamp);
		stmt.bindLong(2, type.getVal());
		// Null content is stored as an empty string, and the type is stored as its getVal number.
		stmt.bindString(3, content == null ? "" : content.toJson());
		stmt.bindLong(4, conversationId);
	}

	@Override
	public void prepareDeleteQuery(SQLiteStatement stmt)
	{
		stmt.bindLong(1, getId());
	}

	public static final QueueItem createFromCursor(Cursor c)
	{
		final long id = c.getLong(0);
		final long timestamp = c.getLong(1);
		// The number is mapped back by position in QueueItemType, so it must lie between 0 and 3.
		final QueueItemType type = QueueItemType.fromVal((int) c.getLong(2));
		final QueueItemContent content = QueueItemContent.fromJson(c.getString(3));
		final long conversationId = c.getLong(4);

		return new QueueItem(id, timestamp, type, content, conversationId);
	}

	@Override
	public long getId()
	{
		return localId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public QueueItemType getType()
	{
		return type;
	}

	public QueueItemContent getContent()
	{
		return content;
	}

	public long getConversationId()
	{
		return conversationId;
	}
}
