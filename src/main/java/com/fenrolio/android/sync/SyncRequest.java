/*
 * Holds the parameters of one sync: an ActionID, optional credentials, a device-override flag, an
 * OTP flag and the creation time. Factory methods build the three kinds of request, and the with-
 * methods set fields on the same instance and return it for chaining. The request can be written
 * to and read from a Parcel. The reading constructor must follow writeToParcel's field order and
 * encodings exactly, or later fields are read from the wrong bytes.
 */
package com.fenrolio.android.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolio.android.common.PMDSyncUtils.ActionID;

/**
 * Describes a sync to be performed by the sync service.
 *
 */
public class SyncRequest implements Parcelable
{
    private ActionID action;
    private String username;
    private String password;
    private boolean allowDeviceOverride;
    /**
     * Set once by the constructor to the wall-clock time in milliseconds; no setter changes it.
     */
    private long timeOfRequest;
    private boolean isOtpTriggeredSync;

    /**
     * Only initial syncs get credentials and the OTP flag. allowDeviceOverride stays false unless
     * withAllowDeviceOverride is called.
     */
    public static SyncRequest newInitialSync(String username, String password, boolean isOtpTriggeredSync)
    {
        return new SyncRequest(ActionID.START_INITIAL_SYNC)
            .withUsername(username)
            .withPassword(password)
            .withIsOtpTriggeredSync(isOtpTriggeredSync);
    }

    public static SyncRequest newIncrementalSync()
    {
        return new SyncRequest(ActionID.START_INCREMENTAL_SYNC);
    }

    public static SyncRequest newQuietFetchOnlySync()
    {
        return new SyncRequest(ActionID.START_QUIET_FETCH_ONLY_SYNC);
    }

    public ActionID getAction()
    {
        return action;
    }


    public String getUsername()
    {
        return username;
    }

    public SyncRequest withUsername(String username)
    {
        this.username = username;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public SyncRequest withPassword(String password)
    {
        this.password = password;
        return this;
    }

    public boolean allowDeviceOverride() {
        return allowDeviceOverride;
    }

    public SyncRequest withAllowDeviceOverride(boolean allowOverride) {
        this.allowDeviceOverride = allowOverride;
        return this;
    }

    public boolean isOtpTriggeredSync() {
        return isOtpTriggeredSync;
    }

    public SyncRequest withIsOtpTriggeredSync(boolean isOtpTriggeredSync) {
        this.isOtpTriggeredSync = isOtpTriggeredSync;
        return this;
    }

    public long getTimeOfRequest()
    {
        return timeOfRequest;
    }

    /**
     * Every request stamps its creation time here, including those built by the factories.
     */
    public SyncRequest(ActionID action)
    {
        this.action = action;
        this.timeOfRequest = System.currentTimeMillis();
    }

    protected SyncRequest(Parcel in)
    {
        // The action is stored by enum ordinal. Reordering or inserting ActionID constants
        // therefore changes which action an already written parcel decodes to. An ordinal out of
        // range throws ArrayIndexOutOfBoundsException.
        action = ActionID.values()[in.readInt()];
        username = in.readString();
        password = in.readString();
        // The override flag is a single byte, while the OTP flag below is a full int. Each read
        // must use the same width as its write.
        allowDeviceOverride = in.readByte() != 0;
        timeOfRequest = in.readLong();
        this.isOtpTriggeredSync = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The action must not be null here, since calling ordinal() on null throws
        // NullPointerException.
        dest.writeInt(action.ordinal());
        dest.writeString(username);
        dest.writeString(password);
        dest.writeByte((byte) (allowDeviceOverride ? 1 : 0));
        dest.writeLong(timeOfRequest);
        dest.writeInt(isOtpTriggeredSync ? 1 : 0);
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel contains no file descriptors.
        return 0;
    }

    public static final Creator<SyncRequest> CREATOR = new Creator<SyncRequest>()
    {
        @Override
        public SyncRequest createFromParcel(Parcel in)
        {
            return new SyncRequest(in);
        }

        @Override
        public SyncRequest[] newArray(int size)
        {
            return new SyncRequest[size];
        }
    };
}
