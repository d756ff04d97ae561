/*
 * An observable whose link to its parent can be cut through a Subscription.
 */
package com.fenrolio.android.common.observable;

public interface BranchedObservable<T> extends Observable<T> {

    default Subscription getBranchSubscription() {
        return this::unsubscribeBranch;
    }

    void unsubscribeBranch();
}
