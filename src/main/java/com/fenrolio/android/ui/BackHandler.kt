package com.fenrolio.android.ui

/**
 * Interface used for handling in app back navigation. Use [onBackPressed] to fire any actions the
 * app should take in response to the user pressing the back button. If [onBackPressed] returns true
 * the back button press is considered to be handled. If the return value is false, [onBackPressed]
 * did not handle the back press and other callers can choose to handle the back press
 */
interface BackHandler {
    fun onBackPressed(): Boolean
}
