/*
 * Maps stored string keys to enum constants; fromKey compares each constant's key and returns null
 * when none matches, including for null input.
 */
package com.fenrolio.android.data;

public enum WeightContext {
	VISIT_SCREEN("EDIT_VISIT");
	private final String key;
	private WeightContext(String key) {
		this.key = key;
	}
	public static WeightContext fromKey(String key) {
		for (WeightContext value: values()) {
			if (value.key.equals(key)) return value;
		}
		return null;
	}
}
