/*
 * Forwards every Observable call to the wrapped duplicate, and keeps the parent's subscription to
 * that duplicate so unsubscribeBranch detaches the whole branch from its source.
 */
package com.fenrolio.android.common.observable;

import androidx.arch.core.util.Function;

class BranchedObservableProxy<T> implements BranchedObservable<T> {
    private Observable<T> observable;
    /**
     * The parent's subscription that feeds the wrapped observable; unsubscribing it stops new
     * items reaching any subscriber of this branch.
     */
    private Subscription subscription;

    public BranchedObservableProxy(Observable<T> observable, Subscription subscription) {
        this.observable = observable;
        this.subscription = subscription;
    }

    @Override
    public void unsubscribeBranch() {
        subscription.unsubscribe();
    }

    @Override
    public Subscription subscribe(Subscriber<? super T> subscriber) {
        return observable.subscribe(subscriber);
    }

    @Override
    public TrackedObservable<T> tracked() {
        return observable.tracked();
    }

    @Override
    public InitializedObservable<T> initialized() {
        return observable.initialized();
    }

    @Override
    public <R> Observable<R> map(Function<T, R> mapFunc) {
        return observable.map(mapFunc);
    }

    @Override
    public <R> Observable<R> flatMap(Function<T, Observable<R>> mapFunc) {
        return observable.flatMap(mapFunc);
    }

    @Override
    public Observable<T> observeUsing(DispatchMechanism<T> mechanism) {
        return observable.observeUsing(mechanism);
    }

    @Override
    public BranchedObservable<T> branch() {
        // Branches the wrapped observable rather than this proxy, so the new branch gets its own
        // detachable link.
        return observable.branch();
    }

    @Override
    public void onNext(T item) {
        observable.onNext(item);
    }
}
