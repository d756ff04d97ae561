/*
 * Supplies a SearchQuery on demand; forSearchQuery wraps one fixed query and returns it unchanged
 * on every call.
 */
package com.fenrolio.android.common;

public interface SearchQueryProxy {

    SearchQuery getSearchQuery();

    static SearchQueryProxy forSearchQuery(final SearchQuery searchQuery) {
        return new SearchQueryProxy() {
            @Override
            public SearchQuery getSearchQuery() {
                return searchQuery;
            }
        };
    }
}
