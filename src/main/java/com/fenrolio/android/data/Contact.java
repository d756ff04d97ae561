/*
 * Represents one entry a user can message (a practice, a profile, a group or a patient), built by
 * a constructor per source and sorted for display by compareTo. All fields are final except
 * isCareTeam, which callers set afterwards, and contactId, a cache built on first use. Because
 * contactId is transient, it is rebuilt after deserialization. Writing to or deleting from the
 * database is not supported and throws NotImplementedException.
 */
package com.fenrolio.android.data;

import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.DatabaseInsertable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class Contact extends DatabaseInsertable implements Comparable<Contact>, Serializable{

  /**
   * For patient contacts this stays 0; their key is patientId instead.
   */
  private final long id;
  private final String name;
  private final int roleId;
  private final boolean isPendingInvite;
  private final boolean isGroup;
  private final ContactType contactType;
  private final boolean isProvider;
  private final String messagingId;
  private final Set<Long> profileIds;
  private final long communityId;
  private final String communityName;
  private final Collection<String> practiceNames;
  private final long patientId;
  /**
   * Not set by the public constructors, so it starts false until setCareTeam is called; clone
   * copies it.
   */
  private boolean isCareTeam;

  /**
   * Safe to cache because contactType, id and patientId are final; being transient, it is
   * recomputed by getContactId after deserialization.
   */
  private transient ContactId contactId;

  /**
   * A practice becomes a CONTACT_PRACTICE with role 0, no profile ids and no patient id.
   */
  public Contact(Practice practice) {
    id = practice.getId();
    name = practice.getName();
    roleId = 0;
    isPendingInvite = false;
    isGroup = false;
    contactType = ContactType.CONTACT_PRACTICE;
    isProvider = false;
    messagingId = practice.getContactMeta().messagingId;
    profileIds = new HashSet<Long>();
    communityId = practice.getCommunityId();
    communityName = practice.getCommunityName();
    practiceNames = practice.getContactMeta().practiceNames;
    patientId = 0;
  }

  public Contact(Profile p) {
    id = p.getId();
    name = p.getName();
    roleId = p.getRoleId();
    isPendingInvite = p.isPendingInvite();
    isGroup = false;
    contactType = p.getContactType();
    isProvider = p.getContactMeta().isProvider;
    messagingId = p.getContactMeta().messagingId;
    // Copies the profile's ids into a new set, so later changes to that set do not reach this
    // contact.
    profileIds = new HashSet<Long>(p.getContactMeta().profileIds);
    communityId = p.getCommunityId();
    communityName = p.getCommunityName();
    practiceNames = p.getContactMeta().practiceNames;
    patientId = 0;
  }

  // Creates a contact of type OTHER; the given ID is stored in id.
  public Contact(long groupId, String name, int roleId, boolean isEntireGroup) {
    id = groupId;
    this.name = name;
    this.roleId = roleId;
    isPendingInvite = false;
    this.isGroup = isEntireGroup;
    contactType = ContactType.OTHER;
    isProvider = false;
    messagingId = null;
    profileIds = new HashSet<Long>();
    communityId = 0;
    communityName = null;
    practiceNames = new ArrayList<String>();
    patientId = 0;
  }

  /**
   * Patients keep id at 0 and carry their key in patientId, which getContactId uses.
   */
  public Contact(long patientId, String name, boolean isInvited) {
    id = 0;
    this.name = name;
    roleId = 30;
    isPendingInvite = isInvited;
    isGroup = false;
    contactType = ContactType.PATIENT;
    isProvider = false;
    messagingId = null;
    profileIds = new HashSet<Long>();
    communityId = 0;
    communityName = null;
    practiceNames = new ArrayList<String>();
    this.patientId = patientId;
  }

  @Override
  public Contact clone(){
    return new Contact(id, name, roleId, isPendingInvite, isGroup, contactType, isProvider, messagingId, profileIds,
        communityId, communityName, practiceNames, isCareTeam, patientId);
  }
  
  /**
   * Stores the collections as given, without copying them.
   */
  protected Contact(long id, String name, int roleId, boolean isPendingInvite, boolean isGroup, ContactType contactType, 
      boolean isProvider, String messagingId, Set<Long> profileIds, long communityId, String communityName, Collection<String> practiceNames, 
      boolean isCareTeam, long patientId) {
    this.id = id;
    this.name = name;
    this.roleId = roleId;
    this.isPendingInvite = isPendingInvite;
    this.isGroup = isGroup;
    this.contactType = contactType;
    this.isProvider = isProvider;
    this.messagingId = messagingId;
    this.profileIds = profileIds;
    this.communityId = communityId;
    this.communityName = communityName;
    this.practiceNames = practiceNames;
    this.isCareTeam = isCareTeam;
    this.patientId = patientId;
  }
  
  @Override
  public final long getId() {
    return id;
  }

  public final String getName() {
    return name;
  }

  @Override
  public final String toString() {
    return this.getName();
  }

  public final boolean isPendingInvite() {
    return isPendingInvite;
  }

  public final boolean getIsGroup() {
    return isGroup;
  }
  
  @Override
  public final int compareTo(final Contact another) {
    // A null contact sorts before any contact.
    if (another == null) {
      return 1;
    }

    // If one is a contact practice and the other isn't, order by whether it is a contact practice
    // so that the practices are at the beginning of the list.
    if (contactType != another.contactType && (contactType == ContactType.CONTACT_PRACTICE || another.getContactType() == ContactType.CONTACT_PRACTICE)) {
      // Example: this is CONTACT_PRACTICE and another is PRACTICE gives
      // Boolean(false).compareTo(true) = -1, so this sorts first.
      return (new Boolean(another.getContactType() == ContactType.CONTACT_PRACTICE)).compareTo((contactType == ContactType.CONTACT_PRACTICE) ? true : false);
    }

    if (isCareTeam != another.isCareTeam) {
      // Example: this is in the care team and another is not gives Boolean(false).compareTo(true)
      // = -1, so care-team contacts come first.
      return new Boolean(another.isCareTeam).compareTo(this.isCareTeam);
    }

    if (isGroup != another.isGroup) {
      return new Boolean(another.isGroup).compareTo(this.isGroup);
    }

    if (contactType != another.contactType) {
      // Compares the custom type codes, not enum positions; PRACTICE (100) against PATIENT (2000)
      // gives -1.
      return new Integer(this.contactType.getOrdinal()).compareTo(another.contactType.getOrdinal());
    }

    if (communityId != another.communityId) {
      // Different communities, so sort by community name.
      return PMDUtils.notNull(communityName).compareToIgnoreCase(PMDUtils.notNull(another.communityName));
    }

    // Names must be non-null here, since compareToIgnoreCase is called on this contact's name.
    return this.toString().compareToIgnoreCase(another.toString());
  }

  public ContactType getContactType() {
    return contactType;
  }

  public boolean isProvider() {
    return this.isProvider;
  }

  public boolean isPatient() {
    return this.contactType.equals(ContactType.PATIENT);
  }

  public String getMessagingId() {
    return this.messagingId;
  }

  public Set<Long> getProfileIds() {
    return profileIds;
  }
  
  public long getCommunityId() {
    return communityId;
  }
  
  public String getCommunityName() {
    return communityName;
  }
  
  public String getPracticeNames() {
    return getPracticeNames(false);
  }
  
  // Practice-type contacts only return practice names if they are in the care team or we're specifically being asked to do so.
  public String getPracticeNames(boolean showRegardlessOfCareTeam) {
    // Only type PRACTICE is filtered; every other type, CONTACT_PRACTICE included, always gets its
    // names joined with "; ".
    if (showRegardlessOfCareTeam || isCareTeam || !ContactType.PRACTICE.equals(contactType)) {
      return StringUtils.join(practiceNames, "; ");
    }
    
    return "";
  }

  public boolean isCareTeam() {
    return isCareTeam;
  }

  public void setCareTeam(boolean careTeam) {
    this.isCareTeam = careTeam;
  }

  public long getPatientId() {
    return patientId;
  }

  /**
   * Patients are keyed by patientId and all other types by id; a patient with patientId 42 gives
   * ContactId(PATIENT, 42).
   */
  public ContactId getContactId() {
    if (contactId == null) {
      long actualId = (contactType == ContactType.PATIENT) ? getPatientId() : getId();
      contactId = new ContactId(contactType, actualId);
    }
    return contactId;
  }

  @Override
  public void prepareInsertQuery(SQLiteStatement statement) {
    throw new NotImplementedException();
  }

  @Override
  public void prepareDeleteQuery(SQLiteStatement statement) {
    throw new NotImplementedException();
  }

}
