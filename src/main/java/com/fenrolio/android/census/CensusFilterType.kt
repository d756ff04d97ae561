/*
 * Names the three kinds of census filter: provider, location and custom.
 */
package com.fenrolio.android.census

enum class CensusFilterType {
    PROVIDER,
    LOCATION,
    CUSTOM
}
