/*
 * Holds the latest participant data for one call, keyed by participant id, in an observable that
 * starts as an empty map. update fetches fresh data on a network thread through a task built from
 * callId and isVideo, cancelling any earlier task under stateLock so only the newest request is
 * tracked. A non-null response replaces the whole map, and observeParticipant derives a per-id
 * view that CallParticipant reads display names from.
 */
package com.fenrolio.android.video;

import android.content.Context;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.util.Task;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.video.util.CallParticipantData;
import com.fenrolio.android.video.util.CallParticipantsResponse;
import com.fenrolio.android.video.util.GetCallParticipantsTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Small class that wraps functionality around getting the data associated with a call's participants
 */
public class CallParticipantDataProvider
{
    /**
     * Guards currentUpdateTask so that concurrent update calls cannot both miss each other's task.
     */
    private final Object stateLock = new Object();
    private Task<?,?> currentUpdateTask;

    private InitializedObservable<Map<String, CallParticipantData>> participantMapObservable;

    private long callId;
    private boolean isVideo;

    CallParticipantDataProvider(long callId, boolean isVideo)
    {
        this.callId = callId;
        this.participantMapObservable = new InitializedObservable<>(new HashMap<>());
        this.isVideo = isVideo;
    }

    public InitializedObservable<Map<String, CallParticipantData>> observeParticipantData()
    {
        return participantMapObservable;
    }

    public InitializedObservable<CallParticipantData> observeParticipant(String participantId)
    {
        // Each call creates a new derived observable that emits null for an id absent from the
        // current map.
        return participantMapObservable.map((map) -> map.get(participantId)).initialized();
    }

    public long getCallId()
    {
        return callId;
    }

    public void update(Context context)
    {
        // Only the application context is handed to the task, not the possibly shorter-lived
        // context passed in.
        Context application = context.getApplicationContext();

        Task<Void, CallParticipantsResponse> task = new GetCallParticipantsTask(application, callId, isVideo)
            .subscribe(this::onParticipantDataReceived);

        // Stop the current update task if there is one
        synchronized (stateLock)
        {
            if (currentUpdateTask != null)
            {
                // The earlier task is cancelled before the new one is recorded, so at most one
                // task is tracked at a time.
                currentUpdateTask.cancel();
            }

            currentUpdateTask = task;
        }

        // Run the update task on a network thread
        Threading.runNetworkWork(task.asRunnable(null));
    }

    private void onParticipantDataReceived(CallParticipantsResponse result)
    {
        // Don't update the data if there was a null response
        if (result != null)
        {
            Map<String, CallParticipantData> data = result.participants;
            // The whole map is replaced rather than merged, so ids missing from the new response
            // make their per-participant observables emit null.
            participantMapObservable.onNext(data);
        }
    }
}
