/*
 * Represents a messaging group and its members, built either from the server's binary sync stream
 * through createFromData or from a row of the local groups table through createFromCursor, and
 * written back through insertOrUpdateRecords. Writing replaces the group row, then deletes and
 * reinserts the member rows for that group id, so those rows follow the in-memory list. Groups
 * read from a cursor carry no members, and those built from just an id and name carry neither
 * members nor meta. Ordering goes by group id alone.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.sync.GroupMeta;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class Group extends DatabaseInsertable implements Serializable, LocallyEditable, Comparable<Group>{
	private static final long serialVersionUID = 1L;

	public static final long MESSAGING_GROUP_TYPE_ID = 1;
    public static final long CENSUS_GROUP_TYPE_ID = 2;
    public static final long CHAT_ROUTER_TYPE_ID = 3;

    private final long groupId;
    private final long typeId;
    private final String groupName;
    private final boolean deleted;
    private final boolean active;
    private final boolean isPatientChatRouter;
    private final boolean isProviderChatRouter;
    /**
     * Null for groups built from a cursor or by the id-and-name constructor.
     */
    private final List<GroupMember> members;
    /**
     * The active and chat-router flags are copied out of this metadata when the group comes from
     * the sync stream.
     */
    private final GroupMeta groupMeta;

    /**
     * Builds an active, undeleted patient chat router with no members and no meta.
     */
    public Group(final long id, String name) {
        this.groupId = id;
        this.typeId = CHAT_ROUTER_TYPE_ID;
        this.groupName = name;
        this.deleted = false;
        this.active = true;
        this.isPatientChatRouter = true;
        this.isProviderChatRouter = false;
        this.members = null;
        this.groupMeta = null;
    }

	public Group(long groupId, long typeId, String groupName, boolean deleted, boolean active,boolean isPatientChatRouter, boolean isProviderChatRouter, List<GroupMember> members, GroupMeta groupMeta) {
		this.groupId = groupId;
		this.typeId = typeId;
		this.groupName = groupName;
		this.deleted = deleted;
        this.active = active;
        this.isPatientChatRouter = isPatientChatRouter;
        this.isProviderChatRouter = isProviderChatRouter;
		this.members = members;
        this.groupMeta = groupMeta;
    }
	
	/**
	 * Statements are looked up by their full SQL text, so each string here must match the
	 * inserter's key exactly or the lookup returns null.
	 */
	public final void insertOrUpdateRecords(BulkInserter bulkInserter) throws SQLException {
		Map<String, SQLiteStatement> statements = bulkInserter.getCompiledInsertStatements();
		Map<String, SQLiteStatement> deleteStatements = bulkInserter.getCompiledDeleteStatements();
		
		SQLiteStatement slots = statements.get("INSERT OR REPLACE INTO groups (group_id, type_id, group_name, deleted, active, isPatientChatRouter, isProviderChatRouter, meta) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");

        // Bind indexes follow the column list above; booleans are stored as 1 or 0, and a missing
        // meta is stored as an empty string, which createFromCursor reads back as a default
        // GroupMeta.
        slots.bindLong(1, groupId);
        slots.bindLong(2, typeId);
        slots.bindString(3, groupName);
        slots.bindLong(4, deleted ? 1 : 0);
        slots.bindLong(5, active ? 1 : 0);
        slots.bindLong(6, isPatientChatRouter ? 1 : 0);
        slots.bindLong(7, isProviderChatRouter ? 1 : 0);
        slots.bindString(8, groupMeta == null ? "" : PMDUtils.getJSONParser().toJson(groupMeta));
        slots.executeInsert();

		// table group_members
		SQLiteStatement groupMemberDeleteStatement = deleteStatements.get("DELETE FROM group_members WHERE group_id = ?");
		// Member rows for this group are removed first, so the inserts below replace the member
		// list; without this, syncing the same group again would duplicate its members.
		groupMemberDeleteStatement.bindLong(1, this.getId());
		groupMemberDeleteStatement.executeInsert();
		
		SQLiteStatement groupMemberInsertStatement = statements.get("INSERT INTO group_members (group_id, profile_id, initials, member_name, role_id, messaging_id) VALUES (?, ?, ?, ?, ?, ?);");
		for (GroupMember gM : members) {
			groupMemberInsertStatement.bindLong(1, this.getId());
			groupMemberInsertStatement.bindLong(2, gM.getProfileId());
			groupMemberInsertStatement.bindString(3, gM.getInitials());
			groupMemberInsertStatement.bindString(4, gM.getName());
			groupMemberInsertStatement.bindLong(5, gM.getRoleId());
			groupMemberInsertStatement.bindString(6, gM.getMessagingId());
			groupMemberInsertStatement.executeInsert();
		}
	}

	/**
	 * Reads fields in the order the server writes them: id, deleted flag, type id, name, member
	 * count, each member, then the meta JSON; ids arrive as 32-bit ints widened to long.
	 */
	public final static Group createFromData(final DataInputStream inputStream) throws IOException {
		
		final long _groupId = inputStream.readInt();
		boolean _deleted = inputStream.readBoolean();
		final long _typeId = inputStream.readInt();
		final String _groupName = PMDUtils.readServerBytes(inputStream);
		
		final int _memberCount = inputStream.readInt();
        final List<GroupMember> _members = new ArrayList<GroupMember>();
        // The stream does not repeat the group id per member, so each member is tagged with this
        // group's id as it is read.
        for(int i = 0 ; i < _memberCount ; i ++) {
            final GroupMember member = GroupMember.createFromData(inputStream, _groupId);
            _members.add(member);
        }
        String thisGroupMeta = PMDUtils.readServerBytes(inputStream);
        GroupMeta groupMeta = PMDUtils.getJSONParser().fromJson(thisGroupMeta, GroupMeta.class);
		
		// Active and chat-router flags come from the meta JSON, while deleted comes from the
		// stream itself.
		return new Group(_groupId, _typeId, _groupName, _deleted, groupMeta.isActive, groupMeta.isPatientChatRouter, groupMeta.isProviderChatRouter, _members, groupMeta);
	}
	
	public final long getId() {
		return groupId;
	}
	
	@Override
	public final void prepareDeleteQuery(final SQLiteStatement sqLiteStatement) {
	}

	@Override
	public final void prepareInsertQuery(final SQLiteStatement sqLiteStatement) {
		
	}

	public final String toString() {
		return groupName;
	}

    public final List<GroupMember> getMembers() {
        return members;
    }

    /**
     * Orders by ascending id; any group compares greater than null.
     */
    public final int compareTo(Group group) {
        if (group == null) {
            return 1;
        } else {
            return Long.valueOf(this.getId()).compareTo(Long.valueOf(group.getId()));
        }
    }

    /**
     * Expects columns in the insert order: 0 id, 1 type, 2 name, 3 deleted, 4 active, 5 patient
     * router, 6 provider router, 7 meta; only the value 1 reads as true.
     */
    public static Group createFromCursor(Cursor cursor) {
        final long typeId = cursor.getLong(1);
        final String groupName = cursor.getString(2);
        final boolean isDeleted = (cursor.getLong(3) == 1);
        final boolean isActive = (cursor.getLong(4) == 1);
        final boolean isPatientChatRouter = (cursor.getLong(5) == 1);
        final boolean isProviderChatRouter = (cursor.getLong(6) == 1);
        final String groupMetaRaw = cursor.getString(7);
        final GroupMeta groupMeta = !StringUtils.isBlank(groupMetaRaw) ?
                PMDUtils.getJSONParser().fromJson(groupMetaRaw, GroupMeta.class) : new GroupMeta();
        return new Group(cursor.getLong(0), typeId, groupName, isDeleted, isActive, isPatientChatRouter, isProviderChatRouter, null, groupMeta);
    }

    public String getName() {
        return groupName;
    }

    public String getNameWithCount(Map<Long, Integer> counts) {
        // A group missing from the map shows 0; a group named Team with a count of 3 gives "Team
        // (3)".
        final int numUnread = counts.containsKey(groupId) ? counts.get(groupId) : 0;
        return groupName + " (" + numUnread +")";
    }

    public boolean getDeleted() {
        return deleted;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getIsPatientChatRouter() {
        return isPatientChatRouter;
    }

    public boolean getIsProviderChatRouter() {
        return isProviderChatRouter;
    }

    public long getType(){
        return typeId;

    }

    public GroupMeta getGroupMeta() {
        return groupMeta;
    }

    public Contact toContact() {
        return new Contact(this.groupId, this.groupName, 1, true);
    }
}
