package com.fenrolio.android.ui.utils;

import android.text.Editable;

/**
 * Keeps an EditText's text a signed decimal number as it is typed or pasted: digits, at most one
 * '.', and a '-' only as the first character. Other characters are dropped, a second '.' is
 * dropped, and a '-' typed anywhere else is dropped. A leading '.' gets a 0 in front, so "." becomes
 * "0." and "-.5" becomes "-0.5". Empty text and a lone "-" are left as they are while typing.
 */
public class SignedNumberFormattingTextWatcher extends AfterTextChangedListener {

    private boolean selfChange;

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }

        final String current = s.toString();
        final String formatted = format(current);
        if (!formatted.equals(current)) {
            selfChange = true;
            s.replace(0, s.length(), formatted);
            selfChange = false;
        }
    }

    static String format(String text) {
        final StringBuilder builder = new StringBuilder(text.length() + 1);
        boolean hasDecimalPoint = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            } else if (c == '-' && i == 0) {
                builder.append(c);
            } else if (c == '.' && !hasDecimalPoint) {
                hasDecimalPoint = true;
                // A number never starts with the point itself.
                if (builder.length() == 0 || (builder.length() == 1 && builder.charAt(0) == '-')) {
                    builder.append('0');
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
