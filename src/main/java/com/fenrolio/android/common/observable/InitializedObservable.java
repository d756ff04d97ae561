package com.fenrolio.android.common.observable;

import androidx.arch.core.util.Function;

/**
 * A TrackedObservable that replays getLast to each new subscriber at subscribe time.
 */
public class InitializedObservable<T> extends TrackedObservable<T> {

    /**
     * Wraps an existing {@link Observable} into an {@link InitializedObservable}.
     *
     * This observable will not have a set value when it initially subscribes, however subsequent emissions will
     * go to that observable as well as the parent.
     *
     * @param parent The parent observable
     * @param <T> The type of the observable.
     * @return An observable that is a decorated version of parent.
     */
    public static <T> InitializedObservable<T> asInitialized(Observable<T> parent) {
        InitializedObservable<T> observable = new InitializedObservable<>();
        observable.subscribeTo(parent);
        return observable;
    }

    /**
     * Wraps an existing {@link TrackedObservable} into an {@link InitializedObservable}.
     *
     * This observable will have the parent's value once it subscribes, however subsequent emissions will
     * go to that observable as well as the parent.
     *
     * @param parent The parent observable
     * @param <T> The type of the observable.
     * @return An observable that is a decorated version of parent.
     */
    public static <T> InitializedObservable<T> asInitialized(TrackedObservable<T> parent) {
        InitializedObservable<T> observable = new InitializedObservable<>();
        observable.subscribeTo(parent);
        // Pushes the parent's current value in before returning. No subscriber exists yet, so
        // nobody else receives this emission.
        observable.onNext(parent.getLast());
        return observable;
    }

    public InitializedObservable() {
       super();
    }

    public InitializedObservable(T initialValue) {
        super(initialValue);
    }

    @Override
    protected void onSubscribe(Subscriber<? super T> subscriber) {
        super.onSubscribe(subscriber);
        // Replay runs after registration, so the subscriber is already in the list when it gets
        // the current value.
        subscriber.onNext(getLast());
    }

    @Override
    protected SimpleObservable<T> onCreateDuplicate() {
        // Duplicates keep the current value, so observeUsing and branch results also replay on
        // subscribe.
        return new InitializedObservable<>(getLast());
    }

    @Override
    public <R> Observable<R> map(Function<T, R> mapFunc) {
        Observable<R> mapped = super.map(mapFunc);
        // The wrapper must exist before the mapped current value is pushed, because mapped is a
        // SimpleObservable and keeps no value to replay later.
        InitializedObservable<R> initialized = mapped.initialized();
        mapped.onNext(mapFunc.apply(getLast()));
        return initialized;
    }

    @Override
    public <R> Observable<R> flatMap(Function<T, Observable<R>> mapFunc) {
        FlatMappedObservable<T, R> observable = new FlatMappedObservable<>(this, mapFunc);
        InitializedObservable<R> initialized = observable.initialized();
        // Runs mapFunc on the current value now, so the result follows the matching inner
        // observable without waiting for the next emission.
        observable.onSourceEmission(getLast());
        return initialized;
    }

    @Override
    public InitializedObservable<T> initialized() {
        // Already replays, so no wrapper is needed.
        return this;
    }
}
