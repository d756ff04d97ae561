// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.functions.Provider (library not served by
// any registry); holds only what this project calls.
package com.raizlabs.coreutils.functions;

/**
 * Supplies a value on demand.
 *
 * @param <T> the type of the value supplied
 */
public interface Provider<T> {
    T obtainProvided();
}
