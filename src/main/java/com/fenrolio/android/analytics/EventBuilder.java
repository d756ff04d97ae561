/*
 * Collects typed parameters for one named event and passes them to the delegate on commit. The
 * Bundle is created on the first put, so an event committed with no parameters hands null to the
 * delegate.
 */
package com.fenrolio.android.analytics;

import android.os.Bundle;

public class EventBuilder {

	private Bundle parameters;
	private AnalyticsDelegate delegate;
	private String name;

	EventBuilder(AnalyticsDelegate delegate, String name) {
		this.delegate = delegate;
		this.name = name;
	}

	/**
	 * Nothing stops a second call; each call logs the name and the current Bundle again.
	 */
	public void commit() {
		delegate.logEvent(name, parameters);
	}

	protected Bundle getParameters() {
		if (parameters == null) {
			parameters = new Bundle();
		}
		return parameters;
	}

	/**
	 * Each put returns this for chaining. A key that is put twice keeps the later value, as Bundle
	 * overwrites it.
	 */
	protected EventBuilder put(String key, String value) {
		getParameters().putString(key, value);
		return this;
	}

	protected EventBuilder put(String key, int value) {
		getParameters().putInt(key, value);
		return this;
	}

	protected EventBuilder put(String key, long value) {
		getParameters().putLong(key, value);
		return this;
	}

	protected EventBuilder put(String key, boolean value) {
		getParameters().putBoolean(key, value);
		return this;
	}
}
