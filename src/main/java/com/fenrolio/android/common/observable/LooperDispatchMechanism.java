/*
 * Delivers each item on the given Looper's thread: directly when already on that thread, otherwise
 * by posting to a Handler created on first use.
 */
package com.fenrolio.android.common.observable;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.coreutils.functions.Delegate;

class LooperDispatchMechanism<T> implements DispatchMechanism<T> {

    private Handler handler;
    private Looper looper;

    public LooperDispatchMechanism(Looper looper) {
       this.looper = looper;
    }

    private Handler getLooperHandler() {
        if(handler == null) {
            handler = new Handler(looper);
        }
        return handler;
    }

    public void dispatch(T next, Delegate<T> delegate) {
        // Posting is asynchronous, so an item sent from another thread is delivered after the
        // caller returns.
        if(!looper.equals(Looper.myLooper())) {
            getLooperHandler().post(() -> delegate.execute(next));
        } else {
            delegate.execute(next);
        }
    }
}
