/*
 * Decides how, and on which thread, an item is handed to the delegate that delivers it.
 */
package com.fenrolio.android.common.observable;

import com.raizlabs.coreutils.functions.Delegate;

interface DispatchMechanism<T> {
    void dispatch(T item, Delegate<T> delegate);
}
