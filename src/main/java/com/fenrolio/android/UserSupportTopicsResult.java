/*
 * Wraps a list of UserSupportTopic values as one result object, storing the list as given.
 */
package com.fenrolio.android;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UserSupportTopicsResult {
    public List<UserSupportTopic> topics;

    public UserSupportTopicsResult(List<UserSupportTopic> topics) {
        this.topics = topics;
    }

}
