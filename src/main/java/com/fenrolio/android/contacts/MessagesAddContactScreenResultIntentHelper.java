/*
 * Wraps the result intent of the add-contact screen: the screen sets either a new InvitedContact
 * or an updated PatientContact, and the caller reads them back through parseResult and the
 * getters.
 */
package com.fenrolio.android.contacts;

import android.content.Intent;
import android.os.Parcelable;

import com.fenrolio.android.common.intenthelpers.IntentHelper;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;

public class MessagesAddContactScreenResultIntentHelper extends IntentHelper<MessagesAddContactScreenResultIntentHelper>
{
    /**
     * Wraps the intent received as a result so the getters can read its extras.
     */
    protected MessagesAddContactScreenResultIntentHelper(Intent data) {
        super(data);
    }

    /**
     * Starts an empty result intent for the screen to fill.
     */
    protected MessagesAddContactScreenResultIntentHelper() {
        super();
    }

    public InvitedContact getInvitedContact()
    {
        // Returns null when the result carried an updated patient contact instead.
        return getIntent().getParcelableExtra("invitedContact");
    }

    public MessagesAddContactScreenResultIntentHelper withInvitedContact(InvitedContact value)
    {
        getIntent().putExtra("invitedContact", (Parcelable) value);
        return this;
    }

    public PatientContact getUpdatedPatientContact()
    {
        return getIntent().getParcelableExtra("updatedPatientContact");
    }

    public MessagesAddContactScreenResultIntentHelper withUpdatedPatientContact(PatientContact value)
    {
        getIntent().putExtra("updatedPatientContact", (Parcelable) value);
        return this;
    }
}
