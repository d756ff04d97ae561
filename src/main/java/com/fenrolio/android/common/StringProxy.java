/*
 * Supplies a string on demand, from a fixed string, a CharSequence or a string resource.
 */
package com.fenrolio.android.common;

import android.content.Context;

public interface StringProxy {
    String getString();

    static StringProxy forString(final String string) {
        return new StringProxy() {
            @Override
            public String getString() {
                return string;
            }
        };
    }

    /**
     * Calls toString on every getString, so later changes to a mutable sequence show through.
     */
    static StringProxy forCharSequence(final CharSequence charSequence) {
        return new StringProxy() {
            @Override
            public String getString() {
                return charSequence.toString();
            }
        };
    }

    /**
     * Resolves the resource immediately, so the context is not retained.
     */
    static StringProxy forStringResource(final int stringResourceId, final Context context) {
        return forString(context.getString(stringResourceId));
    }
}
