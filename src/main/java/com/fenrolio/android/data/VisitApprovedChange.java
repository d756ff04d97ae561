/*
 * Records a visit approval as a pending local change. serializeForSync stops early for it, so its
 * payload is only type code 0x20 and the visit id.
 */
package com.fenrolio.android.data;

import android.content.Context;

import java.io.IOException;

public final class VisitApprovedChange
extends LocalChange
{
    private static final long serialVersionUID = 1L;

    public VisitApprovedChange(Visit visit, Context context)
    throws IOException
    {
        super(visit.serializeForSync(modificationTypeCode, context));
    }
    
    public static final int modificationTypeCode = 0x20;
}
