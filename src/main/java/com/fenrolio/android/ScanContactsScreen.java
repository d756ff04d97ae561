/*
 * Offers to find the phone's contacts among existing users and add them to the user's contact
 * list. Once READ_CONTACTS is granted, it reads every non-blank phone number from the contacts
 * provider on the calling thread, then a background task posts them as JSON to an add-contacts
 * endpoint for the current user, triggers a sync and returns the parsed reply. The reply, or its
 * absence, becomes a message in a dialog whose button closes the screen. The add-contacts button
 * is disabled from the tap until the permission is denied or the result arrives, and an intent
 * extra swaps the headline text when the screen follows initial sync.
 */
package com.fenrolio.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.sync.Connection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ScanContactsScreen extends PMDActivity {

  /**
   * Extra key written by newIntent and read in onCreate; a missing extra reads as false.
   */
  private static final String EXTRA_JUST_FINISHED_SYNC = "justFinishedInitialSync";
  private boolean justFinishedInitialSync;

  public static IntentHelper newIntent(
      final Context sourceActivity, boolean justFinishedInitialSync) {
    IntentHelper helper = new IntentHelper(sourceActivity);
    helper.getIntent().putExtra(EXTRA_JUST_FINISHED_SYNC, justFinishedInitialSync);
    return helper;
  }

  public static class IntentHelper extends ActivityIntentHelper<IntentHelper> {
    IntentHelper(Context context) {
      super(context, ScanContactsScreen.class);
    }
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set the layout
    setContentView(R.layout.scan_contacts);
    justFinishedInitialSync =
        getIntent().getBooleanExtra(EXTRA_JUST_FINISHED_SYNC, false);
    if (justFinishedInitialSync) {
      TextView textView = findViewById(R.id.find_contacts);
      if (textView != null) {
        textView.setText(getString(R.string.text_find_contacts_after_initial_sync));
      }
    }
  }

  @Override
  protected final void onDestroy() {
    super.onDestroy();
  }

  public final void onClick(final View view) {
    switch (view.getId()) {
      case R.id.add_contacts:
        // Disabled while the lookup runs and re-enabled in onPostExecute, or when the permission
        // is not granted.
        Button addContactsButton = findViewById(R.id.add_contacts);
        if (addContactsButton != null) {
          addContactsButton.setEnabled(false);
        }
        // Without the permission, the lookup continues in onRequestPermissionsResult once the user
        // answers the request.
        if (!PMDUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
          PMDUtils.requestPermission(
              getActivity(), Manifest.permission.READ_CONTACTS, REQUEST_CONTACTS);
        } else {
          getContactList();
        }
        break;
      case R.id.add_contacts_maybe_later:
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Request code sent with the permission request and matched in onRequestPermissionsResult.
   */
  final static int REQUEST_CONTACTS = 222;

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CONTACTS:
        // An empty result array, as from an interrupted request, counts as a denial and only
        // re-enables the button.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          getContactList();
        } else {
          Button addContactsButton = findViewById(R.id.add_contacts);
          if (addContactsButton != null) {
            addContactsButton.setEnabled(true);
          }
        }
        break;
    }
  }

  /**
   * Shown for the whole lookup and dismissed in onPostExecute.
   */
  ProgressDialog progressDialog;

  private void getContactList() {
    progressDialog = ProgressDialog.show(this, "Looking for Contacts",
        "One moment, please...", true);
    ContentResolver cr = getContentResolver();
    // A null projection returns every column; the cursor is closed in the finally block even if
    // reading a row throws.
    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
    final List<String> mobileNumbers = new ArrayList<String>();
    try {
      while (phones.moveToNext()) {
        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // Blank numbers are dropped; duplicates and formatting are passed on unchanged.
        if (!StringUtils.isBlank(number)) {
          mobileNumbers.add(number);
        }
      }
    } finally {
      phones.close();
    }

    class AsyncAddContacts extends AsyncTask<Void, Void, AddContactsResponse> {
      @Override
      protected final AddContactsResponse doInBackground(Void... unusedParams) {
        try {
          Context applicationContext = getApplicationContext();
          // The URL is the client API base, then the add-contacts path, then the user id; e.g.
          // user id 42 ends in "/user/register/addContacts/42".
          long userId = DatabaseHelper.get().getUniqueIds().getUserId(applicationContext);
          final HttpURLConnection c =
              PMDUtils.connectToHttpPost(Connection.getClientApiUrl() + API_ADD_CONTACTS + userId);
          c.setRequestProperty("Content-Type", "application/json");
          c.setDoOutput(true);
          final OutputStream os = c.getOutputStream();
          os.write(GSON.toJson(new AddContactsRequest(mobileNumbers)).getBytes("UTF-8"));
          os.close();
          final InputStream in = c.getInputStream();
          // Lines are joined with no separator, which leaves the JSON content intact.
          final BufferedReader bis = new BufferedReader(new InputStreamReader(in));
          final StringBuilder data = new StringBuilder();
          String line;
          while ((line = bis.readLine()) != null) {
            data.append(line);
          }
          in.close();
          AddContactsResponse response = PMDUtils.getJSONParser()
                  .fromJson(data.toString(), AddContactsResponse.class);
          // The sync is requested only after a response was read and parsed.
          syncNow();
          return response;
        } catch (Exception e) {
          PMDUtils.logError(e, "Unable to add contacts");
        }
        return null;
      }

      @Override
      protected final void onPostExecute(AddContactsResponse response) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        Button addContactsButton = findViewById(R.id.add_contacts);
        if (addContactsButton != null) {
          addContactsButton.setEnabled(true);
        }
        final String errorMsg;
        // Null means the request failed, a count of zero or less means nobody was added, otherwise
        // names are listed when present; e.g. count 2 with names A and B gives the header then
        // "A\nB", trimmed of the last newline.
        if (response == null) {
          errorMsg = getApplicationContext().getString(
                  R.string.msg_error_adding_contacts);
        } else if (response.count <= 0) {
          errorMsg = getApplicationContext().getString(
                  R.string.msg_no_contacts_added);
        } else if (!response.namesAdded.isEmpty()) {
          StringBuilder b = new StringBuilder(
                  "We found " + response.count
                          + " existing pMD users and have added them to your contact list. " +
                          "The following contacts were added:\n\n");
          for (String name : response.namesAdded) {
            b.append(name).append("\n");
          }
          errorMsg = b.toString().trim();
        } else {
          errorMsg = "We found " + response.count
                  + " existing pMD users and have added them to your contact list. " +
                  "Enjoy!";
        }
        // The dialog shows for every outcome; Done cancels it and finishes the screen, while back
        // only closes the dialog since it is cancelable.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ScanContactsScreen.this);
        builder
                .setMessage(errorMsg)
                .setCancelable(true)
                .setPositiveButton(
                        getString(R.string.app_label_done),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(final DialogInterface dialog, final int whichButton) {
                            dialog.cancel();
                            finish();
                          }
                        });
        builder.show();
      }
    }
    new AsyncAddContacts().execute();
  }

  static final Gson GSON = new Gson();

  private static final String API_ADD_CONTACTS = "/user/register/addContacts/";

  @Override
  public final void handleDownloadedChangesToDatatype(
      final List<Integer> datatypesChanged, final boolean wasSuccessful) {
    // Do nothing
  }
}
