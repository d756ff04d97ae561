/*
 * Media categories, each carrying the display label shown for its group.
 */
package com.fenrolio.android.data;

public enum AttachmentMediaType {

    PHOTO("Photos"),
    VIDEO("Videos"),
    AUDIO("Audio"),
    OTHER("Other");
    
    
    public final String name;

    AttachmentMediaType (final String name) {
        this.name = name;
    }
}
