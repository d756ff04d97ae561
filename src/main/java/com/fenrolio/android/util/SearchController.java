/*
 * Filters a list of items by a free-text query and splits the hits into two groups: items where
 * some query word begins the item's string form, and items that only contain every word. The
 * search method does the work synchronously. searchAsyncLatestOnly runs it on the background pool
 * and then delivers the results, through a Handler if one is given. Results are delivered only if
 * no newer async search has started in the meantime. The lock and currentLatestOnly are shared
 * between the calling thread and the dispatch step, so a stale result is dropped rather than
 * delivered.
 */
package com.fenrolio.android.util;

import android.os.Handler;

import androidx.arch.core.util.Function;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.PerformanceMonitoring;
import com.fenrolio.android.singletons.Singletons;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchController<T> {

    /**
     * Tagged handle used to time each search that actually scans items.
     */
    private PerformanceMonitoring.Handle performanceMonitoring;
    private final Object lock = new Object();
    /**
     * Produces the text that query words are matched against; it is called once per item per
     * non-blank search.
     */
    private final Function<T, String> stringifier;
    /**
     * Token of the most recent searchAsyncLatestOnly call, compared by reference and read or
     * written only under lock.
     */
    private Object currentLatestOnly;

    public SearchController(final Function<T, String> stringifier) {
        this.performanceMonitoring = Singletons.getPerformanceMonitoring().createTaggedHandle("SearchController");
        this.stringifier = stringifier;
    }

    public void searchAsyncLatestOnly(final List<T> inputList, final String query, final Delegate<SearchResults<T>> onResultsAcquired, final Handler uiThreadHandler) {

        // A fresh Object gives each call a unique token. Storing it before the work starts makes
        // any earlier search still in flight fail the identity check at dispatch.
        final Object key = new Object();
        synchronized (lock) {
            currentLatestOnly = key;
        }

        Threading.runBackgroundWork(new Runnable() {
            @Override
            public void run() {
                // The input list is read on a pool thread while the caller carries on.
                SearchResults<T> results = search(inputList, query);
                // With a Handler the callback runs on that Handler's thread; with null it runs on
                // the pool thread itself.
                if (uiThreadHandler != null) {
                    final Runnable runDispatch = new Runnable() {
                        @Override
                        public void run() {
                            tryDispatchLatestOnlyResults(key, results, onResultsAcquired);
                        }
                    };
                    uiThreadHandler.post(runDispatch);
                } else {
                    tryDispatchLatestOnlyResults(key, results, onResultsAcquired);
                }
            }
        });
    }

    /**
     * The check and the callback both sit inside the lock, so a newer call cannot swap the token
     * between them. Example: call A starts, then call B; when A finishes, its key no longer equals
     * currentLatestOnly, so A's results are discarded and only B's reach the callback.
     */
    private void tryDispatchLatestOnlyResults(Object key, SearchResults<T> results, Delegate<SearchResults<T>> onResultsAcquired) {
        synchronized (lock) {
            if (currentLatestOnly == key) {
                // Stamps the token so the receiver can tell which call produced these results.
                results.key = key;
                onResultsAcquired.execute(results);
            }
        }
    }

    public SearchResults<T> search(final List<T> inputList, String query) {

        query = PMDUtils.notNull(query);
        // Commas become spaces, so "smith, john" splits into the same words as "smith john".
        query = StringUtils.replaceChars(query, ',', ' ');
        query = PMDUtils.standardizeSearchString(query);

        // A blank query or an empty input list skips matching and returns two empty lists, not
        // every item.
        final boolean blankSearch = StringUtils.isBlank(query);
        // Splitting on a char merges adjacent separators and drops empty tokens, so "a  b" gives
        // ["a", "b"].
        final String[] words = StringUtils.split(query, ' ');

        List<T> startsWithList = new LinkedList<>();
        List<T> containsList = new LinkedList<>();
        if (!blankSearch && !inputList.isEmpty()) {

            // The trace name reads the first item's class, which is why the empty-list case is
            // excluded first.
            final TimeTrace searchTimeTrace = performanceMonitoring.startTrace(String.format("%s search with query: [%s], num items to search: [%d]", inputList.get(0).getClass().getSimpleName(), query, inputList.size()));

            // The label lets one missing word skip straight to the next item.
            outerLoop:
            for (T item : inputList) {
                String lookupCompare = stringifier.apply(item);
                boolean itemIsMatch = true;
                boolean startMatch = false;
                for (String word : words) {
                    // A case-insensitive match at index 0 means the word begins the item's text.
                    int index = StringUtils.indexOfIgnoreCase(lookupCompare, word);
                    // Every word must appear (AND). Example: for "John Smith", query "jo sm" finds
                    // "jo" at 0 and "sm" at 5, so the item goes to startsWithList; query "hn sm"
                    // finds both words but neither at 0, so the item goes to containsList.
                    if (index < 0) {
                        itemIsMatch = false;
                        continue outerLoop;
                    } else if (index == 0) {
                        startMatch = true;
                    }
                }
                if (itemIsMatch) {
                    // One word matching at position 0 is enough to rank the item among the
                    // starts-with matches.
                    if (startMatch) {
                        startsWithList.add(item);
                    } else {
                        containsList.add(item);
                    }
                }
            }

            searchTimeTrace.finish();
        }
        // The returned query is the normalized form, not the caller's raw string. Both lists keep
        // input order.
        return new SearchResults<T>(query, startsWithList, containsList);
    }

    /**
     * The key stays null for results from a direct search() call; only the async path sets it.
     */
    public static class SearchResults<T> {
        private final String query;
        private final List<T> startsWithMatches;
        private final List<T> containsMatches;
        private Object key;

        SearchResults(String query, List<T> startsWithMatches, List<T> containsMatches) {
            this.query = query;
            this.startsWithMatches = startsWithMatches;
            this.containsMatches = containsMatches;
        }

        public String getQuery() {
            return query;
        }

        public List<T> getStartsWithMatches() {
            return startsWithMatches;
        }

        public List<T> getContainsMatches() {
            return containsMatches;
        }

        public Object getKey() {
            return key;
        }
    }
}
