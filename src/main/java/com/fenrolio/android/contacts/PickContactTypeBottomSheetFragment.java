/*
 * Shows a bottom sheet that asks whether a new contact is a colleague or a patient, then launches
 * the add-contact flow with that choice. newInstance stores a request code and the finishing
 * intent in the arguments helper. onViewCreated wires the two buttons to onPicked, which reads
 * both values back, marks the intent as a patient or colleague invite and starts it from the host
 * activity so the result returns there. onCreateDialog makes the sheet open fully expanded.
 */
package com.fenrolio.android.contacts;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenrolio.android.R;
import com.fenrolio.android.common.FragmentArgsHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.ui.PMDAlertDialog;

public class PickContactTypeBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Holds the request code and finish intent under the Keys names. Both setters must run before
     * onPicked reads them back.
     */
    private final FragmentArgsHelper argsHelper = new FragmentArgsHelper(this);
    private ViewHolder viewHolder;

    /**
     * Both values are stored before the fragment is returned, so they are in place before it is
     * shown.
     */
    public static PickContactTypeBottomSheetFragment newInstance(int requestCode, MessagesAddContactScreen.IntentHelper finishIntent) {
        PickContactTypeBottomSheetFragment pickContactTypeBottomSheetFragment = new PickContactTypeBottomSheetFragment();
        pickContactTypeBottomSheetFragment.setRequestCode(requestCode);
        pickContactTypeBottomSheetFragment.setFinishIntent(finishIntent);
        return pickContactTypeBottomSheetFragment;
    }

    private void setRequestCode(int requestCode) {
        argsHelper.getArguments().putInt(Keys.REQUEST_CODE, requestCode);
    }

    private int getRequestCode() {
        return argsHelper.getArguments().getInt(Keys.REQUEST_CODE);
    }

    private void setFinishIntent(MessagesAddContactScreen.IntentHelper finishIntent) {
        argsHelper.getArguments().putParcelable(Keys.FINISH_INTENT, finishIntent.getIntent());
    }

    /**
     * Wraps the stored Intent in a new IntentHelper, or returns null when nothing was stored under
     * FINISH_INTENT; onPicked treats null as an error.
     */
    private MessagesAddContactScreen.IntentHelper getFinishIntent() {
        Intent intent = argsHelper.getArguments().getParcelable(Keys.FINISH_INTENT);
        if(intent != null) {
            return new MessagesAddContactScreen.IntentHelper(intent);
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_contact_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The holder is built only after the view exists, so its bound views are present. The
        // colleague button passes false to onPicked and the patient button passes true.
        viewHolder = new ViewHolder(view);
        viewHolder.colleagueButton.setOnClickListener(v-> onPicked(false));
        viewHolder.patientButton.setOnClickListener(v-> onPicked(true));
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Expanding inside the show listener, once the sheet view is attached, makes the dialog
        // open at full height instead of its collapsed peek height. The cast holds because the
        // superclass creates a BottomSheetDialog.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    public void onPicked(boolean isPatient) {
        MessagesAddContactScreen.IntentHelper intentHelper = getFinishIntent();

        if(intentHelper != null) {
            // When the intent carries a disabled-patients warning and patient was chosen, only the
            // warning is shown. The method then returns before dismiss, so the sheet stays open.
            if(intentHelper.hasDisablePatientsWarningResource() && isPatient) {
                new PMDAlertDialog.Builder((AppCompatActivity) getActivity())
                    .setMessage(intentHelper.getDisablePatientsWarningResource())
                    .setPositiveButton(R.string.Action_OK, null)
                    .show();
                return;
            } else {
                intentHelper.asInvitePatient(isPatient);
            }
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // Started from the activity rather than the fragment, so the result comes back to
                // the activity under getRequestCode().
                activity.startActivityForResult(intentHelper.getIntent(), getRequestCode());
            } else {
                Toast.makeText(getContext(), R.string.Invite_PickContactType_Error, Toast.LENGTH_LONG).show();
                PMDUtils.logWarning(new IllegalStateException("Found no Activity when trying to continue from PickContactType"), "Found no Activity when trying to continue from PickContactType");
            }
        } else {
            Toast.makeText(getContext(), R.string.Invite_PickContactType_Error, Toast.LENGTH_LONG).show();
            PMDUtils.logWarning(new IllegalArgumentException("Found no intent helper when trying to continue from PickContactType"), "Found no intent helper when trying to continue from PickContactType");
        }

        // Reached after a launch and on both error paths, so the sheet closes in every case except
        // the patient warning.
        dismiss();
    }

    /**
     * The matching ViewBinding class fills these fields from the two layout ids.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

        @BindView(R.id.fragment_pickContactType_colleague)
        View colleagueButton;

        @BindView(R.id.fragment_pickContactType_patient)
        View patientButton;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class Keys {
        static final String REQUEST_CODE = "requestCode";
        static final String FINISH_INTENT = "finishIntent";
    }
}
