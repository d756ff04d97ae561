/*
 * Supplies the value ContextedLazy computes on first access, using the Context passed to that get.
 */
package com.fenrolio.android.util.lazy;

import android.content.Context;

public interface ContextedProvider<T> {

    T obtainProvided(Context context);

}
