/*
 * Gives each contact type a fixed numeric code; fromOrdinal maps a code back, and
 * Contact.compareTo sorts by these codes.
 */
package com.fenrolio.android.data;

/**
 * Describes the "type" of a contact.
 *
 */
public enum ContactType {
  
  PRACTICE(100),
  ENTERPRISE(200),
  COMMUNITY(300),
  CONTACT_PRACTICE(500),
  OTHER(1000),
  PATIENT(2000);
  
  /**
   * Separate from Enum.ordinal(): this holds the custom codes 100 to 2000, not the declaration
   * position.
   */
  private final int ordinal;
  
  private ContactType(int ordinal) {
    this.ordinal = ordinal;
  }
  
  public final int getOrdinal() {
    return ordinal;
  }
  
  /**
   * Linear search over all values; 500 gives CONTACT_PRACTICE, and an unknown code such as 42
   * falls back to OTHER.
   */
  public static ContactType fromOrdinal(int ordinal) {
    for (ContactType currentType : values()) {
      if (currentType.getOrdinal() == ordinal) {
        return currentType;
      }
    }
    
    return OTHER;
  }
}
