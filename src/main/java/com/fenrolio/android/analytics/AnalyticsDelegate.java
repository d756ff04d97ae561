/*
 * Receives each finished analytics event as a name plus a parameter Bundle, which may be null.
 */
package com.fenrolio.android.analytics;

import android.os.Bundle;

public interface AnalyticsDelegate {

	void logEvent(String name, Bundle params);

}
