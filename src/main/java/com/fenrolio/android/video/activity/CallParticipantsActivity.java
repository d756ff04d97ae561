/*
 * Shows a fixed list of call participants carried in the launching intent. A caller builds the
 * intent through newIntent, which stores the participants as a parcelable array list extra.
 * onCreate reads a fresh copy back through IntentHelper, sorts it with PARTICIPANT_ORDER and hands
 * it to ParticipantsAdapter, which binds each row's name and status. Nothing updates the list
 * after onCreate, so later changes in the call do not show until the screen is opened again.
 */
package com.fenrolio.android.video.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.R;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.databinding.ActivityCallParticipantsBinding;
import com.fenrolio.android.databinding.ListItemCallParticipantBinding;
import com.fenrolio.android.video.util.CallParticipantData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the participants of the current call with their connection state, as CallActivity saw
 * them when the list was opened.
 */
public class CallParticipantsActivity extends AppCompatActivity {

    /**
     * Same order as CallParticipantData.compareTo (connection state, then name), with missing
     * values last.
     */
    private static final Comparator<CallParticipantData> PARTICIPANT_ORDER = Comparator
            .comparing(CallParticipantData::getConnectionStateDisplay, Comparator.nullsLast(Comparator.<String>naturalOrder()))
            .thenComparing(CallParticipantData::getDisplayName, Comparator.nullsLast(Comparator.<String>naturalOrder()));

    /**
     * Returns the helper rather than an Intent, with the participants already written into its
     * intent.
     */
    public static IntentHelper newIntent(Context context, Collection<CallParticipantData> participants) {
        return new IntentHelper(context)
                .withParticipants(participants);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityCallParticipantsBinding binding = ActivityCallParticipantsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.activityCallParticipantsToolbar.setTitle(R.string.list_title_participant_list);
        binding.activityCallParticipantsToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow only finishes this screen; no result is set.
        binding.activityCallParticipantsToolbar.setNavigationOnClickListener(v -> finish());

        // The list is a private, mutable copy, so the in-place sort below can run and leaves the
        // intent's extra untouched.
        List<CallParticipantData> participants = new IntentHelper(getIntent()).getParticipants();
        // Example: (Ringing, Al), (Connected, Bo), (null, Cy) and (Connected, Al) sort to
        // (Connected, Al), (Connected, Bo), (Ringing, Al), (null, Cy). Statuses compare as plain
        // strings, so the order is alphabetical rather than by call progress.
        participants.sort(PARTICIPANT_ORDER);

        binding.activityCallParticipantsList.setLayoutManager(new LinearLayoutManager(this));
        binding.activityCallParticipantsList.setAdapter(new ParticipantsAdapter(participants));
    }

    private static class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
        private final List<CallParticipantData> participants;

        ParticipantsAdapter(List<CallParticipantData> participants) {
            // Holds the caller's list itself; nothing changes it later, so no notify calls are
            // needed.
            this.participants = participants;
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToParent is false because RecyclerView adds the row view itself.
            return new ParticipantViewHolder(ListItemCallParticipantBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            CallParticipantData participant = participants.get(position);

            holder.binding.listItemCallParticipantName.setText(participant.getDisplayName());

            String status = participant.getConnectionStateDisplay();
            holder.binding.listItemCallParticipantStatus.setText(status);
            // A null or empty status hides the status line instead of leaving a blank gap, so the
            // row shows only the name.
            holder.binding.listItemCallParticipantStatus.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }
    }

    private static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        final ListItemCallParticipantBinding binding;

        ParticipantViewHolder(ListItemCallParticipantBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class IntentHelper extends ActivityIntentHelper<IntentHelper> {
        private static final String EXTRA_PARTICIPANTS = "participants";

        IntentHelper(Context context) {
            super(context, CallParticipantsActivity.class);
        }

        IntentHelper(Intent intent) {
            super(intent);
        }

        public IntentHelper withParticipants(Collection<CallParticipantData> participants) {
            // The participants are copied into an ArrayList because the extra must be one, so any
            // Collection is accepted; a null collection throws in the ArrayList constructor.
            getIntent().putParcelableArrayListExtra(EXTRA_PARTICIPANTS, new ArrayList<>(participants));
            return this;
        }

        /**
         * A new list, empty when the extra is missing.
         */
        public List<CallParticipantData> getParticipants() {
            ArrayList<CallParticipantData> participants = getIntent().getParcelableArrayListExtra(EXTRA_PARTICIPANTS);
            // Copies the extra so callers may sort or edit the result freely.
            return participants != null ? new ArrayList<>(participants) : new ArrayList<>();
        }
    }
}
