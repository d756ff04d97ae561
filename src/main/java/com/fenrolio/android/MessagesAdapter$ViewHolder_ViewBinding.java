/*
 * Looks up each child view of a message row by resource id under the inflated row and stores it in
 * the matching field of a MessagesAdapter.ViewHolder, then clears those fields again in unbind.
 * The constructor must run before the holder's fields are read. unbind may run only once: it
 * clears the stored target, so a second call throws. The assignments in the constructor and the
 * nulls in unbind cover the same fields, so a view added to the holder needs a line in both.
 */
package com.fenrolio.android;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Implements Unbinder so the owner can drop every view reference held by one holder with a single
 * unbind call.
 */
public final class MessagesAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. It is kept so unbind can reach the same fields, and it becomes null
   * once unbind has run, which marks the bindings as cleared.
   */
  private MessagesAdapter.ViewHolder target;

  /**
   * source is the root view of the row, and every lookup searches beneath it. Each required lookup
   * throws, naming the field in the message, if its id is absent from the layout. A layout edit
   * that drops an id therefore fails here at construction rather than later with a null field.
   */
  public MessagesAdapter$ViewHolder_ViewBinding(MessagesAdapter.ViewHolder target, View source) {
    this.target = target;

    // The AsType variant also casts the found view to the given class, so a layout that puts a
    // different widget type under this id also fails here.
    target.dateHeaderTextView = Utils.findRequiredViewAsType(source, R.id.messages_list_item_date_header, "field 'dateHeaderTextView'", TextView.class);
    // Plain findRequiredView returns an untyped View, which matches the holder fields declared as
    // View.
    target.container = Utils.findRequiredView(source, R.id.messages_list_item_container, "field 'container'");
    target.membershipJoinedLeftContainer = Utils.findRequiredViewAsType(source, R.id.messages_membership_change_layout, "field 'membershipJoinedLeftContainer'", LinearLayout.class);
    target.closedByContainer = Utils.findRequiredView(source, R.id.messages_list_item_closed_by_container, "field 'closedByContainer'");
    target.endConversationContainer = Utils.findRequiredView(source, R.id.messages_list_item_end_container, "field 'endConversationContainer'");
    target.bubbleContainer = Utils.findRequiredView(source, R.id.messages_bubbleContainer, "field 'bubbleContainer'");
    target.messageBodyView = Utils.findRequiredViewAsType(source, R.id.messages_list_item_body, "field 'messageBodyView'", TextView.class);
    target.messageBodyViewShowMoreButton = Utils.findRequiredViewAsType(source, R.id.messages_list_item_body_show_more, "field 'messageBodyViewShowMoreButton'", TextView.class);
    target.timeDisplayView = Utils.findRequiredViewAsType(source, R.id.messages_list_item_datestamp, "field 'timeDisplayView'", TextView.class);
    target.senderInitialsView = Utils.findRequiredViewAsType(source, R.id.messages_initials, "field 'senderInitialsView'", TextView.class);
    target.senderInitialsViewSpacer = Utils.findRequiredViewAsType(source, R.id.messages_initials_spacer, "field 'senderInitialsViewSpacer'", TextView.class);
    target.rowSpacerView = Utils.findRequiredViewAsType(source, R.id.messages_row_spacer, "field 'rowSpacerView'", TextView.class);
    target.senderDisplayNameView = Utils.findRequiredViewAsType(source, R.id.messages_sender_display_name, "field 'senderDisplayNameView'", TextView.class);
    target.leftArrowViewLight = Utils.findRequiredViewAsType(source, R.id.messages_arrow_left_light, "field 'leftArrowViewLight'", ImageView.class);
    target.leftArrowViewDark = Utils.findRequiredViewAsType(source, R.id.messages_arrow_left_dark, "field 'leftArrowViewDark'", ImageView.class);
    target.leftArrowViewSearchMatch = Utils.findRequiredViewAsType(source, R.id.messages_arrow_left_search_match, "field 'leftArrowViewSearchMatch'", ImageView.class);
    target.leftArrowSpacerView = Utils.findRequiredViewAsType(source, R.id.messages_arrow_left_spacer, "field 'leftArrowSpacerView'", TextView.class);
    target.rightArrowView = Utils.findRequiredViewAsType(source, R.id.messages_arrow_right, "field 'rightArrowView'", ImageView.class);
    target.rightArrowViewSearchMatch = Utils.findRequiredViewAsType(source, R.id.messages_arrow_right_search_match, "field 'rightArrowViewSearchMatch'", ImageView.class);
    target.rightArrowSpacerView = Utils.findRequiredViewAsType(source, R.id.messages_arrow_right_spacer, "field 'rightArrowSpacerView'", TextView.class);
    target.messagesActionText = Utils.findRequiredViewAsType(source, R.id.messages_action_text, "field 'messagesActionText'", TextView.class);
    target.messagesActionButton = Utils.findRequiredViewAsType(source, R.id.messages_action_button, "field 'messagesActionButton'", Button.class);
    target.messageAttachmentsView = Utils.findRequiredViewAsType(source, R.id.messages_attachments, "field 'messageAttachmentsView'", LinearLayout.class);
    target.peopleWhoReadThisMessage = Utils.findRequiredViewAsType(source, R.id.messages_list_item_people_who_read, "field 'peopleWhoReadThisMessage'", TextView.class);
    target.closedBy = Utils.findRequiredViewAsType(source, R.id.messages_list_item_closed_by, "field 'closedBy'", TextView.class);
    target.membershipJoinedView = Utils.findRequiredViewAsType(source, R.id.messages_membership_joined, "field 'membershipJoinedView'", TextView.class);
    target.membershipLeftView = Utils.findRequiredViewAsType(source, R.id.messages_membership_left, "field 'membershipLeftView'", TextView.class);
    // The stub is stored as a ViewStub, not as its inflated content. The holder inflates it later
    // on demand, and this field keeps the stub reference.
    target.audioStub = Utils.findRequiredViewAsType(source, R.id.messages_listItem_audioStub, "field 'audioStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the member is cleared, so the fields below can still
    // be reached after this.target is nulled.
    MessagesAdapter.ViewHolder target = this.target;
    // Only the second and later calls reach the throw, because the first call nulls this.target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so this binding object no longer holds the holder.
    this.target = null;

    // Dropping each view reference lets the row's views be collected once nothing else holds them.
    // The holder must not be used for display after this.
    target.dateHeaderTextView = null;
    target.container = null;
    target.membershipJoinedLeftContainer = null;
    target.closedByContainer = null;
    target.endConversationContainer = null;
    target.bubbleContainer = null;
    target.messageBodyView = null;
    target.messageBodyViewShowMoreButton = null;
    target.timeDisplayView = null;
    target.senderInitialsView = null;
    target.senderInitialsViewSpacer = null;
    target.rowSpacerView = null;
    target.senderDisplayNameView = null;
    target.leftArrowViewLight = null;
    target.leftArrowViewDark = null;
    target.leftArrowViewSearchMatch = null;
    target.leftArrowSpacerView = null;
    target.rightArrowView = null;
    target.rightArrowViewSearchMatch = null;
    target.rightArrowSpacerView = null;
    target.messagesActionText = null;
    target.messagesActionButton = null;
    target.messageAttachmentsView = null;
    target.peopleWhoReadThisMessage = null;
    target.closedBy = null;
    target.membershipJoinedView = null;
    target.membershipLeftView = null;
    target.audioStub = null;
  }
}
