/*
 * Connects the views of the share-invite screen to ShareInviteMessageActivity.ViewHolder and later
 * detaches them. The constructor fills the holder's five fields from the source view; unbind()
 * nulls those same fields and drops its own reference to the holder, so a second unbind() call
 * throws.
 */
package com.fenrolio.android.messaging;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrolio.android.R;

public class ShareInviteMessageActivity$ViewHolder_ViewBinding implements Unbinder {
  private ShareInviteMessageActivity.ViewHolder target;

  public ShareInviteMessageActivity$ViewHolder_ViewBinding(ShareInviteMessageActivity.ViewHolder target,
      View source) {
    this.target = target;

    // Throws if the id is not found under source or the view found is not a TextView; the quoted
    // field name is used in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.activity_shareInviteMessage_title, "field 'title'", TextView.class);
    target.prompt = Utils.findRequiredViewAsType(source, R.id.activity_shareInviteMessage_prompt, "field 'prompt'", TextView.class);
    target.cancel = Utils.findRequiredView(source, R.id.activity_shareInviteMessage_cancel, "field 'cancel'");
    target.share = Utils.findRequiredView(source, R.id.activity_shareInviteMessage_share, "field 'share'");
    target.copy = Utils.findRequiredView(source, R.id.activity_shareInviteMessage_copy, "field 'copy'");
  }

  @Override
  public void unbind() {
    ShareInviteMessageActivity.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.prompt = null;
    target.cancel = null;
    target.share = null;
    target.copy = null;
  }
}
