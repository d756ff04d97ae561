/*
 * Binds the message_show_more_text_chunk layout, a LinearLayout holding a message body text and a
 * datestamp. inflate creates the tree and hands it to bind, which requires both TextViews and
 * throws a NullPointerException naming whichever id is missing first.
 */
package com.fenrolio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrolio.android.R;

public final class MessageShowMoreTextChunkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageBodyTextChunk;

  @NonNull
  public final TextView messageDatestamp;

  private MessageShowMoreTextChunkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageBodyTextChunk, @NonNull TextView messageDatestamp) {
    this.rootView = rootView;
    this.messageBodyTextChunk = messageBodyTextChunk;
    this.messageDatestamp = messageDatestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageShowMoreTextChunkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageShowMoreTextChunkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens after inflation, and only when
    // attachToParent is true with a non-null parent.
    View root = inflater.inflate(R.layout.message_show_more_text_chunk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageShowMoreTextChunkBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labeled block lets either failed lookup leave with id set to the missing view, so there
    // is no separate flag.
    missingId: {
      id = R.id.message_body_text_chunk;
      TextView messageBodyTextChunk = ViewBindings.findChildViewById(rootView, id);
      if (messageBodyTextChunk == null) {
        break missingId;
      }

      id = R.id.message_datestamp;
      TextView messageDatestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageDatestamp == null) {
        break missingId;
      }

      // The cast requires the root of the tree passed to bind to be a LinearLayout.
      return new MessageShowMoreTextChunkBinding((LinearLayout) rootView, messageBodyTextChunk,
          messageDatestamp);
    }
    // If message_body_text_chunk is missing, the datestamp is never looked up, and the message
    // names only the body id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
