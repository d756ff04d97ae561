/*
 * Re-threads every onNext onto the given Looper: on that thread delivery is immediate, while from
 * any other thread the item is posted through a lazily created Handler and delivered later.
 */
package com.fenrolio.android.common.observable;

import android.os.Handler;
import android.os.Looper;

public class SimpleRethreadedLooperObservable<T> extends SimpleObservable<T>  {
    private Handler handler;
    private Looper looper;

    public SimpleRethreadedLooperObservable(Looper looper) {
        this.looper = looper;
    }

    private Handler getLooperHandler() {
        if(handler == null) {
            handler = new Handler(looper);
        }
        return handler;
    }

    @Override
    public void onNext(T item) {
        if(!looper.equals(Looper.myLooper())) {
            getLooperHandler().post(() -> {
                super.onNext(item);
            });
        } else {
            super.onNext(item);
        }
    }
}
