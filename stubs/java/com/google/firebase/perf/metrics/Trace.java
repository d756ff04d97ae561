// Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.metrics.Trace
// (firebase-perf is not served by the registry). A plain local stand-in: the timing, attributes and
// metrics stay in this object and nothing is sent anywhere.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures the time between {@link #start()} and {@link #stop()} and holds the attributes and
 * metrics put on it.
 */
public class Trace {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startTimeMs = -1;
    private long stopTimeMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        startTimeMs = SystemClock.elapsedRealtime();
        stopTimeMs = -1;
    }

    public synchronized void stop() {
        stopTimeMs = SystemClock.elapsedRealtime();
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    /**
     * Sets the metric to the value, replacing any earlier value.
     */
    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    @Override
    public synchronized String toString() {
        long durationMs = startTimeMs >= 0 && stopTimeMs >= 0 ? stopTimeMs - startTimeMs : -1;
        return "Trace " + name + " (" + durationMs + " ms) attributes=" + attributes + " metrics=" + metrics;
    }
}
