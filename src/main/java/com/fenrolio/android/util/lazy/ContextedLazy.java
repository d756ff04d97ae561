/*
 * Computes a value from a Context-needing provider on the first get and caches it for all later
 * calls, using double-checked locking. The Context passed to later calls is ignored.
 */
package com.fenrolio.android.util.lazy;

import android.content.Context;

public class ContextedLazy<T> {


    /**
     * Volatile so that a value written under the lock is seen by the unlocked fast-path read. The
     * private sentinel lets a null result be cached as a real value.
     */
    private volatile Object currentValue = UNINITIALIZED;
    private ContextedProvider<T> provider;

    private final Object lock = new Object();
    private static final Object UNINITIALIZED = new Object();

    public ContextedLazy(ContextedProvider<T> provider) {
        this.provider = provider;
    }


    public T get(Context context){
        Object value = currentValue;
        if(value != UNINITIALIZED){
            return (T)value;
        }

        // The re-check inside the lock means only one thread calls the provider. If the provider
        // throws, the value stays uninitialized and the next get tries again.
        synchronized (lock){
            value = currentValue;
            if(value != UNINITIALIZED){
                return (T)value;
            }
            currentValue = provider.obtainProvided(context);
            return (T)currentValue;
        }

    }
}
