package com.fenrolio.android.util;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Spanned;
import android.widget.EditText;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PhoneNumberFormatting {
    private static final int MAX_PHONE_LENGTH = 10;

    /**
     * Sets the filter and formatting for the given edit text for a US phone number.
     */
    public static void setFormatting(final EditText editText) {
        editText.setFilters(new android.text.InputFilter[] {new InputFilter()});
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    /**
     * Format a phone number for display to a user in the US
     * @param number string number to format
     * @return number with non-breaking spaces so it shows up on one line
     */
    public static String format(final String number) {
        final String formatted = PhoneNumberUtils.formatNumber(number, "US");
        if (formatted == null) {
            return number;
        }
        return formatted.replace(
                " ", "\u00A0"); /* non-breaking space */
    }

    /**
     * Only allows numbers plus the characters: +()-{space}, any other character will be disregarded.
     * A leading 1 is treated as a country code and does not count against the length limit.
     */
    public static class InputFilter implements android.text.InputFilter {
        private static final int UNCOUNTED = 1;
        private static final int UNCOUNTED_START = 2;
        private static final int COUNTED = 3;
        private static final int IGNORE = 4;
        private static final String ALLOWED_UNCOUNTED_CHARACTERS = "+()- ";

        /**
         * Keeps track of how a character moves the cursor in the phone number
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CharacterType {
        }

        @Override
        public CharSequence filter(final CharSequence source, int start, int end, final Spanned dest, final int dstart, final int dend) {
            if (start == end) { // If the subsequence is empty, just return now.
                return null;
            }

            final int allowedCount = MAX_PHONE_LENGTH - countedCharacters(dest, true, dstart, dend); // How many characters are allowed after this other substring is replaced.
            boolean countryCodePossible = dstart <= getFirstCountedIndex(dest);

            if (allowedCount >= countedCharacters(source.subSequence(start, end), countryCodePossible)) {
                return source.subSequence(start, end).toString().replaceAll("[^0-9()\\+\\-\\s]", "");
            } else if (allowedCount <= 0) {
                return "";
            }

            final StringBuilder sb = new StringBuilder();
            for (int inCount = 0; inCount < allowedCount && start < end; start++) {
                char c = source.charAt(start);
                switch (getCharacterType(c, countryCodePossible)) {
                    case COUNTED:
                        inCount++;
                        sb.append(c);
                        countryCodePossible = false;
                        break;
                    case UNCOUNTED_START:
                        sb.append(c);
                        countryCodePossible = false;
                        break;
                    case UNCOUNTED:
                        sb.append(c);
                        break;
                    case IGNORE:
                    default:
                        break;
                }
            }
            return sb;
        }

        /**
         * Counts how many characters in the CharSequence will count against the limit.
         * @param countryCodePossible If you strip this string of all but the first character, is that character +1? +1 doesn't count!
         */
        private int countedCharacters(final CharSequence string, final boolean countryCodePossible) {
            return countedCharacters(string, countryCodePossible, -1, -1);
        }

        /**
         * @param countryCodePossible If you strip this string of all but the first character, is that character +1? +1 doesn't count!
         * @param ignoreStart The first index to ignore in this string (inclusive)
         * @param ignoreEnd The index to stop ignoring chars (exclusive)
         */
        private int countedCharacters(final CharSequence string, boolean countryCodePossible, final int ignoreStart, final int ignoreEnd) {
            int count = 0;
            for (int i = 0; i < string.length(); i++) {
                // Don't count characters that will be replaced in this selection
                if (i >= ignoreStart && i < ignoreEnd) {
                    continue;
                }
                char c = string.charAt(i);

                switch (getCharacterType(c, countryCodePossible)) {
                    case COUNTED:
                        count++;
                        // Fall through

                        countryCodePossible = false;
                    case UNCOUNTED_START: {
                        countryCodePossible = false;
                    }
                    case UNCOUNTED:
                    case IGNORE:
                    default:
                        continue;
                }
            }
            return count;
        }

        /**
         * @return Returns how the given character affects the cursor index, which represents how many phone digits are in the string up to and including this char
         */
        private @CharacterType int getCharacterType(final char c, final boolean countryCodePossible) {
            if (countryCodePossible && c == '1') {
                return UNCOUNTED_START;
            } else if (Character.isDigit(c)) {
                return COUNTED;
            } else {
                for (int i = 0; i < ALLOWED_UNCOUNTED_CHARACTERS.length(); i++) {
                    if (ALLOWED_UNCOUNTED_CHARACTERS.charAt(i) == c) {
                        return UNCOUNTED;
                    }
                }
                return IGNORE;
            }
        }

        /**
         * @param phoneNumber the phone number
         * @return the index of the first digit (0-9) in the phone number that counts towards the finite phone number string
         */
        private int getFirstCountedIndex(final CharSequence phoneNumber) {
            boolean autocompleteCountryCode = true;

            for (int i = 0; i < phoneNumber.length(); i++) {
                @CharacterType int type = getCharacterType(phoneNumber.charAt(i), autocompleteCountryCode);
                switch (type) {
                    case COUNTED:
                        return i;
                    case UNCOUNTED_START:
                        autocompleteCountryCode = false;
                        continue;
                    case UNCOUNTED:
                    case IGNORE:
                    default:
                        continue;
                }
            }

            return phoneNumber.length();
        }
    }
}
