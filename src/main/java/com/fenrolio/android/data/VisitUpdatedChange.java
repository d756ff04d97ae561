/*
 * Records an edited visit as a pending local change carrying the full serializeForSync field
 * layout under type code 0x40.
 */
package com.fenrolio.android.data;

import android.content.Context;

import java.io.IOException;

public final class VisitUpdatedChange
extends LocalChange
{
    private static final long serialVersionUID = 1L;
    
    public VisitUpdatedChange(Visit visit, Context context)
    throws IOException
    {
        super(visit.serializeForSync(modificationTypeCode, context));
    }
    
    public static final int modificationTypeCode = 0x40;
}
