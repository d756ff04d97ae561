/*
 * Keeps an ordered list of attachment data and tells optional listeners when entries are added or
 * removed. addAttachment and removeAttachment call the added and removed delegates with a pair of
 * this handler and the affected entry. setAttachments, addAttachmentSilent and clearAttachments
 * change the list without notifying anyone.
 */
package com.fenrolio.android.common;

import androidx.core.util.Pair;

import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.ArrayList;
import java.util.List;

public class AttachmentHandler {
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "AttachmentHandler");

    private Delegate<Pair<AttachmentHandler, PMDAttachmentUtils.AttachmentData>> attachmentAddedListener;
    private Delegate<Pair<AttachmentHandler, PMDAttachmentUtils.AttachmentData>> attachmentRemovedListener;
    private ArrayList<PMDAttachmentUtils.AttachmentData> attachmentsData;

    public void setAttachmentAddedListener(Delegate<Pair<AttachmentHandler, PMDAttachmentUtils.AttachmentData>> attachmentAddedListener) {
        this.attachmentAddedListener = attachmentAddedListener;
    }

    public void setAttachmentRemovedListener(Delegate<Pair<AttachmentHandler, PMDAttachmentUtils.AttachmentData>> attachmentRemovedListener) {
        this.attachmentRemovedListener = attachmentRemovedListener;
    }

    public AttachmentHandler() {
        attachmentsData = new ArrayList<>();
    }

    /**
     * Returns the live list itself, so callers that modify it bypass the listeners.
     */
    public ArrayList<PMDAttachmentUtils.AttachmentData> getAttachments() {
        return attachmentsData;
    }

    /**
     * Appends each given entry after the existing ones rather than replacing them; call
     * clearAttachments first to replace the contents.
     */
    public void setAttachments(List<PMDAttachmentUtils.AttachmentData> attachments) {
        for (PMDAttachmentUtils.AttachmentData atch : attachments) {
            attachmentsData.add(atch);
        }
    }

    public void clearAttachments() {
        attachmentsData.clear();
    }

    public void addAttachment(PMDAttachmentUtils.AttachmentData attachmentData) {
        attachmentsData.add(attachmentData);

        if (attachmentAddedListener != null) {
            attachmentAddedListener.execute(new Pair<>(this, attachmentData));
        }
    }

    public void addAttachmentSilent(PMDAttachmentUtils.AttachmentData attachmentData) {
        attachmentsData.add(attachmentData);
    }

    /**
     * ArrayList.remove drops only the first entry equal to the argument, and the removed listener
     * fires only when something was actually removed.
     */
    public boolean removeAttachment(PMDAttachmentUtils.AttachmentData attachmentData) {
        boolean removed = attachmentsData.remove(attachmentData);

        if (removed && attachmentRemovedListener != null) {
            attachmentRemovedListener.execute(new Pair<>(this, attachmentData));
        }

        return removed;
    }

    /**
     * Builds a probe holding just the path, with placeholder values for the other fields; whether
     * it matches a stored entry depends on AttachmentData's equals.
     */
    public boolean removeAttachment(String path) {
        return removeAttachment(new PMDAttachmentUtils.AttachmentData(path, -1L, null, false, -1L));
    }
}
