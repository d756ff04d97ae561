/*
 * Subscriber that can cut itself off: once unsubscribe runs, later onNext calls skip doNext.
 * subscribe first ends any earlier subscription, so one instance follows one observable at a time.
 * One lock orders delivery, unsubscribing and storing the subscription.
 */
package com.fenrolio.android.common.observable;

public abstract class UnsubscribeableSubscriber<T> implements Subscriber<T>, Subscription {

    private final Object lock = new Object();

    private Subscription subscription;

    private boolean unsubscribed;

    public Subscription subscribe(Observable<T> observable) {
        synchronized (lock) {
            // Ends the old subscription, then clears the flag so values from the new observable
            // are accepted.
            unsubscribe();
            unsubscribed = false;

            Subscription subscription = observable.subscribe(this);
            setSubscription(subscription);
            return subscription;
        }
    }

    @Override
    public void unsubscribe() {
        synchronized (lock) {
            unsubscribed = true;
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }

    @Override
    public final void onNext(T value) {
        // Holding the lock keeps doNext and unsubscribe from overlapping across threads.
        synchronized (lock) {
            if (!unsubscribed)
                doNext(value);
        }
    }

    private void setSubscription(Subscription subscription) {
        synchronized (lock) {
            // doNext may already have unsubscribed while subscribing
            if (unsubscribed) {
                // Never stored, so it is ended here.
                subscription.unsubscribe();
                return;
            }

            this.subscription = subscription;
        }
    }

    protected abstract void doNext(T value);
}
