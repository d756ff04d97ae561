/*
 * Serializable holder for a list of participant strings. It keeps the list it was given, not a
 * copy, and the getter returns that same list.
 */
package com.fenrolio.android.database;

import java.io.Serializable;
import java.util.List;

public final class ConversationParticipantsJson implements Serializable {
    private static final long serialVersionUID = 1L;


    protected List<String> participants;

    public ConversationParticipantsJson(List<String> participants) {
        this.participants = participants;
    }

    public List<String> getParticipants() { return participants; }
}
