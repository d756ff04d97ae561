/*
 * Immutable pairing of search text with the kind of content searched.
 */
package com.fenrolio.android.common;

public class SearchQuery {
    public final String query;
    public final SearchType type;

    public SearchQuery(String query, SearchType type) {
        this.query = query;
        this.type = type;
    }
}
