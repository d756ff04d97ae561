/*
 * Holds one member of a group, read either from the server sync stream or from a group_members
 * row, which Group writes from these fields. The group id is not read from the stream;
 * createFromData takes it from the caller.
 */
package com.fenrolio.android.data;

import android.database.Cursor;

import com.fenrolio.android.common.PMDUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class GroupMember {
	
	private final String name;
	private final String initials;
    private final long roleId;
	private final long profileId;
    private final String messagingId;
    private final long groupId;

    public GroupMember(final String name, final String initials, final long roleId, final long profileId, final long groupId, final String messagingId) {
        this.name = name;
        this.initials = initials;
        this.roleId= roleId;
        this.profileId = profileId;
        this.messagingId = messagingId;
        this.groupId = groupId;
    }
	
	public String getName() {
		return name;
	}
	
	public String getInitials() {
		return initials;
	}
	
    public long getRoleId() {
		return roleId;
	}

    public long getProfileId() {
        return profileId;
    }

    public String getMessagingId() {
        return messagingId;
    }

    public long getGroupId() {
        return groupId;
    }

	/**
	 * Read order must match the server stream: profile id as a 32-bit int, messaging id in
	 * modified UTF-8 with a two-byte length prefix, initials and name through readServerBytes,
	 * then role id as an int.
	 */
	public static GroupMember createFromData(final DataInputStream inputStream, final long groupId) throws IOException {
		// profileId INTEGER, messagingId UTF, initials, name, roleId INTEGER
		
		final long profileId = inputStream.readInt();
		final String messagingId = inputStream.readUTF();
		final String initials = PMDUtils.readServerBytes(inputStream);
		final String name = PMDUtils.readServerBytes(inputStream);
		final long roleId = inputStream.readInt();
		
		return new GroupMember(name, initials, roleId, profileId, groupId, messagingId);
	}

    /**
     * Column indexes follow the group_members insert order in Group: group id, profile id,
     * initials, name, role id, messaging id.
     */
    public static GroupMember createFromCursor(Cursor cursor) {
        final long groupId = cursor.getLong(0);
        final long profileId = cursor.getLong(1);
        final String initials = cursor.getString(2);
        final String name = cursor.getString(3);
        final long roleId = cursor.getLong(4);
        final String messagingId = cursor.getString(5);
        return new GroupMember(name, initials, roleId, profileId, groupId, messagingId);
    }

    @Override
    public String toString() {
        return groupId+" "+profileId+" "+initials+" "+name+" "+roleId+"  "+messagingId;
    }
}
