/*
 * Reads and writes the extras of a ContactDetailsScreen intent through chainable with-setters. The
 * context constructor builds a fresh intent aimed at that screen, the intent constructor wraps one
 * already received, and the getters read back the serialized contact and the messaging flag.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.Contact;

public class ContactDetailsScreenIntentHelper extends ActivityIntentHelper<ContactDetailsScreenIntentHelper> {
    protected ContactDetailsScreenIntentHelper(Context context) {
        super(context, ContactDetailsScreen.class);
    }

    protected ContactDetailsScreenIntentHelper(Intent intent) {
        super(intent);
    }

    public Contact getContact() { return (Contact)getIntent().getSerializableExtra("contact"); }
    public ContactDetailsScreenIntentHelper withContact(Contact contact) {
        getIntent().putExtra("contact", contact);
        return this;
    }

    /**
     * Defaults to false, so messaging stays on when the extra was never set.
     */
    public boolean getDisableMessaging() { return getIntent().getBooleanExtra("disableMessaging", false); }
    public ContactDetailsScreenIntentHelper withDisableMessaging(boolean disableMessaging) {
        getIntent().putExtra("disableMessaging", disableMessaging);
        return this;
    }
    public ContactDetailsScreenIntentHelper withDisableMessaging() {
        return withDisableMessaging(true);
    }
}
