/*
 * Checked exception with no message and no fields beyond its serialVersionUID.
 */
package com.fenrolio.android.sync;

public class MissingTelephonyIdException extends Exception {

	private static final long serialVersionUID = 1L;

}
