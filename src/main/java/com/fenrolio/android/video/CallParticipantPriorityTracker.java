package com.fenrolio.android.video;

import com.fenrolio.android.common.observable.InitializedObservable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders participants by how recently each was dominant speaker, with the first screen sharer in
 * that order moved to the front. Every rebuild is published through dataChangedObservable.
 */
public class CallParticipantPriorityTracker
{
    private final List<CallParticipant> speakingRecencyList;
    private final Set<CallParticipant> participantsWhoAreScreenSharing;
    private final List<CallParticipant> sortedPriorityList;

    private final Object modLock;

    private final InitializedObservable<CallParticipantPriorityTracker> dataChangedObservable;

    public CallParticipantPriorityTracker()
    {
        this.speakingRecencyList = new ArrayList<>();
        this.participantsWhoAreScreenSharing = new HashSet<>();
        this.sortedPriorityList = new ArrayList<>();
        this.modLock = new Object();
        this.dataChangedObservable = new InitializedObservable<>();
    }

    /**
     * Returns a new {@link List} that represents the current priority state of the participants.
     * This list is sorted by speaking recency, current screen share state, and is guaranteed
     * to not be null.
     * Modifying the {@link List} returned by this method will have no effect on the state of the
     * data in this {@link CallParticipantPriorityTracker}.
     */
    public List<CallParticipant> getParticipantList()
    {
        synchronized (modLock)
        {
            return new ArrayList<>(sortedPriorityList);
        }
    }

    public InitializedObservable<CallParticipantPriorityTracker> observeDataChanged()
    {
        return dataChangedObservable;
    }

    protected void addParticipant(CallParticipant participant)
    {
        synchronized (modLock)
        {
            // New participants start last. There is no duplicate check, so adding a participant
            // twice lists it twice.
            speakingRecencyList.add(participant);
        }

        onDataChanged();
    }

    protected void removeParticipant(CallParticipant participant)
    {
        boolean modified = false;

        synchronized (modLock)
        {
            modified |= participantsWhoAreScreenSharing.remove(participant);
            // Removes only the first matching entry. Observers are notified only if something
            // changed.
            modified |= speakingRecencyList.remove(participant);
        }

        if (modified)
        {
            onDataChanged();
        }
    }

    protected void setDominantSpeaker(CallParticipant participant)
    {
        if (participant == null)
        {
            return;
        }

        boolean modified = false;

        synchronized (modLock)
        {
            // If the participant is not already in priority position
            if (speakingRecencyList.indexOf(participant) != 0)
            {
                speakingRecencyList.remove(participant);
                speakingRecencyList.add(0, participant);

                modified = true;
            }
        }

        if (modified)
        {
            onDataChanged();
        }
    }

    public CallParticipant getPrimaryVideoParticipant()
    {
        synchronized (modLock)
        {
            // Null when nobody is tracked.
            return sortedPriorityList.isEmpty() ? null : sortedPriorityList.get(0);
        }
    }

    private void onDataChanged()
    {
        synchronized (modLock)
        {
            // The sorted list is always rebuilt from scratch, never patched.
            sortedPriorityList.clear();

            // If no one is screensharing, just give the speaker recency list
            if (participantsWhoAreScreenSharing.isEmpty())
            {
                sortedPriorityList.addAll(speakingRecencyList);
            }
            // Screensharing data is tracked and available, use that to sort the data
            else
            {
                CallParticipant topParticipant = null;

                // Find the first screensharing participant and add it to the list
                for (CallParticipant participant : speakingRecencyList)
                {
                    if (participantsWhoAreScreenSharing.contains(participant))
                    {
                        topParticipant = participant;
                        sortedPriorityList.add(participant);
                        break;
                    }
                }

                // Then add everyone else in speaking order
                for (CallParticipant participant : speakingRecencyList)
                {
                    // If no sharer is found in the list, topParticipant stays null, equals returns
                    // false, and everyone is added in speaking order.
                    if (!participant.equals(topParticipant))
                    {
                        sortedPriorityList.add(participant);
                    }
                }
            }
        }

        // Called outside the lock so observers can call back into the tracker. They receive the
        // tracker itself.
        dataChangedObservable.onNext(this);
    }

    public void participantScreenSharingUpdated(CallParticipant participant, boolean isScreenSharing)
    {
        boolean modified = false;

        synchronized (modLock)
        {
            if (isScreenSharing)
            {
                // This re-enters modLock, which Java allows on the same thread. The primary
                // participant already leads, so its starting to share leaves the order unchanged.
                if (participant.equals(getPrimaryVideoParticipant()))
                {
                    // The primary participant is screen sharing, no need to rebuild the sorted list
                    participantsWhoAreScreenSharing.add(participant);
                }
                else if (!participantsWhoAreScreenSharing.contains(participant))
                {
                    // The participant is screenharing, but is not the primary video participant, rebuild the sorted list
                    participantsWhoAreScreenSharing.add(participant);
                    modified = true;
                }
            }
            // The participant is no longer screensharing
            else if (participantsWhoAreScreenSharing.remove(participant))
            {
                // Rebuild if others are still screen sharing or this participant's position differs from speaking order
                if (!participantsWhoAreScreenSharing.isEmpty() || sortedPriorityList.indexOf(participant) != speakingRecencyList.indexOf(participant))
                {
                    // Example: speaking order B, A with A sharing gives sorted A, B. When A stops,
                    // A's index 0 differs from 1, so the list is rebuilt.
                    modified = true;
                }
            }
        }

        if (modified)
        {
            onDataChanged();
        }
    }
}
