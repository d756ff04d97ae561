/*
 * Turns a left swipe on a conversation row into a delayed delete that can be undone. A swipe
 * starts a background timer, stores it in pendingDeletes under the row's id, and shows a snackbar
 * with an undo action. If the timer finishes, its entry is removed and the subclass's onDelete
 * runs with the conversation string id. Undo, or the row being drawn back at offset zero, cancels
 * the timer; undo also calls onUndoDelete. Rows whose holder reports an attempt to send skip swipe
 * drawing and swipe handling, and all drawing targets the holder's swipable view rather than the
 * whole item.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.fenrolio.android.common.DelayedAsyncTask;

import java.util.HashMap;
import java.util.Map;

public abstract class ConversationSwipeCallback extends ItemTouchHelper.Callback {
  /**
   * Used both as the snackbar duration in milliseconds and as the delay given to the delete timer,
   * so the undo window and the pending delete line up.
   */
  static final int DELETE_DELAY = 3000;
  private final Activity activity;
  /**
   * Running delete timers keyed by holder id; an entry is removed when its timer fires or is
   * cancelled, so a lookup only finds deletes still pending.
   */
  private final Map<Long, AsyncTask> pendingDeletes = new HashMap<>();
  private final Context context;

  public ConversationSwipeCallback(final Activity activity, final Context context) {
    this.activity = activity;
    this.context = context;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // No drag directions and only a left swipe, which matches onMove always refusing moves.
    return makeMovementFlags(0, ItemTouchHelper.LEFT);
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    return false;
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Resets only the swipable view, because that is the view onChildDraw translates.
    getDefaultUIUtil().clearView(((ConversationAdapter.ConversationViewHolder) viewHolder).getSwipableView());
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // ItemTouchHelper passes a null holder when the swipe or selection ends, so the cast is only
    // done for a real holder.
    if (viewHolder != null) {
      getDefaultUIUtil().onSelected(((ConversationAdapter.ConversationViewHolder) viewHolder).getSwipableView());
    }
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
      float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (hasAttemptingToSend(viewHolder)) return;

    // An offset of zero means the row is back in its resting position, so any delete still pending
    // for that id is dropped rather than left to fire on a visible row.
    if (dX == 0)
      clearPendingDelete(viewHolder);

    getDefaultUIUtil().onDraw(c,
        recyclerView,
        ((ConversationAdapter.ConversationViewHolder) viewHolder).getSwipableView(),
        dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
      float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (hasAttemptingToSend(viewHolder)) return;

    if (dX == 0)
      clearPendingDelete(viewHolder);

    getDefaultUIUtil().onDrawOver(c,
        recyclerView,
        ((ConversationAdapter.ConversationViewHolder) viewHolder).getSwipableView(),
        dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
    if (hasAttemptingToSend(viewHolder)) return;

    // The timer starts before the snackbar is built, so the delete is already counting down while
    // the undo action is on screen.
    addPendingDelete(viewHolder);
    View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    final View.OnClickListener undoListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancels the timer before the subclass restores the row, so the delete cannot fire after
        // the user chose undo.
        clearPendingDelete(viewHolder);
        onUndoDelete(viewHolder);
      }
    };
    Snackbar snackbar = Snackbar.make(rootView,
        ((ConversationAdapter.ConversationViewHolder) viewHolder).getDeletedText(),
        DELETE_DELAY).setAction("undo", undoListener);

    View snackbarView = snackbar.getView();
    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
    TextView action = (TextView) snackbarView.findViewById(R.id.snackbar_action);
    action.setTextColor(ContextCompat.getColor(context, R.color.orange));
    snackbar.show();
  }

  private void addPendingDelete(final RecyclerView.ViewHolder viewHolder) {
    final long id = ((ConversationAdapter.ConversationViewHolder) viewHolder).getId();
    final String convoStringId = ((ConversationAdapter.ConversationViewHolder) viewHolder).getConvoStringId();
    AsyncTask handler = new DelayedAsyncTask(DELETE_DELAY) {
      @Override
      protected void onPostExecute(Void avoid) {
        // The entry is removed before onDelete, so a later clearPendingDelete for this id finds
        // nothing to cancel.
        pendingDeletes.remove(id);
        onDelete(convoStringId);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    pendingDeletes.put(id, handler);
  }

  private void clearPendingDelete(final RecyclerView.ViewHolder viewHolder) {
    long id = ((ConversationAdapter.ConversationViewHolder) viewHolder).getId();
    AsyncTask handler = pendingDeletes.get(id);
    if (handler != null) {
      // Cancelling with interruption stops the delay; removing the entry keeps the map limited to
      // live timers.
      handler.cancel(true);
      pendingDeletes.remove(id);
    }
  }

  private boolean hasAttemptingToSend(RecyclerView.ViewHolder viewHolder) {
    return ((ConversationAdapter.ConversationViewHolder) viewHolder).isHasAttemptingToSend();
  }

  protected abstract void onUndoDelete(final RecyclerView.ViewHolder viewHolder);

  protected abstract void onDelete(String conversationStringId);
}
