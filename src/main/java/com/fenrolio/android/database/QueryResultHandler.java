/*
 * Base class for cursor callbacks: subclasses read rows in handleResult and may store a value with
 * setResult. getResultAsBoolean treats null as false and casts otherwise.
 */
package com.fenrolio.android.database;

import android.database.Cursor;

public abstract class QueryResultHandler<T> {
    private T result = null;

    public final T getResult() {
        return this.result;
    }

    public final void setResult(final T result) {
        this.result = result;
    }

    public boolean getResultAsBoolean() {
        return this.getResult() != null && (Boolean) this.getResult();
    }


    public abstract void handleResult(Cursor cursor);
}
