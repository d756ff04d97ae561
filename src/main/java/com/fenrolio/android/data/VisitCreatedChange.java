/*
 * Records a newly created visit as a pending local change carrying the full serializeForSync field
 * layout under type code 0x10.
 */
package com.fenrolio.android.data;

import android.content.Context;

import java.io.IOException;

public final class VisitCreatedChange
extends LocalChange
{
    private static final long serialVersionUID = 1L;

    public VisitCreatedChange(Visit visit, Context context)
    throws IOException {
        super(visit.serializeForSync(modificationTypeCode, context));
    }

    public static final int modificationTypeCode = 0x10;
}
