/*
 * Edits one patient's clinical note, saves it locally, queues the change for sync and announces it
 * through a local data-change broadcast. onCreate reads the patient id, the starting note and two
 * permission flags from the intent. In the nurse version, when staff may not edit the census, the
 * editor is read-only and the save button only closes the screen. Any edit marks the screen dirty,
 * and finish() then shows a discard dialog instead of closing. Saving runs in a background task
 * and closes through finishWithoutDirtyPrompt only when the save succeeds.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrolio.android.census.LocalDataChangeIntentHelper;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientUpdatedChange;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientsTableHelper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ClinicalNoteScreen extends PMDActivity
{
  /**
   * Returns a helper whose intent targets this screen; callers set the patient id, note and flags
   * on it before launching.
   */
  public static ClinicalNoteScreenIntentHelper newIntent(Context context) {
    return new ClinicalNoteScreenIntentHelper(context);
  }

  private static class IntentHelperStub {
    long patientId;
    boolean isNurseVersion;
    boolean canStaffEditCensus;
    String initialNote;
  }

  private long patientId;
  /**
   * Set by any text change, including the text inserted by Add Initials, and never cleared. Once
   * it is true, every plain finish() goes through the discard dialog.
   */
  private boolean isDirty=false;
  private boolean isNurseVersion = false, canStaffEditMobileCensus = false;
  /**
   * Id passed to showDialog; onCreateDialog builds the discard prompt for it.
   */
  private static final int DIALOG_DISCARD_CLINICAL_NOTE=1;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.clinical_note);

    // the patient id comes in through the intent
    ClinicalNoteScreenIntentHelper helper = new ClinicalNoteScreenIntentHelper(getIntent());
    // A missing extra reads as 0, and saveInDatabaseAndSync then skips every database step.
    patientId = helper.getPatientId();
    String clinicalNote = helper.getInitialNote();
    isNurseVersion = helper.getIsNurseVersion();
    canStaffEditMobileCensus = helper.getCanStaffEditCensus();

    EditText clinicalNoteEditText = (EditText) findViewById(R.id.clinical_note_editor);
    if (clinicalNoteEditText != null)
    {
      if (!StringUtils.isBlank(clinicalNote))
      {
        clinicalNoteEditText.setText(clinicalNote);

        // this hack is so that even if the clinical note is very long, the cursor springs to the very top
        clinicalNoteEditText.setSelection(1);
        clinicalNoteEditText.extendSelection(0);
        clinicalNoteEditText.setSelection(0);
      }

      // The watcher is added after the initial text is set, so loading the existing note does not
      // mark the screen dirty.
      clinicalNoteEditText.addTextChangedListener(new TextWatcher()
      {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public final void afterTextChanged(Editable s) { isDirty=true; }
      });

      // Read-only mode disables editing, hides the initials button and relabels Save as Done.
      // tryToSaveAndClose also skips the database write for this combination of flags.
      if(isNurseVersion && !canStaffEditMobileCensus) {
        clinicalNoteEditText.setEnabled(false);
        clinicalNoteEditText.setFocusable(false);
        clinicalNoteEditText.setFocusableInTouchMode(false);
        Button button = (Button) findViewById(R.id.clinical_note_add_initials);
        if(button != null) {
          button.setVisibility(View.GONE);
        }

        Button doneButton = (Button) findViewById(R.id.clinical_note_save);
        if(doneButton != null) {
          doneButton.setText(R.string.app_label_done);
        }
      } else {
        // drop down the keyboard so they can type
        PMDUtils.setFocusToField(clinicalNoteEditText, getApplicationContext());
      }
    }
  }

  /**
   * Dispatches on the id of the clicked view; ids other than the two buttons are ignored.
   */
  public final void onClick(View v)
  {
    switch(v.getId())
    {
      case R.id.clinical_note_add_initials:
        EditText clinicalNoteEditText = (EditText) findViewById(R.id.clinical_note_editor);
        if (clinicalNoteEditText != null)
        {
          // Builds "<initials> <date> \n" from the current user's profile and the profile
          // calendar's date, using the format from PMDUtils.getDateFormatMMDDYY, then inserts it
          // at the cursor.
          StringBuilder sb = new StringBuilder();

          final long userId = DatabaseHelper.get().getUniqueIds().getUserId(getApplicationContext());
          sb.append(DatabaseHelper.get().getProfiles().getProfile(userId, getApplicationContext()).getInitials());
          sb.append(' ');

          String currentDate = PMDUtils.convertDateString(PMDUtils.getProfileCalendar(),
              PMDUtils.getDateFormatMMDDYY());

          sb.append(currentDate);
          sb.append(" \n");

          int insertAt = clinicalNoteEditText.getSelectionStart();
          clinicalNoteEditText.getText().insert(insertAt, sb.toString());
          // Puts the cursor just before the trailing newline, right after the space. E.g. a
          // 13-character stamp inserted at 5 leaves the cursor at 5 + 13 - 1 = 17.
          clinicalNoteEditText.setSelection(insertAt + sb.length() - 1);

          // drop down the keyboard so they can type
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(clinicalNoteEditText, 0);
        }
        // The initials button hides itself after one use, even when the editor was not found.
        v.setVisibility(View.GONE);
        break;
      case R.id.clinical_note_save:
        tryToSaveAndClose();
        break;
    }
  }

  private final void tryToSaveAndClose()
  {
    // The save runs off the UI thread, and closing happens back on it in onPostExecute. A failed
    // save keeps the screen open with the note as typed.
    new AsyncTask<Void,Void,Boolean>()
    {
      @Override
      protected final Boolean doInBackground(Void... params)
      {
        // Writes only when the note may be edited and has changed. Otherwise it reports success,
        // so the screen just closes.
        if((!isNurseVersion || canStaffEditMobileCensus) && isDirty) {
          return saveInDatabaseAndSync();
        }

        return true;
      }

      @Override
      protected final void onPostExecute(Boolean saved)
      {
        // On failure isDirty stays true, so a later back press prompts again.
        if (!saved)
        {
          Toast.makeText(ClinicalNoteScreen.this, R.string.save_error_storing_data, Toast.LENGTH_LONG).show();
          return;
        }
        finishWithoutDirtyPrompt();
      }
    }.execute();
  }

  /**
   * Returns false at the first failing step, otherwise true. With a positive patientId it clones
   * the patient with the new note, queues the sync change, writes the patient row inside the
   * database mutex batch and then starts sync, in that order. With patientId 0 or below, it skips
   * those steps but still broadcasts the change and returns true.
   */
  private final boolean saveInDatabaseAndSync()
  {
    EditText editView = (EditText) findViewById(R.id.clinical_note_editor);

    if (editView == null)
    {
      PMDUtils.logComment("Could not find clinical note editor in ClinicalNoteScreen.");
      return false;
    }

    String newClinicalNote = editView.getText().toString();

    if (patientId > 0)
    {
      // retrieve the patient
      Patient currentPatient = DatabaseHelper.get().getPatients().getPatient(patientId, getApplicationContext(), false);

      if (currentPatient == null)
      {
        PMDUtils.logComment("Could not retrieve patient " + patientId + " from the database even though we are editing the clinical note of this patient.");
        return false;
      }

      // update the clinical note
      Patient newPatient = currentPatient.cloneWithNewClinicalNote(getApplicationContext(), newClinicalNote);
      if (newPatient == null)
      {
        PMDUtils.logComment("Could not update the clinical note of patient " + patientId + " - possibly encryption failed?");
        return false;
      }

      // log the change for the next sync
      try
      {
        PatientUpdatedChange change = new PatientUpdatedChange(newPatient, getApplicationContext(), 2);
        DatabaseHelper.get().getLocalChanges().getBulkInserter(getApplicationContext()).insertSingleRecord(change);
      }
      catch (IOException e)
      {
        PMDUtils.logError(e, "Error trying to serialize patient for sync as the user is saving the clinical note screen.");
        return false;
      }

      // insert the new patient with the updated clinical note
      PatientsTableHelper.Inserter updatePatients = DatabaseHelper.get().getPatients().getBulkInserter(getApplicationContext());
      // The begin and end calls must be paired: the finally block releases the mutex even when
      // insertOrUpdateRecord throws or the catch returns.
      updatePatients.beginBatchAfterGettingDatabaseMutex();
      try
      {
        newPatient.insertOrUpdateRecord(updatePatients, getApplicationContext(), false);
      }
      catch (SQLException e)
      {
        PMDUtils.logError(e,
            "Error trying to store a patient clinical note update in the local database.");
        return false;
      }
      finally
      {
        updatePatients.endBatchBeforeReleasingDatabaseMutex();
      }

      // everything went fine, initiate sync
      syncNow();
    }

    // Reached on every successful path. Listeners are told to reload the patient from the database
    // and are given the new note text.
    new LocalDataChangeIntentHelper(patientId).withNeedsPatientReloadFromDb(true).withClinicalNoteChanged(newClinicalNote).sendBroadcast(getApplicationContext());
    return true;
  }

  @Override
  public final void finish()
  {
    // A dirty screen shows the discard dialog instead of closing; runOnUiThread makes this work
    // when finish() is called off the UI thread.
    if (isDirty)
    {
      runOnUiThread(new Runnable() { @Override public final void run() { showDialog(DIALOG_DISCARD_CLINICAL_NOTE); } });
    }
    else
    {
      super.finish();
    }
  }

  /**
   * Closes without checking isDirty. It is used after a successful save task and for "undo changes".
   */
  private final void finishWithoutDirtyPrompt()
  {
    super.finish();
  }

  @Override
  protected final Dialog onCreateDialog(int id)
  {
    // Save retries the save-and-close task, Undo changes closes without saving, and cancelling
    // leaves the screen open with the edits intact.
    switch (id)
    {
      case DIALOG_DISCARD_CLINICAL_NOTE:
        AlertDialog.Builder discardNoteBuilder = new AlertDialog.Builder(this);
        discardNoteBuilder.setMessage(getString(R.string.dialog_discard_are_you_sure))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.discard_save), new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int id)
              {
                tryToSaveAndClose();
              }
            })
            .setNeutralButton(getString(R.string.discard_undo_changes), new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int id)
              {
                finishWithoutDirtyPrompt();
              }
            });
        return discardNoteBuilder.create();
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public final void handleDownloadedChangesToDatatype(List<Integer> changedDatatypes, boolean wasSuccessful)
  {
    // ignored - the local change broadcast happens from saveInDatabaseAndSync
  }
}
