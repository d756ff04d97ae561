package com.fenrolio.android.util;

import androidx.arch.core.util.Function;

import com.raizlabs.coreutils.functions.Delegate;

/**
 * Fetches using a provided fetch function, but will only invoke a completion for the fetch that was last called.
 * This supports threadsafe access and will invoke the result on the calling thread.
 */
public class MostRecentFetcher<Args, Result> {

    private final Object lock = new Object();
    private Object currentKey;
    private Function<Args, Result> fetcher;

    public MostRecentFetcher(Function<Args, Result> fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * The fetcher runs synchronously on the caller's thread. Each call takes a fresh key, and if
     * another fetch starts before this one returns, this result is dropped.
     */
    public void fetch(Args args, Delegate<Result> completion) {
        Object key = new Object();
        synchronized (lock) {
            currentKey = key;
        }

        Result result = fetcher.apply(args);

        synchronized (lock) {
            if (currentKey == key) {
                // Completion runs while holding lock, so a slow completion delays other fetch
                // calls.
                completion.execute(result);
            }
        }
    }
}
