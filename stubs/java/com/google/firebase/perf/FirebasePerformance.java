// Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.FirebasePerformance
// (firebase-perf is not served by the registry). A plain local stand-in: traces are kept in memory
// and nothing is sent anywhere.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new trace with the given name; it measures nothing until {@link Trace#start()}.
     */
    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }
}
