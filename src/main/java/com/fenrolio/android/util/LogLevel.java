/*
 * Severity levels that Logger.log uses to pick which logger method to call.
 */
package com.fenrolio.android.util;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARNING, ERROR;
}
