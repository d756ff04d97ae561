/*
 * Binds the messages_add_contact layout, a RelativeLayout form with first name, last name and
 * phone fields, date of birth and sex sections, visibility radio buttons, and send and cancel
 * buttons. inflate builds the tree and passes it to bind, which looks up nineteen required
 * children in a fixed order. The first one missing makes bind throw a NullPointerException with
 * that id's resource name. Once built, the binding only hands out the stored references and
 * getRoot.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

/**
 * All references are final and set together in the private constructor, so a returned binding
 * never has a null field.
 */
public final class MessagesAddContactBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * addContactDobSection and addContactSexSection are kept as their RelativeLayout containers,
   * separate from the demoBarDobEditable and patientButtonGender buttons inside the layout.
   */
  @NonNull
  public final RelativeLayout addContactDobSection;

  @NonNull
  public final EditText addContactFirstName;

  @NonNull
  public final EditText addContactLastName;

  @NonNull
  public final EditText addContactPhone;

  @NonNull
  public final TextView addContactSending;

  @NonNull
  public final RelativeLayout addContactSexSection;

  /**
   * addContactVisibility is the RadioGroup, and radioMe and radioPractice are bound separately as
   * its buttons, so callers can either read the group's checked id or test each button.
   */
  @NonNull
  public final RadioGroup addContactVisibility;

  @NonNull
  public final Button buttonCancelInvite;

  @NonNull
  public final Button buttonSendInvite;

  @NonNull
  public final TextView contactDetailsHeader;

  @NonNull
  public final LinearLayout contactTypeVisibilitySection;

  @NonNull
  public final TextView contactVisibilityHeader;

  @NonNull
  public final TextView conversationTitleDisplay;

  @NonNull
  public final Button demoBarDobEditable;

  @NonNull
  public final TextView demoBarDobLabel;

  @NonNull
  public final Button patientButtonGender;

  @NonNull
  public final RadioButton radioMe;

  @NonNull
  public final RadioButton radioPractice;

  /**
   * The same top_control_bar id is bound as a FrameLayout in LoginPasswordScreenBinding but as a
   * LinearLayout here. Each field's type follows the view declared in its own layout, not the id.
   */
  @NonNull
  public final LinearLayout topControlBar;

  /**
   * Private, so bind is the only caller; the parameter order matches the order of the lookups
   * there.
   */
  private MessagesAddContactBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout addContactDobSection, @NonNull EditText addContactFirstName,
      @NonNull EditText addContactLastName, @NonNull EditText addContactPhone,
      @NonNull TextView addContactSending, @NonNull RelativeLayout addContactSexSection,
      @NonNull RadioGroup addContactVisibility, @NonNull Button buttonCancelInvite,
      @NonNull Button buttonSendInvite, @NonNull TextView contactDetailsHeader,
      @NonNull LinearLayout contactTypeVisibilitySection, @NonNull TextView contactVisibilityHeader,
      @NonNull TextView conversationTitleDisplay, @NonNull Button demoBarDobEditable,
      @NonNull TextView demoBarDobLabel, @NonNull Button patientButtonGender,
      @NonNull RadioButton radioMe, @NonNull RadioButton radioPractice,
      @NonNull LinearLayout topControlBar) {
    this.rootView = rootView;
    this.addContactDobSection = addContactDobSection;
    this.addContactFirstName = addContactFirstName;
    this.addContactLastName = addContactLastName;
    this.addContactPhone = addContactPhone;
    this.addContactSending = addContactSending;
    this.addContactSexSection = addContactSexSection;
    this.addContactVisibility = addContactVisibility;
    this.buttonCancelInvite = buttonCancelInvite;
    this.buttonSendInvite = buttonSendInvite;
    this.contactDetailsHeader = contactDetailsHeader;
    this.contactTypeVisibilitySection = contactTypeVisibilitySection;
    this.contactVisibilityHeader = contactVisibilityHeader;
    this.conversationTitleDisplay = conversationTitleDisplay;
    this.demoBarDobEditable = demoBarDobEditable;
    this.demoBarDobLabel = demoBarDobLabel;
    this.patientButtonGender = patientButtonGender;
    this.radioMe = radioMe;
    this.radioPractice = radioPractice;
    this.topControlBar = topControlBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout parameters; the form is added to it only when
    // attachToParent is true, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.messages_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a RelativeLayout for the cast at the end to succeed.
   */
  @NonNull
  public static MessagesAddContactBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block, skips the return and leaves id pointing at the
    // missing view.
    missingId: {
      // Order matters for reporting: if add_contact_phone and radio_me were both missing, only
      // add_contact_phone would be named, since it is checked earlier.
      id = R.id.add_contact_dob_section;
      RelativeLayout addContactDobSection = ViewBindings.findChildViewById(rootView, id);
      if (addContactDobSection == null) {
        break missingId;
      }

      id = R.id.add_contact_first_name;
      EditText addContactFirstName = ViewBindings.findChildViewById(rootView, id);
      if (addContactFirstName == null) {
        break missingId;
      }

      id = R.id.add_contact_last_name;
      EditText addContactLastName = ViewBindings.findChildViewById(rootView, id);
      if (addContactLastName == null) {
        break missingId;
      }

      id = R.id.add_contact_phone;
      EditText addContactPhone = ViewBindings.findChildViewById(rootView, id);
      if (addContactPhone == null) {
        break missingId;
      }

      id = R.id.add_contact_sending;
      TextView addContactSending = ViewBindings.findChildViewById(rootView, id);
      if (addContactSending == null) {
        break missingId;
      }

      id = R.id.add_contact_sex_section;
      RelativeLayout addContactSexSection = ViewBindings.findChildViewById(rootView, id);
      if (addContactSexSection == null) {
        break missingId;
      }

      id = R.id.add_contact_visibility;
      RadioGroup addContactVisibility = ViewBindings.findChildViewById(rootView, id);
      if (addContactVisibility == null) {
        break missingId;
      }

      id = R.id.button_cancel_invite;
      Button buttonCancelInvite = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelInvite == null) {
        break missingId;
      }

      id = R.id.button_send_invite;
      Button buttonSendInvite = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendInvite == null) {
        break missingId;
      }

      id = R.id.contact_details_header;
      TextView contactDetailsHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactDetailsHeader == null) {
        break missingId;
      }

      id = R.id.contact_type_visibility_section;
      LinearLayout contactTypeVisibilitySection = ViewBindings.findChildViewById(rootView, id);
      if (contactTypeVisibilitySection == null) {
        break missingId;
      }

      id = R.id.contact_visibility_header;
      TextView contactVisibilityHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactVisibilityHeader == null) {
        break missingId;
      }

      id = R.id.conversation_title_display;
      TextView conversationTitleDisplay = ViewBindings.findChildViewById(rootView, id);
      if (conversationTitleDisplay == null) {
        break missingId;
      }

      id = R.id.demo_bar_dob_editable;
      Button demoBarDobEditable = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDobEditable == null) {
        break missingId;
      }

      id = R.id.demo_bar_dob_label;
      TextView demoBarDobLabel = ViewBindings.findChildViewById(rootView, id);
      if (demoBarDobLabel == null) {
        break missingId;
      }

      id = R.id.patient_button_gender;
      Button patientButtonGender = ViewBindings.findChildViewById(rootView, id);
      if (patientButtonGender == null) {
        break missingId;
      }

      id = R.id.radio_me;
      RadioButton radioMe = ViewBindings.findChildViewById(rootView, id);
      if (radioMe == null) {
        break missingId;
      }

      id = R.id.radio_practice;
      RadioButton radioPractice = ViewBindings.findChildViewById(rootView, id);
      if (radioPractice == null) {
        break missingId;
      }

      // This is the last check. Passing it means all nineteen children were found.
      id = R.id.top_control_bar;
      LinearLayout topControlBar = ViewBindings.findChildViewById(rootView, id);
      if (topControlBar == null) {
        break missingId;
      }

      // The nineteen found views go to the constructor in the same order they were looked up.
      return new MessagesAddContactBinding((RelativeLayout) rootView, addContactDobSection,
          addContactFirstName, addContactLastName, addContactPhone, addContactSending,
          addContactSexSection, addContactVisibility, buttonCancelInvite, buttonSendInvite,
          contactDetailsHeader, contactTypeVisibilitySection, contactVisibilityHeader,
          conversationTitleDisplay, demoBarDobEditable, demoBarDobLabel, patientButtonGender,
          radioMe, radioPractice, topControlBar);
    }
    // getResourceName turns the stored id into text such as
    // com.fenrolio.android:id/button_send_invite for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups after the failed one never run, so a layout missing several views needs one run per
    // missing id to find them all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
