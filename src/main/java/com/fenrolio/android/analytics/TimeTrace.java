/*
 * Contract for a timed trace: start and finish calls, with named metrics and string attributes
 * attached.
 */
package com.fenrolio.android.analytics;

public interface TimeTrace {

    void start();

    void finish();

    void putMetric(String name, long value);

    void putAttribute(String name, String value);
}
