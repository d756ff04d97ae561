/*
 * Handle returned by subscribe, with one method to end that subscription.
 */
package com.fenrolio.android.common.observable;

public interface Subscription {

    void unsubscribe();
}
