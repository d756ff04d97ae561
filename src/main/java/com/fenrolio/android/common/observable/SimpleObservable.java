/*
 * Keeps a list of subscribers and pushes each item to all of them, optionally through a
 * DispatchMechanism. Derived observables (duplicates for observeUsing and branch, tracked and
 * initialized views, mapped and flat-mapped ones) are built by subscribing them to this one, so
 * items flow from parent to child. Subclasses hook in through onSubscribe and onCreateDuplicate,
 * and createDuplicate copies the current dispatch mechanism onto each new instance.
 */
package com.fenrolio.android.common.observable;

import androidx.arch.core.util.Function;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SimpleObservable<T> implements Observable<T> {

    private DispatchMechanism<T> dispatchMechanism;

    /**
     * Reused snapshot buffer, so most dispatches allocate nothing; dispatchListInUse marks it
     * busy.
     */
    private final ArrayList<Subscriber<? super T>> dispatchList = new ArrayList<>(5);
    private final List<Subscriber<? super T>> subscribers = new LinkedList<>();
    private boolean dispatchListInUse;

    private TrackedObservable<T> tracked;
    private InitializedObservable<T> initialized;

    @Override
    public Subscription subscribe(Subscriber<? super T> subscriber) {
        Subscription subscription = new SimpleSubscription(subscriber);
        synchronized (subscribers) {
            subscribers.add(subscriber);
        }
        // Runs after the subscriber is in the list, so a subclass that emits here reaches a
        // registered subscriber.
        onSubscribe(subscriber);
        return subscription;
    }

    protected void unsubscribe(Subscriber<T> subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    protected List<Subscriber<? super T>> getSubscribers() {
        return subscribers;
    }

    @Override
    public void onNext(T item) {
        if (dispatchMechanism != null) {
            // The mechanism may deliver later on another thread; without one, delivery is
            // synchronous on the caller's thread.
            dispatchMechanism.dispatch(item, this::dispatchNext);
        } else {
            dispatchNext(item);
        }
    }

    private void dispatchNext(T item) {
        synchronized (subscribers) {
            List<Subscriber<? super T>> dispatchTo;
            // A subscriber that calls onNext during this loop re-enters on the same thread because
            // the lock is reentrant; the shared buffer is busy then, so a fresh copy is used
            // instead of clearing the list being iterated.
            if (!dispatchListInUse) {
                dispatchListInUse = true;
                dispatchTo = dispatchList;
                dispatchTo.clear();
                dispatchTo.addAll(subscribers);
            } else {
                dispatchTo = new ArrayList<>(subscribers);
            }

            for (Subscriber<? super T> subscriber : dispatchTo) {
                subscriber.onNext(item);
            }

            if (dispatchTo == dispatchList) {
                dispatchListInUse = false;
            }
        }
    }

    @Override
    public Observable<T> observeUsing(DispatchMechanism<T> strategy) {
        // setupDuplicate first copies this observable's mechanism onto the duplicate; the new
        // strategy then replaces it.
        SimpleObservable<T> duplicate = createDuplicate();
        duplicate.setDispatchMechanism(strategy);
        subscribe(duplicate);

        return duplicate;
    }

    @Override
    public BranchedObservable<T> branch() {
        SimpleObservable<T> duplicate = createDuplicate();
        Subscription subscription = subscribe(duplicate);
        // The subscription is kept so the branch can later be detached from this observable.
        return new BranchedObservableProxy<>(duplicate, subscription);
    }

    @Override
    public TrackedObservable<T> tracked() {
        // Created once and cached, so repeated calls share one tracked child.
        if(tracked == null) {
            tracked = TrackedObservable.asTracked(this);
        }
        return tracked;
    }

    @Override
    public InitializedObservable<T> initialized() {
        if(initialized == null) {
            initialized = InitializedObservable.asInitialized(this);
        }
        return initialized;
    }

    @Override
    public <R> Observable<R> map(Function<T, R> mapFunc) {
        // Each item is transformed as it arrives; nothing is emitted for items that came before
        // map was called.
        SimpleObservable<R> mapped = new SimpleObservable<>();
        subscribe(next -> mapped.onNext(mapFunc.apply(next)));
        return mapped;
    }

    @Override
    public <R> Observable<R> flatMap(Function<T, Observable<R>> mapFunc) {
        return new FlatMappedObservable<>(this, mapFunc);
    }

    protected SimpleObservable<T> onCreateDuplicate() {
        return new SimpleObservable<>();
    }

    protected void setupDuplicate(SimpleObservable<T> duplicate) {
        duplicate.setDispatchMechanism(dispatchMechanism);
    }

    protected void onSubscribe(Subscriber<? super T> subscriber) {

    }

    protected void setDispatchMechanism(DispatchMechanism<T> dispatchMechanism) {
        this.dispatchMechanism = dispatchMechanism;
    }

    protected final SimpleObservable<T> createDuplicate() {
        SimpleObservable<T> duplicate = onCreateDuplicate();
        setupDuplicate(duplicate);
        return duplicate;
    }

    private class SimpleSubscription implements Subscription {
        private final Subscriber subscriber;

        public SimpleSubscription(Subscriber<?> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void unsubscribe() {
            SimpleObservable.this.unsubscribe(subscriber);
        }
    }
}
