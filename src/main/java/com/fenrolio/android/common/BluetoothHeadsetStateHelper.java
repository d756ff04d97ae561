package com.fenrolio.android.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;
import com.fenrolio.android.common.observable.SubscriptionSet;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.HashSet;

/**
 * Helper class for getting a view of bluetooth headset state and playing through bluetooth headsets.
 */
public class BluetoothHeadsetStateHelper {
    /**
     * Null when the device has no BluetoothManager. In that case every connection read reports
     * false and startListening does nothing.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final IntentFilter headsetStateFilter;
    /**
     * refreshState in the constructor seeds this, so getLast always has a value to return.
     */
    private final InitializedObservable<Boolean> connectedObservable = new InitializedObservable<>();
    private final Observable<ScoState> scoStateObservable = new SimpleObservable<>();
    private final SubscriptionSet scoStateSubscriptions = new SubscriptionSet();
    private final AudioManager audioManager;
    /**
     * A raw AudioManager SCO state, plus whether it came from the replay delivered when the
     * receiver was registered.
     */
    public class ScoState {
        private int state;
        private boolean isInitialState;
        private ScoState(int state, boolean initialState) {
            this.state = state;
            this.isInitialState = initialState;
        }

        public int getState() {
            return state;
        }

        public boolean isInitialState() {
            return isInitialState;
        }

        /**
         * Connected always ends a start attempt. Disconnected ends it only when it is a live
         * update, so the replayed disconnected state seen on registration is not mistaken for a
         * failure. Connecting, error and -1 never end it.
         */
        public boolean isFinished() {
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    return true;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    return !isInitialState();
                default:
                    return false;
            }
        }
    }
    private final HashSet<Delegate<Boolean>> scoFinishedListeners = new HashSet<>();
    private final Object stateLock = new Object();
    private boolean isStopping;
    private Context context;

    private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which is not STATE_CONNECTED, so it counts as
                // disconnected.
                final boolean isConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED;
                // Publish the new state after a one second delay
                Threading.getUiHandler().postDelayed(()->{
                    // The value was captured when the broadcast arrived. It overwrites anything
                    // published during the delay, including a refreshState result.
                    connectedObservable.onNext(isConnected);
                }, 1000);
            }
        }
    };
    private boolean isListening;
    private boolean isScoStarted;

    private final BroadcastReceiver scoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing. That clears isScoConnected but does not finish the
            // attempt.
            final int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            // ACTION_SCO_AUDIO_STATE_UPDATED is sticky, so registering immediately replays the
            // last state with this flag set.
            onScoStateUpdate(state, isInitialStickyBroadcast());
        }
    };
    private boolean isScoConnected;

    public BluetoothHeadsetStateHelper(Context context) {
        this.context = context;

        BluetoothManager manager = context.getSystemService(BluetoothManager.class);

        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        } else {
            bluetoothAdapter = null;
        }

        headsetStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        audioManager = context.getSystemService(AudioManager.class);

        refreshState();
    }

    public InitializedObservable<Boolean> observeHeadsetConnected() {
        return connectedObservable;
    }

    /**
     * Forces an update of the headset state if it is out of date for some reason
     */
    public void refreshState() {
        connectedObservable.onNext(readAdapterConnectedState());
    }

    /**
     * Holding this lock from outside blocks every state method of the helper until it is released.
     */
    public Object getStateLock() {
        return stateLock;
    }

    /**
     * Causes the helper class to recheck the headset state and begin listening for changes on the headset connection status
     *
     * DO NOT forget to call stopListening() to avoid leaks
     */
    public void startListening() {
        synchronized (stateLock) {
            if (bluetoothAdapter != null) {
                // The receiver is registered only when an adapter exists. Otherwise isListening
                // stays false and isConnected keeps polling the adapter.
                PMDUtils.registerReceiver(context, headsetStateReceiver, headsetStateFilter);
                // Refresh after registering, so a change that happened before registration is
                // still published.
                refreshState();
                isListening = true;
            }
        }
    }

    /**
     * Gets whether the headset is currently connected
     * This is only reliable if startListening was called at some point after the headset connection changed states
     */
    public boolean isConnected() {
        synchronized (stateLock) {
            boolean isConnected;

            // While listening, the last published value is used, which can lag a broadcast by the
            // one second delay. Otherwise the adapter is polled, and a value is published only
            // when it differs.
            if (isListening) {
                isConnected = connectedObservable.getLast();
            } else {
                isConnected = readAdapterConnectedState();
                if (connectedObservable.getLast() != isConnected) {
                    connectedObservable.onNext(isConnected);
                }
            }
            return isConnected;
        }
    }

    /**
     * Stop listening for headset pairing changes.
     *
     * You must call this when you are done using the headset state helper to avoid leaks
     */
    public void stopListening() {
        synchronized (stateLock) {
            try {
                // unregisterReceiver throws for a receiver that is not registered. Swallowing it
                // lets this run repeatedly or without a start.
                context.unregisterReceiver(headsetStateReceiver);
            } catch (Exception e) {}

            isListening = false;
        }
    }

    /**
     * Get whether the start audio-over-headset process is currently underway
     */
    public boolean isScoConnecting() {
        synchronized (stateLock) {
            return isScoStarted && !isScoConnected;
        }
    }

    /**
     * Gets whether we are currently playing audio through a headset
     */
    public boolean isScoConnected() {
        synchronized (stateLock) {
            return isScoConnected;
        }
    }

    /**
     * Protected function that will be called before the process of routing audio through the headset begins
     */
    protected void onStartSco() {}

    /**
     * Starts routing audio from this app over the bound headset
     *
     * If there is no headset currently connected it will have no effect
     * @param listener listener for SCO state updates
     * @return whether we actually issued the start audio command
     */
    public boolean startSco(Delegate<ScoState> listener) {
        synchronized (stateLock) {
            // isConnected re-enters stateLock, which is fine because Java monitors are reentrant.
            // Only one start is allowed until stopSco resets isScoStarted. A listener passed while
            // a start is underway is dropped.
            if (isConnected() && !isScoStarted) {

                if (listener != null) {
                    // Subscriptions are kept here until stopSco unsubscribes them all.
                    scoStateSubscriptions.addSubscription(scoStateObservable.subscribe(scoState -> listener.execute(scoState)));
                }

                onStartSco();

                // Registered before startBluetoothSco so no live update is missed. The first
                // delivery is the flagged replay.
                PMDUtils.registerReceiver(context, scoUpdateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

                audioManager.startBluetoothSco();
                isScoStarted = true;
                return true;
            }
            return false;
        }
    }

    protected void onStopSco() {}

    /**
     * Stops routing audio from this app out through the bound headset
     * @return whether we actually issued the stop command
     */
    public boolean stopSco() {
        synchronized (stateLock) {
            // onStopSco, state listeners and finished listeners all run under the lock on this
            // thread. If they called stopSco again, the reentrant lock would not stop the
            // recursion, so this flag does.
            if (!isStopping) {
                isStopping = true;
                boolean didAStop = false;

                // Only do things if there was actually a start yet
                if (isScoStarted) {
                    onStopSco();

                    try {
                        // Unregistering first means no system update reaches onScoStateUpdate
                        // after the synthetic disconnect below.
                        context.unregisterReceiver(scoUpdateReceiver);
                    } catch (Exception e) {}

                    didAStop = true;
                    audioManager.stopBluetoothSco();

                    // Simulate the disconnected state update ourselves
                    onScoStateUpdate(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, false);

                    // The synthetic update has already handed false to waiting finished listeners
                    // and reached subscribers. Subscribers are dropped only after that.
                    isScoStarted = false;
                    isScoConnected = false;
                    scoStateSubscriptions.unsubscribe();
                    onScoFinished();
                }
                isStopping = false;
                return didAStop;
            }
            return false;
        }
    }

    /**
     * Calls the provided delegate when the scoFinished process is actually fully completed or immediately if it is already finished
     * @param delegate receives whether SCO is connected
     */
    public void notifyWhenScoFinished(Delegate<Boolean> delegate) {
        // A delegate for a start that is not underway runs at once with the current flag. A queued
        // one runs later on whichever thread delivers the finishing update. Adding the same
        // delegate twice calls it once, because listeners are kept in a HashSet.
        boolean isConnected = false;

        synchronized (stateLock) {
            if (isScoConnecting()) {
                // sco is still loading, so notify once it is done loading
                scoFinishedListeners.add(delegate);
                return;
            } else {
                isConnected = isScoConnected;
            }
        }

        // sco is already done, immediately say that it is finished
        delegate.execute(isConnected);
    }

    /**
     * Finished listeners run before subscribers see the state. Both run while stateLock is held.
     */
    private void onScoStateUpdate(int state, boolean initialState) {
        synchronized (stateLock) {
            this.isScoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;

            ScoState scoState = new ScoState(state, initialState);

            if (scoState.isFinished()) {
                onScoFinished();
            }

            scoStateObservable.onNext(scoState);
        }
    }

    private void onScoFinished() {
        // Copy and clear under the lock, so a listener that registers again from inside its own
        // callback waits for the next finish.
        HashSet<Delegate<Boolean>> listenerSet = new HashSet<>();
        boolean isConnected = false;

        synchronized (stateLock) {
            listenerSet.addAll(scoFinishedListeners);
            scoFinishedListeners.clear();
            isConnected = isScoConnected;
        }

        for (Delegate<Boolean> listener : listenerSet) {
            listener.execute(isConnected);
        }
    }


    private boolean readAdapterConnectedState() {
        if (bluetoothAdapter == null) {
            return false;
        }

        // Without the BLUETOOTH_CONNECT grant this reports not connected instead of querying the
        // profile state.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }
}
