/*
 * Bridges an Android bound-service connection to an InitializedObservable. Connecting publishes
 * the service object; disconnecting publishes null, so observers learn the service is gone.
 */
package com.fenrolio.android.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenrolio.android.common.observable.InitializedObservable;

public class ServiceConnectionHelper<T> implements ServiceConnection {
    private InitializedObservable<T> serviceObservable;

    public ServiceConnectionHelper() {
        serviceObservable = new InitializedObservable<>();
    }

    public InitializedObservable<T> observeService() {
        return serviceObservable;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        // The service's onBind must return a ServiceConnectionHelper.Binder or this cast throws;
        // the type T is not checked at runtime.
        ServiceConnectionHelper.Binder<T> binder = (ServiceConnectionHelper.Binder<T>) serviceBinder;
        serviceObservable.onNext(binder.getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceObservable.onNext(null);
    }

    /**
     * Returned from a service's onBind to hand the service instance to clients in the same
     * process.
     */
    public static class Binder<T> extends android.os.Binder {
        private T service;

        public Binder(T service) {
            this.service = service;
        }

        public T getService() {
            return service;
        }
    }
}
