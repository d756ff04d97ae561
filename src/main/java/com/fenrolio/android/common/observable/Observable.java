/*
 * Defines the observable contract. An observable is itself a Subscriber, so it can be subscribed
 * to another observable and forward what it receives through onNext. Default methods build looper
 * dispatch, branching into a SubscriptionSet and pairwise combining on top of the abstract
 * members.
 */
package com.fenrolio.android.common.observable;

import android.os.Looper;

import androidx.arch.core.util.Function;

public interface Observable<T> extends Subscriber<T> {

    static <T> Observable<T> just(T item) {
        return new SingleObservable<>(item);
    }

    Subscription subscribe(Subscriber<? super T> subscriber);

    Observable<T> observeUsing(DispatchMechanism<T> strategy);

    default Observable<T> observeOn(Looper looper) {
        return observeUsing(new LooperDispatchMechanism<>(looper));
    }

    default Observable<T> observeOnUiThread() {
        return observeOn(Looper.getMainLooper());
    }

    TrackedObservable<T> tracked();

    InitializedObservable<T> initialized();

    BranchedObservable<T> branch();

    /**
     * Adds the branch's subscription to the set, so unsubscribing the set detaches this branch
     * from its parent.
     */
    default BranchedObservable<T> branchInto(SubscriptionSet subscriptionSet) {
        BranchedObservable<T> branchedObservable = branch();
        subscriptionSet.addSubscription(branchedObservable.getBranchSubscription());
        return branchedObservable;
    }

    <R> Observable<R> map(Function<T, R> mapFunc);

    <R> Observable<R> flatMap(Function<T, Observable<R>> mapFunc);

    /**
     * Uses waitForBoth false, so pairs are emitted as soon as either side has a value.
     */
    default <V> CombineObservable<T, V> combineWith(Observable<V> other) {
        return new CombineObservable<>(this, other);
    }

    default <V> CombineObservable<T, V> combineWith(Observable<V> other, boolean waitForBoth) {
        return new CombineObservable<>(this, other, waitForBoth);
    }
}
