/*
 * Shares one phoneNumber string extra across launch helpers for different screens. Subclasses pass
 * their own type as T, so withPhoneNumber returns the subclass type and a chained call can still
 * reach that subclass's own setters.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

public class PhoneNumberActivityIntentHelper<T extends PhoneNumberActivityIntentHelper> extends ActivityIntentHelper<T> {

    protected PhoneNumberActivityIntentHelper(Intent data) {
        super(data);
    }

    protected PhoneNumberActivityIntentHelper(Context context, Class activityClass) {
        super(context, activityClass);
    }

    public String getPhoneNumber() {
        return getIntent().getStringExtra("phoneNumber");
    }

    public T withPhoneNumber(String value) {
        getIntent().putExtra("phoneNumber", value);
        return (T)this;
    }

}
