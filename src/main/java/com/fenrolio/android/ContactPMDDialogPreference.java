package com.fenrolio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;

public class ContactPMDDialogPreference extends DialogPreference {
    /**
     * The request code used when asking for the phone call permission.
     */
    public static final int REQUEST_CALL_PHONE = 200;

    public ContactPMDDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Every button handler here casts the context to Activity, so this preference must be
        // hosted by an Activity. Messaging uses the negative button and cancel uses the neutral
        // one; the positive button is decided below.
        builder.setCancelable(true).setNegativeButton(getContext().getString(R.string.contact_message_pmd),
                (DialogInterface dialog, int which) -> PMDUtils.sendMessageToPmdOrPractice((Activity) getContext(), 1L))
                .setNeutralButton(getContext().getString(R.string.cancel), (DialogInterface dialog, int which) -> dialog.cancel());
        
        /*
         * Only non-patients get the option to call support.
         */
        boolean isPatient = RoleUtils.isPatient(getContext());

        if (isPatient) {
            // This clears any positive button set earlier, so patients see only the message and
            // cancel buttons.
            builder.setPositiveButton(null, null);
        } else {
            builder.setPositiveButton(getContext().getString(R.string.contact_call_pmd),
                    (DialogInterface dialog, int which) -> {
                        // Without the permission, the tap only requests it and no call is placed
                        // on that tap.
                        if (!hasPermission(android.Manifest.permission.CALL_PHONE)) {
                            requestPermission(android.Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE);
                        } else {
                            PMDUtils.callSupport(getContext());
                        }
                    });
        }
        
    }
    
    /**
     * Checks to see if the passed in permission is already granted or not.
     * 
     * @param permission the name of the permission
     * @return true if the permission was already granted and false otherwise
     */
    private boolean hasPermission(String permission) {
        return PMDUtils.hasPermission((Activity) getContext(), permission);
    }

    /**
     * A convenience method to ask for permission.
     * 
     * @param permission the name of the permission that is being requested
     * @param requestCode the user assigned code to receive in the result of the permission request
     */
    private void requestPermission(String permission, int requestCode) {
        PMDUtils.requestPermission((Activity) getContext(), permission, requestCode);
    }
}
