/*
 * Mutable per-message display state. The flags all default to false and the two lists of
 * joinedInits and leftInits start empty, for callers to fill.
 */
package com.fenrolio.android.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PMDMessageDisplayInfo implements Serializable {
    public boolean isFirstMessageOfCurrentBlock = false;
    public boolean isLastMessageOfCurrentBlock = false;
    public boolean isLastMessageFromMeInConversation = false;
    public boolean isLastMessageInConversation = false;
    public ArrayList<String> joinedInits = new ArrayList<String>();
    public ArrayList<String> leftInits = new ArrayList<String>();


    public PMDMessageDisplayInfo() {

    }


}
