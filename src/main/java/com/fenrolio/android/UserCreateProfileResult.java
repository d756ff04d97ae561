package com.fenrolio.android;

public class UserCreateProfileResult {
    /**
     * The id of the created profile.
     */
    public long profileId;
    /**
     * The username of the created profile.
     */
    public String username;

    /**
     * Both fields stay public and can be changed after construction.
     */
    public UserCreateProfileResult(long profileId, String username) {
        this.profileId = profileId;
        this.username = username;
    }
}
