/*
 * Reports every listed platform level as supported by always returning true.
 */
package com.raizlabs.coreutils.util;

public class CompatibilityUtils {
	public static boolean isEqualToOrAboveICS() {
		return true;
	}
	
	public static boolean isEqualToOrAboveKitKat() {
		return true;
	}
	
	public static boolean isEqualToOrAboveLollipop() {
		return true;
	}
}
