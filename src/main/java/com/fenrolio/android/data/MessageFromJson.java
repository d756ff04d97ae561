/*
 * A serializable holder of a name, a unique id and a messaging id, read only through getters.
 * There are no setters, so the fields stay null unless assigned directly.
 */
package com.fenrolio.android.data;

import java.io.Serializable;

public final class MessageFromJson implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String uniqueId;
    protected String messagingId;

    public MessageFromJson() {
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getMessagingId() {
        return messagingId;
    }
}
