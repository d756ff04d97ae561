/*
 * Pairs a contact type with the id that identifies a contact of that type; only this package can
 * create one.
 */
package com.fenrolio.android.data;

public class ContactId {
  private ContactType contactType;
  private long id;
  
  ContactId(ContactType contactType, long id) {
    this.contactType = contactType;
    this.id = id;
  }

  public ContactType getContactType() {
    return contactType;
  }

  public long getId() {
    return id;
  }
}
