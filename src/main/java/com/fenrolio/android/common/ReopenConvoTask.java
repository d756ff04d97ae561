/*
 * Acts on a conversation in the background. When isAbleToReopen is set, it sets the conversation's
 * closed-by value to 0 in the database. Otherwise a patient with exactly one practice is sent to
 * that practice's messaging id, a patient with several gets a practice selection dialog, and a
 * patient with none gets a no-routers dialog. A non-patient is sent to messaging id 1. The dialogs
 * are requested through publishProgress so that they open in onProgressUpdate on the UI thread.
 */
package com.fenrolio.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.database.DatabaseHelper;

import java.util.List;
import java.util.Map;

public class ReopenConvoTask extends AsyncTask<Void, Boolean, Void> {
  private final Context context;
  private final Activity activity;
  private final Conversation conversation;
  private final List<Contact> practices;
  private final PMDActivity screen;
  private final boolean isAbleToReopen;
  private final Map<Long, List<Group>> activeGroupMap;

  public ReopenConvoTask(Context context, PMDActivity screen, Activity activity, boolean isAbleToReopen, Conversation conversation, List<Contact> practices, Map<Long, List<Group>> activeGroupMap) {
    this.context = context;
    this.screen = screen;
    this.activity = activity;
    this.isAbleToReopen = isAbleToReopen;
    this.conversation = conversation;
    this.practices = practices;
    this.activeGroupMap = activeGroupMap;
  }

  @Override
  protected final Void doInBackground(Void... voids) {
    if (!isAbleToReopen) {
      if (RoleUtils.isPatient(context)) {
        if (practices != null && practices.size() > 0) {
          if (practices.size() == 1) {
            // The messaging id is stored as text; parseLong throws NumberFormatException if it is
            // not numeric.
            PMDUtils.sendMessageToPmdOrPractice(activity, Long.parseLong(practices.get(0).getMessagingId()));
          } else {
            // The published flag chooses the dialog: false for practice selection, true for the
            // no-routers dialog.
            publishProgress(false);
          }
        } else {
          publishProgress(true);
        }
      } else {
        // The fixed id 1 is passed for every non-patient.
        PMDUtils.sendMessageToPmdOrPractice(activity, 1l);
      }
    } else {
      DatabaseHelper.get().getMessages().updateConversationClosedBy(context, conversation, 0);
    }
    return null;
  }

  @Override
  protected void onProgressUpdate(Boolean... values) {
    // values[0] is the single flag published above; true shows the no-routers dialog with the
    // label "Your practice", false shows the selection dialog over all practices.
    if (values[0]) {
      PMDUtils.showNoRoutersDialog(screen, "Your practice");
    } else {
      PMDUtils.openPracticeSelectionDialog(activity, practices, activeGroupMap, null, false);
    }
  }
}
