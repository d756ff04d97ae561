/*
 * Builds and reads the Intent that opens the storage item list for one media type, keeping the
 * AttachmentMediaType under the extra key "attachmentMediaType"; the Context constructor makes a
 * launch intent and the Intent constructor wraps one the screen received.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.AttachmentMediaType;

public class ManageAppStorageItemsScreenIntentHelper extends ActivityIntentHelper<ManageAppStorageItemsScreenIntentHelper> {
    protected ManageAppStorageItemsScreenIntentHelper(Context packageContext) {
        super(packageContext, ManageAppStorageItemsScreen.class);
    }

    protected ManageAppStorageItemsScreenIntentHelper(Intent intent) {
        super(intent);
    }

    /**
     * Cast from a Serializable extra; if withAttachmentMediaType was never called, this returns
     * null.
     */
    public AttachmentMediaType getAttachmentMediaType() {
        return (AttachmentMediaType) getIntent().getSerializableExtra("attachmentMediaType");
    }

    public ManageAppStorageItemsScreenIntentHelper withAttachmentMediaType(AttachmentMediaType attachmentMediaType) {
        getIntent().putExtra("attachmentMediaType", attachmentMediaType);
        return this;
    }
}
