/*
 * Preference flags, limits and reminder timings for the current user, with company-wide default
 * timings held beside the user's own.
 */
package com.fenrolio.android.data.json;

public class UserPreferencesDown {
	  public boolean isPcpCompany;
	  public boolean canViewPatientNote;
	  public boolean canMessageWithPatients;
	  public boolean canStaffEditMobileCensus;
      /**
       * Whole years, stored as an int with no range check here.
       */
      public int createPatientDefaultAgeYears;
      public boolean createPatientDefaultSexFemale;
	  public int version;
	  public boolean isMultiCensusGroup;
	  public boolean allCensusManagementAccess;
	  public int productLine;
	  public boolean requirePatientCellOnVisitScreen;
	  public String messageReminderTimingEmail;
	  public String messageReminderTimingSMS;
	  public String messageReminderTimingVoice;
	  /**
	   * Company defaults, as opposed to the user's own timings listed above.
	   */
	  public String messageReminderTimingEmailCompanyDefault;
	  public String messageReminderTimingSMSCompanyDefault;
	  public String messageReminderTimingVoiceCompanyDefault;
	  /**
	   * Typed as a string rather than a boolean, the same as in UserPreferencesUp.
	   */
	  public String isAway;
	  public String messageNotificationSound;
	  public boolean showMessageContentInNotifications;
	  public boolean videoCallingEnabled;
	  public String messagingId;
	  public String awayCustomMessage;
	  public boolean disableVideoCallingEnabledPreference;
	  public boolean disableShowMessageContentInNotificationsPreference;
}
