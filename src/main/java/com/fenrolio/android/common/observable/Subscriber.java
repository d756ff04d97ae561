/*
 * Callback that an observable calls with the values it emits, one per call.
 */
package com.fenrolio.android.common.observable;

public interface Subscriber<T> {

    void onNext(T value);

}
