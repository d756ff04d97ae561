/*
 * Kinds of field a message search hit can come from, used as grouping keys in MessageSearchResult.
 */
package com.fenrolio.android.common;

public enum MessageSearchMatchType {
  MESSAGE_BODY, PARTICIPANT, GROUP_PARTICIPANT, ABOUT_PATIENT, PRACTICE_NAME, ATTACHMENT
}
