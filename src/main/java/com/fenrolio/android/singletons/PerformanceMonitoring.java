package com.fenrolio.android.singletons;

import android.text.TextUtils;

import com.google.common.base.Stopwatch;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.PMDUtils;
import com.raizlabs.coreutils.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Creates TimeTraces that report both to Firebase Performance and to the app logger.
 */
public class PerformanceMonitoring
{
    PerformanceMonitoring()
    {
    }

    /**
     * Create a new Trace that also populates a {@link LoggedTimeTrace} to be viewed in LogCat for development
     */
    public TimeTrace newTrace(String name) {
        return new TimeTraceWrapper(name);
    }

    /**
     * Create a new Trace that also populates a {@link LoggedTimeTrace} to be viewed in LogCat for development
     */
    public TimeTrace newTrace(String tag, String name) {
        return new TimeTraceWrapper(tag, name);
    }

    /**
     * Create a new Trace that also populates a {@link LoggedTimeTrace} to be viewed in LogCat for development
     * IMMEDIATELY starting the trace as well
     */
    public TimeTrace startTrace(String name) {
        TimeTrace tt =  newTrace(name);
        tt.start();
        return tt;
    }

    /**
     * Create a new Trace that also populates a {@link LoggedTimeTrace} to be viewed in LogCat for development
     * IMMEDIATELY starting the trace as well
     */
    public TimeTrace startTrace(String tag, String name) {
        TimeTrace tt =  newTrace(tag, name);
        tt.start();
        return tt;
    }

    /**
     * Create a {@link Handle} with a pre-set tag to be used by {@link TimeTrace}
     * This {@link Handle} will only log {@link TimeTrace}'s under the given tag.
     */
    public Handle createTaggedHandle(String tag)
    {
        return new Handle(tag);
    }

    public class Handle
    {
        private String tag;

        private Handle(String tag)
        {
            this.tag = tag;
        }

        /**
         * Create a new Trace that also populates a {@link LoggedTimeTrace} to be viewed in LogCat for development
         * IMMEDIATELY starting the trace as well
         */
        public TimeTrace startTrace(String name)
        {
            // A null or empty tag falls back to the untagged trace. The log then uses the
            // "LoggedTimeTrace" tag, and Firebase receives the bare name.
            if(!TextUtils.isEmpty(tag))
                return PerformanceMonitoring.this.startTrace(tag, name);
            else
                return PerformanceMonitoring.this.startTrace(name);
        }
    }

    /**
     * Forwards every call to both a Firebase trace and a logged trace
     */
    private static class TimeTraceWrapper implements TimeTrace
    {
        private FirebaseTimeTrace firebaseTrace;
        private LoggedTimeTrace loggedTrace;

        public TimeTraceWrapper(String name) {
            this.firebaseTrace = new FirebaseTimeTrace(name);
            this.loggedTrace = new LoggedTimeTrace(name);
        }

        public TimeTraceWrapper(String tag, String name)
        {
            // Firebase gets one combined name: tag "Sync" with name "Upload" becomes
            // "Sync:Upload". The logged trace keeps the tag separate and uses it as the log tag.
            String combinedName = tag + ":" + name;

            firebaseTrace = new FirebaseTimeTrace(combinedName);
            loggedTrace = new LoggedTimeTrace(tag, name);
        }

        @Override
        public void start() {
            // Start order is Firebase first, then the logged trace; finish() uses the reverse
            // order. This keeps the logged duration inside the Firebase one.
            firebaseTrace.start();
            loggedTrace.start();
        }

        @Override
        public void finish() {
            // loggedTrace.finish() catches its own exceptions, so the Firebase trace is still
            // stopped if logging fails.
            loggedTrace.finish();
            firebaseTrace.finish();
        }

        @Override
        public void putAttribute(String attr, String value) {
            loggedTrace.putAttribute(attr, value);
            firebaseTrace.putAttribute(attr, value);
        }

        @Override
        public void putMetric(String metricName, long n) {
            loggedTrace.putMetric(metricName, n);
            firebaseTrace.putMetric(metricName, n);
        }
    }

    /**
     * Logs its duration, attributes and metrics on finish.
     * Uses the tag "LoggedTimeTrace" unless a tag is supplied.
     */
    private static class LoggedTimeTrace implements TimeTrace
    {
        private String name;
        private Stopwatch stopwatch;

        private String tag;

        /**
         * HashMaps keep only the last value for a repeated name, and entries appear in the log in
         * no fixed order.
         */
        private HashMap<String, String> attributeMap = new HashMap<>();
        private HashMap<String, Long> metricMap = new HashMap<>();

        public LoggedTimeTrace(String tag, String description) {
            this.tag = tag;
            this.name = description;
            // Created unstarted, so the elapsed time counts only from start().
            stopwatch = Stopwatch.createUnstarted();
        }

        public LoggedTimeTrace(String description) {
            this(LoggedTimeTrace.class.getSimpleName(), description);
        }

        @Override
        public void start() {
            stopwatch.start();
        }

        @Override
        public void finish() {
            // Guava's Stopwatch.stop() throws IllegalStateException if the stopwatch is not
            // running, for example when finish() runs twice or without start(). That exception,
            // like any other here, is logged as a warning instead of propagating.
            try {
                stopwatch.stop();

                // build logger message
                StringBuilder finalMsg = new StringBuilder("Traced ")
                        .append(name)
                        .append(" in ")
                        .append(stopwatch.elapsed(TimeUnit.MILLISECONDS))
                        .append(" ms");

                if (!attributeMap.isEmpty()) {
                    List<String> entries = new LinkedList<>();
                    for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                        entries.add(entry.getKey() + ":" + entry.getValue());
                    }
                    finalMsg.append(new StringBuilder(" Attributes: {")
                            .append(StringUtils.join(", ", entries))
                            .append("}"));
                }

                if (!metricMap.isEmpty()) {
                    List<String> entries = new LinkedList<>();
                    for (Map.Entry<String, Long> entry : metricMap.entrySet()) {
                        entries.add(entry.getKey() + ":" + entry.getValue());
                    }
                    finalMsg.append(new StringBuilder(" Metrics: {")
                            .append(StringUtils.join(", ", entries))
                            .append("}"));
                }

                // Example message: "Traced Upload in 42 ms Attributes: {screen:home} Metrics:
                // {count:3}".
                Singletons.getLogger().verbose(tag, finalMsg.toString());
            } catch (Exception ex) {
                PMDUtils.logWarning(ex);
            }
        }

        @Override
        public void putAttribute(String attrName, String value) {
            attributeMap.put(attrName, value);
        }

        @Override
        public void putMetric(String metricName, long n) {
            metricMap.put(metricName, n);
        }
    }


    private static class FirebaseTimeTrace implements TimeTrace
    {
        private Trace trace;

        public FirebaseTimeTrace(String description) {
            // The Firebase trace is created here but records nothing until start().
            trace = FirebasePerformance.getInstance().newTrace(description);
        }

        @Override
        public void start() {
            trace.start();
        }

        @Override
        public void finish() {
            trace.stop();
        }

        @Override
        public void putAttribute(String attrName, String value) {
            trace.putAttribute(attrName, value);
        }

        @Override
        public void putMetric(String metricName, long n) {
            trace.putMetric(metricName, n);
        }
    }
}
