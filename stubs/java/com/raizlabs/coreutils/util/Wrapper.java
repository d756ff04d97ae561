// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.util.Wrapper (library not served by any
// registry); holds only what this project calls.
package com.raizlabs.coreutils.util;

/**
 * A mutable holder for one value, e.g. to let a lambda or inner class hand a result back.
 */
public class Wrapper<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
