/*
 * Kinds of content a SearchQuery can target: patients or messages.
 */
package com.fenrolio.android.common;

public enum SearchType {
    PATIENT,
    MESSAGES
}
