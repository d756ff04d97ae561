/*
 * Gives typed access to the message row layout: a RelativeLayout root and 31 descendant views
 * found by resource ID. inflate turns the layout resource into a view tree and passes it to bind.
 * bind looks the IDs up in a fixed order and either builds the binding from all of them or throws
 * a NullPointerException naming the first ID it could not find. Every reference is final and set
 * once in the private constructor, so reading a field never searches the tree again, and the
 * binding shows the tree as it stood when bind ran.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrolio.android.R;

public final class MessagesListItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. It is the very view handed to bind, typed as RelativeLayout so
   * callers of getRoot need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each field's type is the class that bind casts the lookup to. A view that carries this ID but
   * is not a MaterialButton fails bind with ClassCastException and never reaches this field.
   */
  @NonNull
  public final MaterialButton messagesActionButton;

  @NonNull
  public final TextView messagesActionText;

  @NonNull
  public final ImageView messagesArrowLeftDark;

  @NonNull
  public final ImageView messagesArrowLeftLight;

  @NonNull
  public final ImageView messagesArrowLeftSearchMatch;

  @NonNull
  public final TextView messagesArrowLeftSpacer;

  @NonNull
  public final ImageView messagesArrowRight;

  @NonNull
  public final ImageView messagesArrowRightSearchMatch;

  @NonNull
  public final TextView messagesArrowRightSpacer;

  @NonNull
  public final LinearLayout messagesAttachments;

  @NonNull
  public final LinearLayout messagesBubbleContainer;

  @NonNull
  public final TextView messagesInitials;

  @NonNull
  public final LinearLayout messagesInitialsLayout;

  @NonNull
  public final TextView messagesInitialsSpacer;

  /**
   * Points at the stub, not at what the stub inflates. ViewStub.inflate removes the stub from its
   * parent, so afterwards this field no longer refers to a view in the tree, and a later bind on
   * that tree cannot find the stub by this ID.
   */
  @NonNull
  public final ViewStub messagesListItemAudioStub;

  @NonNull
  public final TextView messagesListItemBody;

  /**
   * Typed as plain Button, so only Button members are reachable through this field even if the
   * layout places a subclass at this ID.
   */
  @NonNull
  public final Button messagesListItemBodyShowMore;

  @NonNull
  public final TextView messagesListItemClosedBy;

  @NonNull
  public final LinearLayout messagesListItemClosedByContainer;

  /**
   * bind finds this among the root's descendants, so it is never the same object as rootView, even
   * though both are RelativeLayouts.
   */
  @NonNull
  public final RelativeLayout messagesListItemContainer;

  @NonNull
  public final TextView messagesListItemDateHeader;

  @NonNull
  public final TextView messagesListItemDatestamp;

  @NonNull
  public final LinearLayout messagesListItemEndContainer;

  @NonNull
  public final TextView messagesListItemPeopleWhoRead;

  @NonNull
  public final RelativeLayout messagesListItemRight;

  @NonNull
  public final LinearLayout messagesMembershipChangeLayout;

  @NonNull
  public final TextView messagesMembershipJoined;

  @NonNull
  public final TextView messagesMembershipLeft;

  @NonNull
  public final TextView messagesRowSpacer;

  @NonNull
  public final TextView messagesSenderDisplayName;

  @NonNull
  public final LinearLayout messagesSenderLayout;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   * Many neighbouring parameters share a type, so the argument order in bind's final call must
   * match this list exactly; a swapped pair would still compile and wire the wrong view to a
   * field.
   */
  private MessagesListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton messagesActionButton, @NonNull TextView messagesActionText,
      @NonNull ImageView messagesArrowLeftDark, @NonNull ImageView messagesArrowLeftLight,
      @NonNull ImageView messagesArrowLeftSearchMatch, @NonNull TextView messagesArrowLeftSpacer,
      @NonNull ImageView messagesArrowRight, @NonNull ImageView messagesArrowRightSearchMatch,
      @NonNull TextView messagesArrowRightSpacer, @NonNull LinearLayout messagesAttachments,
      @NonNull LinearLayout messagesBubbleContainer, @NonNull TextView messagesInitials,
      @NonNull LinearLayout messagesInitialsLayout, @NonNull TextView messagesInitialsSpacer,
      @NonNull ViewStub messagesListItemAudioStub, @NonNull TextView messagesListItemBody,
      @NonNull Button messagesListItemBodyShowMore, @NonNull TextView messagesListItemClosedBy,
      @NonNull LinearLayout messagesListItemClosedByContainer,
      @NonNull RelativeLayout messagesListItemContainer,
      @NonNull TextView messagesListItemDateHeader, @NonNull TextView messagesListItemDatestamp,
      @NonNull LinearLayout messagesListItemEndContainer,
      @NonNull TextView messagesListItemPeopleWhoRead,
      @NonNull RelativeLayout messagesListItemRight,
      @NonNull LinearLayout messagesMembershipChangeLayout,
      @NonNull TextView messagesMembershipJoined, @NonNull TextView messagesMembershipLeft,
      @NonNull TextView messagesRowSpacer, @NonNull TextView messagesSenderDisplayName,
      @NonNull LinearLayout messagesSenderLayout) {
    this.rootView = rootView;
    this.messagesActionButton = messagesActionButton;
    this.messagesActionText = messagesActionText;
    this.messagesArrowLeftDark = messagesArrowLeftDark;
    this.messagesArrowLeftLight = messagesArrowLeftLight;
    this.messagesArrowLeftSearchMatch = messagesArrowLeftSearchMatch;
    this.messagesArrowLeftSpacer = messagesArrowLeftSpacer;
    this.messagesArrowRight = messagesArrowRight;
    this.messagesArrowRightSearchMatch = messagesArrowRightSearchMatch;
    this.messagesArrowRightSpacer = messagesArrowRightSpacer;
    this.messagesAttachments = messagesAttachments;
    this.messagesBubbleContainer = messagesBubbleContainer;
    this.messagesInitials = messagesInitials;
    this.messagesInitialsLayout = messagesInitialsLayout;
    this.messagesInitialsSpacer = messagesInitialsSpacer;
    this.messagesListItemAudioStub = messagesListItemAudioStub;
    this.messagesListItemBody = messagesListItemBody;
    this.messagesListItemBodyShowMore = messagesListItemBodyShowMore;
    this.messagesListItemClosedBy = messagesListItemClosedBy;
    this.messagesListItemClosedByContainer = messagesListItemClosedByContainer;
    this.messagesListItemContainer = messagesListItemContainer;
    this.messagesListItemDateHeader = messagesListItemDateHeader;
    this.messagesListItemDatestamp = messagesListItemDatestamp;
    this.messagesListItemEndContainer = messagesListItemEndContainer;
    this.messagesListItemPeopleWhoRead = messagesListItemPeopleWhoRead;
    this.messagesListItemRight = messagesListItemRight;
    this.messagesMembershipChangeLayout = messagesMembershipChangeLayout;
    this.messagesMembershipJoined = messagesMembershipJoined;
    this.messagesMembershipLeft = messagesMembershipLeft;
    this.messagesRowSpacer = messagesRowSpacer;
    this.messagesSenderDisplayName = messagesSenderDisplayName;
    this.messagesSenderLayout = messagesSenderLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has nothing to build layout parameters from, so the root's
    // layout_ attributes are dropped and the row comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, because with true LayoutInflater would
    // return the parent instead of the row, and bind must receive the row itself. The parent is
    // still passed so the root gets layout parameters that suit that parent.
    View root = inflater.inflate(R.layout.messages_list_item, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block replaces deeply nested null checks. Any lookup that yields null jumps
    // past the return to the error path below, so reaching the return means all 31 views were
    // found.
    missingId: {
      // id is set before each lookup so that after a break it holds exactly the ID whose view was
      // missing.
      id = R.id.messages_action_button;
      // findChildViewById searches the root's descendants and returns null when none has this ID.
      // Its result type comes from the variable, so a view with this ID but an incompatible class
      // throws ClassCastException at this assignment instead of breaking out.
      MaterialButton messagesActionButton = ViewBindings.findChildViewById(rootView, id);
      if (messagesActionButton == null) {
        // Lookups stop at the first missing view and the IDs after it are never tried, so a layout
        // missing several views reports only the earliest one in this order.
        break missingId;
      }

      id = R.id.messages_action_text;
      TextView messagesActionText = ViewBindings.findChildViewById(rootView, id);
      if (messagesActionText == null) {
        break missingId;
      }

      id = R.id.messages_arrow_left_dark;
      ImageView messagesArrowLeftDark = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowLeftDark == null) {
        break missingId;
      }

      id = R.id.messages_arrow_left_light;
      ImageView messagesArrowLeftLight = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowLeftLight == null) {
        break missingId;
      }

      id = R.id.messages_arrow_left_search_match;
      ImageView messagesArrowLeftSearchMatch = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowLeftSearchMatch == null) {
        break missingId;
      }

      id = R.id.messages_arrow_left_spacer;
      TextView messagesArrowLeftSpacer = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowLeftSpacer == null) {
        break missingId;
      }

      id = R.id.messages_arrow_right;
      ImageView messagesArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowRight == null) {
        break missingId;
      }

      id = R.id.messages_arrow_right_search_match;
      ImageView messagesArrowRightSearchMatch = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowRightSearchMatch == null) {
        break missingId;
      }

      id = R.id.messages_arrow_right_spacer;
      TextView messagesArrowRightSpacer = ViewBindings.findChildViewById(rootView, id);
      if (messagesArrowRightSpacer == null) {
        break missingId;
      }

      id = R.id.messages_attachments;
      LinearLayout messagesAttachments = ViewBindings.findChildViewById(rootView, id);
      if (messagesAttachments == null) {
        break missingId;
      }

      id = R.id.messages_bubbleContainer;
      LinearLayout messagesBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesBubbleContainer == null) {
        break missingId;
      }

      id = R.id.messages_initials;
      TextView messagesInitials = ViewBindings.findChildViewById(rootView, id);
      if (messagesInitials == null) {
        break missingId;
      }

      id = R.id.messages_initials_layout;
      LinearLayout messagesInitialsLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesInitialsLayout == null) {
        break missingId;
      }

      id = R.id.messages_initials_spacer;
      TextView messagesInitialsSpacer = ViewBindings.findChildViewById(rootView, id);
      if (messagesInitialsSpacer == null) {
        break missingId;
      }

      // A stub that was already inflated has left the tree, so binding such a tree fails at this
      // step even if every other view is present.
      id = R.id.messages_listItem_audioStub;
      ViewStub messagesListItemAudioStub = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemAudioStub == null) {
        break missingId;
      }

      id = R.id.messages_list_item_body;
      TextView messagesListItemBody = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemBody == null) {
        break missingId;
      }

      id = R.id.messages_list_item_body_show_more;
      Button messagesListItemBodyShowMore = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemBodyShowMore == null) {
        break missingId;
      }

      id = R.id.messages_list_item_closed_by;
      TextView messagesListItemClosedBy = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemClosedBy == null) {
        break missingId;
      }

      id = R.id.messages_list_item_closed_by_container;
      LinearLayout messagesListItemClosedByContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemClosedByContainer == null) {
        break missingId;
      }

      id = R.id.messages_list_item_container;
      RelativeLayout messagesListItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemContainer == null) {
        break missingId;
      }

      id = R.id.messages_list_item_date_header;
      TextView messagesListItemDateHeader = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemDateHeader == null) {
        break missingId;
      }

      id = R.id.messages_list_item_datestamp;
      TextView messagesListItemDatestamp = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemDatestamp == null) {
        break missingId;
      }

      id = R.id.messages_list_item_end_container;
      LinearLayout messagesListItemEndContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemEndContainer == null) {
        break missingId;
      }

      id = R.id.messages_list_item_people_who_read;
      TextView messagesListItemPeopleWhoRead = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemPeopleWhoRead == null) {
        break missingId;
      }

      id = R.id.messages_list_item_right;
      RelativeLayout messagesListItemRight = ViewBindings.findChildViewById(rootView, id);
      if (messagesListItemRight == null) {
        break missingId;
      }

      id = R.id.messages_membership_change_layout;
      LinearLayout messagesMembershipChangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesMembershipChangeLayout == null) {
        break missingId;
      }

      id = R.id.messages_membership_joined;
      TextView messagesMembershipJoined = ViewBindings.findChildViewById(rootView, id);
      if (messagesMembershipJoined == null) {
        break missingId;
      }

      id = R.id.messages_membership_left;
      TextView messagesMembershipLeft = ViewBindings.findChildViewById(rootView, id);
      if (messagesMembershipLeft == null) {
        break missingId;
      }

      id = R.id.messages_row_spacer;
      TextView messagesRowSpacer = ViewBindings.findChildViewById(rootView, id);
      if (messagesRowSpacer == null) {
        break missingId;
      }

      id = R.id.messages_sender_display_name;
      TextView messagesSenderDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (messagesSenderDisplayName == null) {
        break missingId;
      }

      id = R.id.messages_sender_layout;
      LinearLayout messagesSenderLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesSenderLayout == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast last, so a root that is not a
      // RelativeLayout throws ClassCastException only after all children were found.
      return new MessagesListItemBinding((RelativeLayout) rootView, messagesActionButton,
          messagesActionText, messagesArrowLeftDark, messagesArrowLeftLight,
          messagesArrowLeftSearchMatch, messagesArrowLeftSpacer, messagesArrowRight,
          messagesArrowRightSearchMatch, messagesArrowRightSpacer, messagesAttachments,
          messagesBubbleContainer, messagesInitials, messagesInitialsLayout,
          messagesInitialsSpacer, messagesListItemAudioStub, messagesListItemBody,
          messagesListItemBodyShowMore, messagesListItemClosedBy, messagesListItemClosedByContainer,
          messagesListItemContainer, messagesListItemDateHeader, messagesListItemDatestamp,
          messagesListItemEndContainer, messagesListItemPeopleWhoRead, messagesListItemRight,
          messagesMembershipChangeLayout, messagesMembershipJoined, messagesMembershipLeft,
          messagesRowSpacer, messagesSenderDisplayName, messagesSenderLayout);
    }
    // getResourceName gives the package:type/entry form of the failing ID. For example, if every
    // lookup through messages_initials_layout succeeds but messages_initials_spacer is absent, id
    // was last set to R.id.messages_initials_spacer and the message ends with
    // id/messages_initials_spacer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view raises an exception instead of yielding null, so bind never returns a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
