/*
 * Keeps the call's remote participants keyed by identity and merges them with participant data
 * that the server provider delivers on a background handler. init creates the provider, subscribes
 * to its deliveries and starts a 5-second poll, and shutdown stops the poll. addParticipant and
 * removeParticipant keep the identity map and the speaking tracker in step and ask for an
 * immediate refresh. Each server delivery recomputes the local flags and adds to the patient ids.
 * observeDataChanges subscribers are notified after membership changes and after every delivery.
 */
package com.fenrolio.android.video;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.PeriodicRunner;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.util.CallParticipantData;
import com.twilio.video.RemoteParticipant;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages a list of current and previous call participants
 */
public class CallParticipantsManager {

    /**
     * How often we update the participant data with the server
     */
    private static final long PARTICIPANT_UPDATE_INTERVAL = 5000;

    /**
     * The provider of participant data
     */
    private CallParticipantDataProvider dataProvider;

    /**
     * The delegate for participant events
     */
    private CallParticipant.ParticipantDelegate participantDelegate;

    /**
     * Map of call participants, keyed by the participant identity
     */
    private Map<String, CallParticipant> currentParticipantMap;

    /**
     * A mapping of the participant data
     */
    private Map<String, CallParticipantData> allParticipantsMap;

    /**
     * Patient ids of all participants and previous participants for the duration of the call so far.
     */
    private Set<Long> allPatientIds;

    /**
     * The current speaker tracker for deciding priority
     */
    private CallParticipantPriorityTracker speakingTracker;

    /**
     * Observable for tracking if data changes from the call participants
     */
    private InitializedObservable<CallParticipantsManager> dataChangedObservable;

    /**
     * A reference to my display name.  This may be blank if I am pending.
     */
    private String myDisplayName;

    /**
     * Denotes if we have received any data indicating a
     * possible remote user pending connection.
     */
    private boolean hasPendingRemoteParticipants;

    private boolean isGroupCallingCompatible;

    /**
     * Whether I am a patient or not
     */
    private boolean iAmPatient;

    /**
     * Sends screen-sharing changes from participants to the speaking tracker. Updates for
     * identities not in currentParticipantMap are logged and dropped.
     */
    private final CallParticipant.ParticipantMediaDelegate participantMediaDelegate = new CallParticipant.ParticipantMediaDelegate() {

        @Override
        public void onScreenSharingUpdated(String identity, boolean isSharing) {
            CallParticipant callParticipant = currentParticipantMap.get(identity);
            if (callParticipant == null) {
                PMDUtils.logWarning(new IllegalStateException("Received a screen share with an identity that we aren't keeping track of"), "Received a screen share with an identity that we aren't keeping track of");
                return;
            }
            getSpeakingTracker().participantScreenSharingUpdated(callParticipant, isSharing);
        }
    };
    private PeriodicRunner periodicUpdateRunner;

    /**
     * Only sets up state, and nothing polls until init. allParticipantsMap stays null and
     * hasPendingRemoteParticipants and iAmPatient stay true until the first server delivery
     * replaces them.
     */
    public CallParticipantsManager(Context context, CallParticipant.ParticipantDelegate participantDelegate) {

        // The repeating task keeps the application context rather than the Context passed in, so
        // the runner does not hold on to a possibly short-lived Context.
        Context applicationContext = context.getApplicationContext();

        this.currentParticipantMap = new HashMap<>();
        this.allParticipantsMap = null;
        this.allPatientIds = new HashSet<>();
        this.speakingTracker = new CallParticipantPriorityTracker();

        this.dataChangedObservable = new InitializedObservable<>(this);
        this.myDisplayName = null;

        this.hasPendingRemoteParticipants = true;

        this.isGroupCallingCompatible = false;
        this.iAmPatient = true;

        this.participantDelegate = participantDelegate;

        // Every 5000 ms on the background handler this asks the provider to refresh, and results
        // arrive through onParticipantDataReceived. dataProvider is only assigned in init, so the
        // runner must not run before then.
        this.periodicUpdateRunner = new PeriodicRunner(Threading.getBackgroundHandler(), PARTICIPANT_UPDATE_INTERVAL, () -> {
            dataProvider.update(applicationContext);
        });
    }

    /**
     * Observes changes to the data of this manager, that hold possible UI changes
     * <p>
     * This receives updates whenever a new call participant is added/removed or
     * when their data that holds UI changes is updated.
     */
    public InitializedObservable<CallParticipantsManager> observeDataChanges() {
        return dataChangedObservable;
    }

    /**
     * Must run before anything that uses dataProvider, such as getCallId, addParticipant or
     * updateParticipantData. The subscription is made before the runner starts so the first poll's
     * result reaches onParticipantDataReceived.
     */
    public void init(long callId, boolean isVideo) {

        dataProvider = new CallParticipantDataProvider(callId, isVideo);
        dataProvider.observeParticipantData().subscribe(this::onParticipantDataReceived);
        periodicUpdateRunner.start();
    }

    public void shutdown() {
        periodicUpdateRunner.stop();
    }

    public long getCallId() {
        return dataProvider.getCallId();
    }

    public String getMyDisplayName() {
        return myDisplayName;
    }

    public boolean getHasPendingRemoteParticipants() {
        return hasPendingRemoteParticipants;
    }

    public boolean getIsGroupCallingCompatible() {
        return isGroupCallingCompatible;
    }

    public boolean getIAmPatient() {
        return iAmPatient;
    }

    /**
     * Runs an extra refresh through the same runner instead of waiting up to 5 s for the next
     * tick.
     */
    void updateParticipantData() {
        periodicUpdateRunner.runAsync();
    }

    public CallParticipant getParticipant(String identifier) {
        return currentParticipantMap.get(identifier);
    }

    public CallParticipant getParticipant(RemoteParticipant remoteParticipant) {
        return currentParticipantMap.get(getId(remoteParticipant));
    }

    /**
     * This is the map's live values view, so it shows later adds and removes.
     */
    public Collection<CallParticipant> getCurrentParticipants() {
        return currentParticipantMap.values();
    }

    /**
     * Null until the first server delivery, then the map the provider last delivered.
     */
    public Map<String, CallParticipantData> getAllCallParticipantData() {
        return allParticipantsMap;
    }

    /**
     * Returns the set itself. Ids are only ever added to it, so patients who left stay included.
     */
    public Collection<Long> getAllPatientIds() {
        return allPatientIds;
    }

    /**
     * Works once per identity. A known identity returns the existing participant with no refresh
     * or notification. Only a new one is created, registered with the speaking tracker, and
     * followed by a refresh and a data-changed event.
     */
    CallParticipant addParticipant(RemoteParticipant nativeParticipant, Context context, String profileName) {

        String identifier = getId(nativeParticipant);

        CallParticipant callParticipant;
        if (currentParticipantMap.containsKey(identifier)) {
            callParticipant = currentParticipantMap.get(identifier);
        }
        else {
            callParticipant = new CallParticipant(context, profileName, identifier, nativeParticipant, dataProvider, participantDelegate, participantMediaDelegate);
            currentParticipantMap.put(identifier, callParticipant);
            speakingTracker.addParticipant(callParticipant);

            updateParticipantData();
            onDataChanged();
        }

        return callParticipant;
    }

    /**
     * Returns null for an unknown identity. A refresh is requested either way, but observers are
     * notified only when a participant was actually removed.
     */
    CallParticipant removeParticipant(RemoteParticipant nativeParticipant) {

        String identifier = getId(nativeParticipant);

        CallParticipant callParticipant = currentParticipantMap.remove(identifier);
        if (callParticipant != null) {
            callParticipant.onLeave();
            speakingTracker.removeParticipant(callParticipant);

            onDataChanged();
        }
        updateParticipantData();
        return callParticipant;
    }

    /**
     * A null speaker is ignored silently. An untracked identity is logged, and the tracker is not
     * called.
     */
    void setDominantSpeaker(RemoteParticipant remoteParticipant) {

        if (remoteParticipant == null) {
            return;
        }

        CallParticipant callParticipant = currentParticipantMap.get(remoteParticipant.getIdentity());
        if (callParticipant == null) {
            PMDUtils.logWarning(new IllegalStateException("Received a dominant speaker identity that we aren't keeping track of"), "Received a dominant speaker identity that we aren't keeping track of");
            return;
        }

        speakingTracker.setDominantSpeaker(callParticipant);
    }

    public CallParticipantPriorityTracker getSpeakingTracker() {
        return this.speakingTracker;
    }

    /**
     * Handles the received participant data from the data provider
     */
    private void onParticipantDataReceived(Map<String, CallParticipantData> serverParticipantData) {

        // Sanity check the received data
        if (serverParticipantData == null) {
            // A null delivery is reported and leaves all state unchanged, including the previous
            // map.
            PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Broken call state due to null subscribe: serverParticipantData");
            return;
        }

        // Update the current mapping

        this.allParticipantsMap = serverParticipantData;

        // These locals start false so that each delivery is computed from scratch.
        boolean isGroupCallingCompatible = false;
        boolean iAmPatient = false;
        boolean hasPendingRemoteParticipants = false;

        for (CallParticipantData participantData : serverParticipantData.values()) {

            // Only other users count as pending. A pending entry for me does not.
            if (participantData.isPending() && !participantData.isMe()) {
                hasPendingRemoteParticipants = true;
            }

            // If no entry is marked as me, iAmPatient ends false and myDisplayName keeps its
            // previous value.
            if (participantData.isMe()) {
                iAmPatient = participantData.isPatient();

                // Set the display name of the local participant
                this.myDisplayName = participantData.getDisplayName();
            }

            if (participantData.isPatient()) {

                // Ids from every delivery are added to allPatientIds. An empty or null list is
                // reported instead.
                if (!CollectionUtils.isNullOrEmpty(participantData.getPatientIds())) {
                    this.allPatientIds.addAll(participantData.getPatientIds());
                }
                else {
                    PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Potential server error passing down empty patientIds for profile: " + participantData.getDisplayName());
                }

                // A 0 id is only reported here, because the addAll above has already put it in the
                // set.
                if (participantData.getPatientIds() != null && participantData.getPatientIds().contains(0L)) {
                    PMDUtils.logErrorOnProdButCrashDebug(new NullPointerException(), "Potential server error passing down patientId 0 for profile: " + participantData.getDisplayName());
                }
            }
        }

        // An empty map means we are still waiting for others: pending is forced true and group
        // calling false.
        if (serverParticipantData.isEmpty()) {
            isGroupCallingCompatible = false;
            hasPendingRemoteParticipants = true;
        }
        else {
            // The flag comes from whichever entry values() iterates first.
            CallParticipantData anyParticipantData = CollectionUtils.getFirst(serverParticipantData.values());
            isGroupCallingCompatible = anyParticipantData.isGroupCallingCompatible();
        }

        this.iAmPatient = iAmPatient;
        this.hasPendingRemoteParticipants = hasPendingRemoteParticipants;
        // Example: the first entry reports compatible as true but my entry is a patient, so the
        // stored flag is false.
        this.isGroupCallingCompatible = isGroupCallingCompatible && !iAmPatient;

        // Alert listeners of possible UI change
        onDataChanged();
    }

    /**
     * Publishes the manager itself, and subscribers read its state through the getters.
     */
    private void onDataChanged() {
        dataChangedObservable.onNext(this);
    }

    private String getId(RemoteParticipant nativeParticipant) {
        return nativeParticipant.getIdentity();
    }
}
