package com.fenrolio.android.sync;

/**
 * Community fields attached to a contact's metadata.
 */
public class CommunityContactMeta {
  /**
   * Public fields with no initializers: communityId starts at 0 and communityName starts null.
   */
  public long communityId;

  public String communityName;
}
