/*
 * Binds the clinical note layout, giving direct references to its two buttons, its text editor and
 * a nested LinearLayout bar under a LinearLayout root. inflate creates the tree and calls bind.
 * bind resolves the four children by id, throws on the first absent one, and otherwise calls the
 * private constructor, so every field is set and non-null once an instance exists.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class ClinicalNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button clinicalNoteAddInitials;

  @NonNull
  public final EditText clinicalNoteEditor;

  @NonNull
  public final Button clinicalNoteSave;

  @NonNull
  public final LinearLayout topControlBar;

  private ClinicalNoteBinding(@NonNull LinearLayout rootView,
      @NonNull Button clinicalNoteAddInitials, @NonNull EditText clinicalNoteEditor,
      @NonNull Button clinicalNoteSave, @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.clinicalNoteAddInitials = clinicalNoteAddInitials;
    this.clinicalNoteEditor = clinicalNoteEditor;
    this.clinicalNoteSave = clinicalNoteSave;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClinicalNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Standalone inflation with a null parent, so the root is neither attached nor given container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClinicalNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root, not the parent;
    // attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.clinical_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClinicalNoteBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // id is set before each search, so a break exits with the id of the first missing child, in
    // the order add initials, editor, save, control bar.
    missingId: {
      id = R.id.clinical_note_add_initials;
      Button clinicalNoteAddInitials = ViewBindings.findChildViewById(rootView, id);
      if (clinicalNoteAddInitials == null) {
        break missingId;
      }

      id = R.id.clinical_note_editor;
      EditText clinicalNoteEditor = ViewBindings.findChildViewById(rootView, id);
      if (clinicalNoteEditor == null) {
        break missingId;
      }

      id = R.id.clinical_note_save;
      Button clinicalNoteSave = ViewBindings.findChildViewById(rootView, id);
      if (clinicalNoteSave == null) {
        break missingId;
      }

      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      return new ClinicalNoteBinding((LinearLayout) rootView, clinicalNoteAddInitials,
          clinicalNoteEditor, clinicalNoteSave, topControlBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
