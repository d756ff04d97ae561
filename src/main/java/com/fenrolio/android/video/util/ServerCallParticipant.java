/*
 * Holds a profile id, a group id and a collection of expanded profile ids, and carries them across
 * Android Parcels. CREATOR rebuilds an instance through the Parcel constructor, which must read
 * the fields in exactly the order writeToParcel writes them: the profile id, then the group id,
 * then the expanded ids. The getters return the stored field references directly.
 */
package com.fenrolio.android.video.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerCallParticipant implements Parcelable {

    /**
     * Android finds this factory through the static field named CREATOR when it unparcels objects,
     * so the field's name and its static modifier are required.
     */
    public static final Creator<ServerCallParticipant> CREATOR = new Creator<ServerCallParticipant>() {
        @Override
        public ServerCallParticipant createFromParcel(Parcel in) {
            return new ServerCallParticipant(in);
        }

        @Override
        public ServerCallParticipant[] newArray(int size) {
            return new ServerCallParticipant[size];
        }
    };
    private Long profileId;
    private Long groupId;
    /**
     * After unparceling this is an ArrayList, never null, and it holds no null elements because
     * writeToParcel drops them.
     */
    private Collection<Long> expandedProfileIds;

    /**
     * Reads the layout writeToParcel produces. Each nullable id is a presence byte followed by a
     * long. The expanded ids are a count int, then a long array when the count is non-zero. A
     * zero count gives an empty list, never null.
     */
    protected ServerCallParticipant(Parcel in) {
        if (in.readByte() == 0) {
            this.profileId = null;
        } else {
            this.profileId = in.readLong();
        }
        if (in.readByte() == 0) {
            this.groupId = null;
        } else {
            this.groupId = in.readLong();
        }
        int expandedIdsLength = in.readInt();
        if (expandedIdsLength == 0) {
            this.expandedProfileIds = new ArrayList<>();
        } else {
            // readLongArray fills an array only when its length equals the length that
            // writeLongArray recorded, so the array is sized from the count read just before.
            long[] array = new long[expandedIdsLength];
            in.readLongArray(array);
            this.expandedProfileIds = new ArrayList<>(expandedIdsLength);
            for (int i = 0; i < expandedIdsLength; i++) {
                this.expandedProfileIds.add(array[i]);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (this.profileId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.profileId);
        }

        if (this.groupId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.groupId);
        }

        // A null collection and an empty one both write only a zero count, so a null list comes
        // back from the Parcel as an empty list.
        if (this.expandedProfileIds == null || this.expandedProfileIds.size() == 0) {
            dest.writeInt(0);
        } else {
            // Nulls are dropped because a long[] cannot hold them; for example [5, null, 7] is
            // written as count 2 followed by {5, 7}.
            List<Long> expandedProfileIdsFiltered = new ArrayList<>(this.expandedProfileIds.size());
            for (Long expandedProfileId : expandedProfileIds) {
                if (expandedProfileId != null) {
                    expandedProfileIdsFiltered.add(expandedProfileId);
                }
            }
            int numberOfIds = expandedProfileIdsFiltered.size();
            dest.writeInt(numberOfIds);
            // If every element is null, the count is 0 and no array follows, which matches the
            // reader's zero branch.
            if (numberOfIds > 0) {
                long[] profileIds = new long[numberOfIds];
                for (int i = 0; i < numberOfIds; i++) {
                    profileIds[i] = expandedProfileIdsFiltered.get(i);
                }
                dest.writeLongArray(profileIds);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Collection<Long> getExpandedProfileIds() {
        return expandedProfileIds;
    }
}
