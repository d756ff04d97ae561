/*
 * Editable subset of the user preferences in which every value, flags included, is a String, so an
 * unset field is null rather than false.
 */
package com.fenrolio.android.data.json;

public class UserPreferencesUp {
	  public String messageReminderTimingEmail;
	  public String messageReminderTimingSMS;
	  public String messageReminderTimingVoice;
      public String isAway;
	  public String messageNotificationSound;
	  public String videoCallingEnabled;
	  public String showMessageContentInNotifications;
	  public String awayCustomMessage;
	
}
