/*
 * Holds one search hit: the match type, a position and length, either matched text or a matched
 * practice, a description of how it matched and whether the match was automatic. The shorter
 * constructors fill the unused fields with null and false. matchedPractice is the only field that
 * can be reassigned after construction.
 */
package com.fenrolio.android.common;

public class MessageSearchResultItem {

  public final MessageSearchMatchType matchType;
  /**
   * matchedIndex and matchedLength are stored as given; nothing here checks them against any text.
   */
  public final int matchedIndex;
  public final int matchedLength;

  /**
   * It can be one of the "matchedText" or "matchedPractice".
   */
  public final String matchedText;
  public final String howMatched;
  public final boolean isAutomaticMatch;
  /**
   * Not final, unlike the other fields, so it can be replaced after construction.
   */
  public MatchedPractice matchedPractice;

  public MessageSearchResultItem(MessageSearchMatchType matchType, String howMatched, int matchedIndex, int matchedLength,
                                 String matchedText, MatchedPractice matchedPractice, boolean isAutomaticMatch) {
    this.matchType = matchType;
    this.howMatched = howMatched;
    this.matchedIndex = matchedIndex;
    this.matchedLength = matchedLength;
    this.matchedText = matchedText;
    this.matchedPractice = matchedPractice;
    this.isAutomaticMatch = isAutomaticMatch;
  }

  /**
   * Text-match form: matchedPractice is null.
   */
  public MessageSearchResultItem(MessageSearchMatchType matchType, String howMatched, int matchedIndex, int matchedLength,
                                 String matchedText, boolean isAutomaticMatch) {
    this(matchType, howMatched, matchedIndex, matchedLength, matchedText, null, isAutomaticMatch);
  }

  /**
   * Practice-match form: matchedText is null and isAutomaticMatch is false.
   */
  public MessageSearchResultItem(MessageSearchMatchType matchType, String howMatched, int matchedIndex,
                                 int matchedLength, MatchedPractice matchedPractice) {
    this(matchType, howMatched, matchedIndex, matchedLength, null, matchedPractice, false);
  }

  /**
   * Position-only form: text and practice are both null and the match is not automatic.
   */
  public MessageSearchResultItem(MessageSearchMatchType matchType, String howMatched, int matchedIndex,
                                 int matchedLength) {
    this(matchType, howMatched, matchedIndex, matchedLength, null, null, false);
  }

  /**
   * Pairs a matched practice name with a participant name, both stored as given.
   */
  public static final class MatchedPractice {
    public final String matchedPracticeName;
    public final String participantName;

    public MatchedPractice(String matchedPracticeName, String participantName) {
      this.matchedPracticeName = matchedPracticeName;
      this.participantName = participantName;
    }
  }
}
