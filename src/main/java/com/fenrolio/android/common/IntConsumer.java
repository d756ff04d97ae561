/*
 * A callback that takes one primitive int and returns nothing.
 */
package com.fenrolio.android.common;

public interface IntConsumer {
    void accept(int value);
}
