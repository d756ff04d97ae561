/*
 * Collects subscriptions so they can be ended together. Every method locks the set, and a
 * duplicate add leaves the set unchanged.
 */
package com.fenrolio.android.common.observable;

import java.util.HashSet;

public class SubscriptionSet {

    private final HashSet<Subscription> subscriptions = new HashSet<>();

    public void addSubscription(Subscription subscription) {
        synchronized (subscriptions) {
            subscriptions.add(subscription);
        }
    }

    /**
     * Returns false when the subscription was not held; it is not unsubscribed here.
     */
    public boolean removeSubscription(Subscription subscription) {
        synchronized (subscriptions) {
            return subscriptions.remove(subscription);
        }
    }

    /**
     * Ends each held subscription, then empties the set, so a second call does nothing.
     */
    public void unsubscribe() {
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions)
                subscription.unsubscribe();
            subscriptions.clear();
        }
    }
}
