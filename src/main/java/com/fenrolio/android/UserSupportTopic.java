/*
 * Plain value holder that pairs a support topic's text with the numeric id of its group.
 */
package com.fenrolio.android;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UserSupportTopic {
    public long groupId;
    public String topic;

    public UserSupportTopic(long groupId, String topic) {
        this.groupId = groupId;
        this.topic = topic;
    }

}
