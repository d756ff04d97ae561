/*
 * Merges two observables into a stream of pairs holding the latest value from each. Subscribing to
 * the sources is deferred until the first subscriber arrives or subscribeToSources is called, and
 * happens once. Each source emission records its value and emits a pair when hasValue holds: with
 * waitForBoth only after both sources have emitted, otherwise after either, with the side not yet
 * seen left null. stateLock guards the last values, the flags and the source subscriptions.
 */
package com.fenrolio.android.common.observable;

import androidx.core.util.Pair;

public class CombineObservable<T, V> extends SimpleObservable<Pair<T, V>> implements Subscription {
    private Observable<T> t;
    private Observable<V> v;

    private T lastT;
    private V lastV;
    private boolean hasT;
    private boolean hasV;

    private boolean waitForBoth;

    /**
     * Null until the sources are subscribed; the null check turns repeat calls into no-ops.
     */
    private SubscriptionSet subscriptions;
    private final Object stateLock = new Object();

    public CombineObservable(Observable<T> t, Observable<V> v) {
        this(t, v, false);
    }

    public CombineObservable(Observable<T> t, Observable<V> v, boolean waitForBoth) {
        this.waitForBoth = waitForBoth;
        this.t = t;
        this.v = v;
    }

    public void subscribeToSources() {
        synchronized (stateLock) {
            if(subscriptions == null) {
                subscriptions = new SubscriptionSet();
                subscriptions.addSubscription(t.subscribe(this::onT));
                subscriptions.addSubscription(v.subscribe(this::onV));
            }
        }
    }

    @Override
    public Subscription subscribe(Subscriber<? super Pair<T, V>> subscriber) {
        synchronized (stateLock) {
            // The subscriber is added before the sources are subscribed, so a source that emits
            // during subscribe already reaches it.
            Subscription subscription = super.subscribe(subscriber);
            subscribeToSources();
            return subscription;
        }
    }

    @Override
    public void unsubscribe() {
        // Unsubscribes from both sources; subscribers of this observable stay registered.
        subscriptions.unsubscribe();
    }

    @Override
    public TrackedObservable<Pair<T, V>> tracked() {
        synchronized (stateLock) {
            // The tracked copy is seeded with the current pair when hasValue holds, then
            // subscribed for later pairs.
            TrackedObservable<Pair<T, V>> tracked = buildTracked();
            subscribe(tracked);
            return tracked;
        }
    }

    private TrackedObservable<Pair<T, V>> buildTracked() {
        synchronized (stateLock) {
            if (hasValue()) {
                return new TrackedObservable<>(new Pair<>(lastT, lastV));
            } else {
                return new TrackedObservable<>();
            }
        }
    }

    @Override
    public InitializedObservable<Pair<T, V>> initialized() {
        synchronized (stateLock) {
            InitializedObservable<Pair<T, V>> initialized = buildInitialized();
            subscribe(initialized);
            return initialized;
        }
    }

    private InitializedObservable<Pair<T, V>> buildInitialized() {
        synchronized (stateLock) {
            if (hasValue()) {
                return new InitializedObservable<>(new Pair<>(lastT, lastV));
            } else {
                return new InitializedObservable<>();
            }
        }
    }

    private void onT(T t) {
        synchronized (stateLock) {
            lastT = t;
            hasT = true;
        }
        checkEmit();
    }

    private void onV(V v) {
        synchronized (stateLock) {
            lastV = v;
            hasV = true;
            checkEmit();
        }
    }

    private boolean hasValue() {
        synchronized (stateLock) {
            if (waitForBoth) {
                return hasT && hasV;
            } else {
                return hasT || hasV;
            }
        }
    }

    private void checkEmit() {
        if (hasValue()) {
            // Example: waitForBoth false and only t has emitted, with value 3, so the pair emitted
            // is (3, null).
            onNext(new Pair<>(lastT, lastV));
        }
    }
}
