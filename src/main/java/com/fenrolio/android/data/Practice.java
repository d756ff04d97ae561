/*
 * Holds an immutable practice contact built from the sync byte stream, from a database cursor or
 * from a Profile, and bound into SQLite insert and delete statements. Both constructors replace a
 * zero id with the numeric messagingId from ContactMeta when one is present, and always set the
 * contact type to CONTACT_PRACTICE. contactMeta is stored as JSON, written as bind parameter 8 and
 * read back from cursor column 7. Sorting and toString both use the name.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.sync.ContactMeta;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public final class Practice extends DatabaseInsertable implements Serializable, Comparable<Practice> {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final String timeZone;
    private final boolean isDisabled;
    private final ContactType contactType;
    private final long communityId;
    private final String communityName;
    private final ContactMeta contactMeta;

    /**
     * Example: id 0 with messagingId "42" gives id 42. A messagingId that is not a number makes
     * parseLong throw NumberFormatException.
     */
    public Practice(final long id, final String name, final String timeZone, boolean isDisabled, final long communityId, final String communityName,
                    final ContactMeta contactMeta) {

        //Fall back to the messaging id when the id is 0
        if (id == 0 && contactMeta != null && !StringUtils.isBlank(contactMeta.messagingId)) {
            this.id = Long.parseLong(contactMeta.messagingId);
        } else {
            this.id = id;
        }

        this.name = name;
        this.timeZone = timeZone;
        this.isDisabled = isDisabled;
        this.contactType = ContactType.CONTACT_PRACTICE;
        this.communityId = communityId;
        this.communityName = communityName;
        this.contactMeta = contactMeta;
    }

    public Practice(final Profile profile) {

        //Fall back to the messaging id when the id is 0
        if (profile.getId() == 0 && profile.getContactMeta() != null && !StringUtils.isBlank(profile.getContactMeta().messagingId)) {
            this.id = Long.parseLong(profile.getContactMeta().messagingId);
        } else {
            this.id = profile.getId();
        }

        this.name = profile.getName();
        this.timeZone = profile.getTimeZoneString();
        this.isDisabled = profile.isDisabled();
        this.contactType = ContactType.CONTACT_PRACTICE;
        this.communityId = profile.getCommunityId();
        this.communityName = profile.getCommunityName();
        this.contactMeta = profile.getContactMeta();
    }

    @Override
    public final void prepareInsertQuery(final SQLiteStatement sqLiteStatement) {
        // Parameters 1 to 8 follow the same column order that createFromCursor reads as 0 to 7.
        // communityName and contactMeta are turned into non-null strings, while name and timeZone
        // are bound as they are.
        sqLiteStatement.bindLong(1, id);
        sqLiteStatement.bindString(2, name);
        sqLiteStatement.bindString(3, timeZone);
        sqLiteStatement.bindLong(4, isDisabled ? 1 : 0);
        sqLiteStatement.bindLong(5, contactType.getOrdinal());
        sqLiteStatement.bindLong(6, communityId);
        sqLiteStatement.bindString(7, PMDUtils.notNull(communityName));
        sqLiteStatement.bindString(8, contactMeta == null ? "" : PMDUtils.getJSONParser().toJson(contactMeta));
    }

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement sqLiteStatement) {
        sqLiteStatement.bindLong(1, id);
    }

    public static final Practice createFromData(final DataInputStream pFile) throws IOException {
        // The id is read as a 4-byte int and widened. The stream layout is: id, name, a skipped
        // UTF string, time zone, a skipped int, an int disabled flag (true when above 0), two
        // skipped booleans, and then the ContactMeta JSON. contactMeta.communityMeta must be
        // present, because the community fields are taken from it.
        final long id = pFile.readInt();
        final String name = pFile.readUTF();

        pFile.readUTF(); //skipped

        final String timeZone = pFile.readUTF();
        pFile.readInt(); //skipped
        final boolean isDisabled = pFile.readInt() > 0;
        pFile.readBoolean(); //skipped
        pFile.readBoolean(); //skipped

        String practiceAsJson = PMDUtils.readServerBytes(pFile);

        ContactMeta contactMeta = PMDUtils.getJSONParser().fromJson(practiceAsJson, ContactMeta.class);

        return new Practice(id, name, timeZone, isDisabled, contactMeta.communityMeta.communityId,
                contactMeta.communityMeta.communityName,
                contactMeta);
    }

    public final boolean isDisabled() {
        return this.isDisabled;
    }

    @Override
    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return name;
    }

    public final String getTimeZoneString() {
        return timeZone;
    }

    /**
     * The name is treated as "Last, First". For example, "Smith, John" gives "Smith", and a null
     * or empty name gives "".
     */
    private final String getLastName() {
        String names[] = StringUtils.split(this.getName(), ",");
        if (names != null && names.length >= 1) {
            return StringUtils.trim(names[0]);
        }
        return "";
    }

    /**
     * Takes the part after the first comma, so "Smith, John" gives "John", and a name with no
     * comma gives "".
     */
    private final String getFirstName() {
        String names[] = StringUtils.split(this.getName(), ",");
        if (names != null && names.length >= 2) {
            return StringUtils.trim(names[1]);
        }
        return "";
    }

    public final String getInitials() {
        String firstName = this.getFirstName();
        String lastName = this.getLastName();
        // One letter of the first name followed by two of the last name: "Smith, John" gives
        // "JSm".
        return StringUtils.left(firstName, 1) + StringUtils.left(lastName, 2);
    }

    /**
     * Reads columns 0 to 7 in the order prepareInsertQuery binds them. isDisabled is true only for
     * a stored 1, and blank JSON yields an empty ContactMeta rather than null.
     */
    public static final Practice createFromCursor(final Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        String timeZone = cursor.getString(2);
        boolean isDisabled = cursor.getInt(3) == 1;

        //the stored contact type is not used; it is always CONTACT_PRACTICE
        cursor.getInt(4);

        long communityId = cursor.getLong(5);
        String communityName = cursor.getString(6);

        //TODO: Think about catching NPE/IOE here:
        String contactMetaAsJson = cursor.getString(7);
        ContactMeta contactMeta = StringUtils.isBlank(contactMetaAsJson) ? new ContactMeta() : PMDUtils.getJSONParser().fromJson(contactMetaAsJson, ContactMeta.class);
        return new Practice(id, name, timeZone, isDisabled, communityId, communityName, contactMeta);
    }

    @Override
    public final String toString() {
        return getName();
    }

    public ContactType getContactType() {
        return contactType;
    }

    public long getCommunityId() {
        return communityId;
    }

    public String getCommunityName() {
        return communityName;
    }

    public ContactMeta getContactMeta() {
        return contactMeta;
    }

    @Override
    public final int compareTo(Practice other) {
        // A non-null practice sorts after null; otherwise names are compared without regard to
        // case.
        if (other == null) {
            return 1;
        }

        return this.toString().compareToIgnoreCase(other.toString());
    }
}
