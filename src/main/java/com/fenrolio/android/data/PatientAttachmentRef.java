/*
 * An immutable reference tying an attachment's local id to a mapping id and a numeric mapping type
 * matching MappingType.val.
 */
package com.fenrolio.android.data;

public class PatientAttachmentRef {

    public final long attachmentLocalId;
    public final long mappingId;
    public final long mappingType;

    public PatientAttachmentRef(long attachmentLocalId, long mappingId, long mappingType) {
        this.attachmentLocalId = attachmentLocalId;
        this.mappingId = mappingId;
        this.mappingType = mappingType;
    }
}
