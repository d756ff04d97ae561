/*
 * A RecyclerView for conversations that passes touches through a GestureDetector built on a
 * ConversationListGestureListener. That listener reports taps, delete or archive taps and
 * load-more requests back to this view, which forwards them to the one
 * ConversationListEventListener set by setEventListener. The static helpers run swipe deletion:
 * the row is removed at once, a deferred delete is recorded in the shared PENDING_DELETES map by
 * conversation id, and an undo snackbar can cancel it and put the row back.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.fenrolio.android.common.DelayedAsyncTask;
import com.fenrolio.android.data.Conversation;

import java.util.HashMap;
import java.util.Map;

public class ConversationListView extends RecyclerView {
    /**
     * Used both as the pending delete's delay and as the snackbar's duration, so undo is offered
     * for the same 3000 ms the delete waits.
     */
    public static final int DELETE_DELAY_IN_MS = 3000;
    /**
     * Static, so it is shared by every instance. It maps a conversation id to the task whose
     * completion runs the delete callback, and the entry is removed when that task finishes or
     * undo cancels it.
     */
    private static final Map<Long, AsyncTask> PENDING_DELETES = new HashMap<>();
    ConversationListGestureListener mGestureListener;
    GestureDetector mGestures;
    ConversationListEventListener mEventListener;

    public ConversationListView(Context context) {
        super(context);

        initView();
    }

    public ConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ConversationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setSnappedPosition(Integer position) {
        mGestureListener.setSnappedPosition(position);
    }

    /**
     * Called by every constructor, so the listener and detector exist before any touch arrives.
     * The anonymous listener's callbacks go through this view's private methods, which drop the
     * event when no event listener is set.
     */
    private void initView() {
        mGestureListener =
                new ConversationListGestureListener(this) {
                    @Override
                    protected void conversationTapped(
                            String actionId, Conversation aConversation, int position) {
                        ConversationListView.this.conversationTapped(
                                actionId, aConversation, position);
                    }

                    @Override
                    protected void conversationDeleteArchiveTapped(
                            String actionId,
                            Conversation aConversation,
                            int position,
                            View messageDeleteView, Runnable snapBackAction) {
                        ConversationListView.this.conversationDeleteArchivedTapped(
                                actionId, aConversation, position, messageDeleteView);

                        // Runs after the event listener has been told, and is skipped when the
                        // gesture listener passes null.
                        if (snapBackAction != null) {
                            snapBackAction.run();
                        }
                    }

                    @Override
                    protected void loadMore() {

                        // Marks the gesture listener as loading before the request goes out;
                        // nothing in this class sets it back to false.
                        setLoading(true);

                        ConversationListView.this.onLoadMore();
                    }
                };

        mGestures = new GestureDetector(getContext(), mGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees the event first; when it consumes it, RecyclerView's own handling is
        // skipped for that event.
        if (mGestures != null && mGestures.onTouchEvent(ev)) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes the rest of the gesture away from the child rows.
        if (mGestures.onTouchEvent(event)) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    public void setEventListener(ConversationListEventListener aListener) {
        mEventListener = aListener;
    }

    private void conversationTapped(String actionId, Conversation aConversation, int position) {
        if (mEventListener != null) {
            mEventListener.conversationTapped(actionId, aConversation, position);
        }
    }

    private void conversationDeleteArchivedTapped(
            String actionId, Conversation aConversation, int position, View messageDeleteView) {
        if (mEventListener != null) {
            mEventListener.conversationDeleteArchiveTapped(
                    actionId, aConversation, position, messageDeleteView);
        }
    }

    public void onLoadMore() {
        if (mEventListener != null) {
            mEventListener.loadMore();
        }
    }

    public void setLoading(boolean pLoading) {

        if (mGestureListener != null) {
            mGestureListener.setLoading(pLoading);
        }
    }

    /**
     * Rows still attempting to send are left untouched. Undo reinserts the conversation at the
     * same position and cancels the pending delete, so onDelete is not invoked.
     */
    public static void performDeleteOrArchive(
                                                    ConversationAdapter adapter, final Conversation conversation,
                                                    int position, final View view,
                                                    Activity activity, final DeleteCallback onDelete) {
            if (ConversationListView.hasAttemptingToSend(view)) {
                return;
            }

            adapter.getList().remove(position);
            adapter.notifyItemRemoved(position);
            addPendingDelete(conversation, onDelete);

            // Delete text is shown only when getAboutPatient() <= 0 and the conversation is not
            // with a patient; e.g. aboutPatient 0 with no patient gives delete text, and
            // aboutPatient 7 gives archive text.
            final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView()
                    .findViewById(android.R.id.content), (conversation.getAboutPatient() <= 0
                            && !conversation.isMessageWithPatient()) ? activity.getString(R.string.swipe_delete_text) : activity.getString(R.string.swipe_archive_text), ConversationListView.DELETE_DELAY_IN_MS)
                    .setAction(activity.getString(R.string.swipe_undo_text), undo -> {
                        clearPendingDelete(conversation);
                        adapter.getList().add(position, conversation);
                        adapter.notifyItemInserted(position);
                    });

            View snackbarView = snackbar.getView();
            TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
            TextView snackbarAction = snackbarView.findViewById(R.id.snackbar_action);

            snackbarText.setTextColor(ContextCompat.getColor(activity, R.color.white));
            snackbarAction.setTextColor(ContextCompat.getColor(activity, R.color.orange));

            snackbar.show();
        }

        public static void addPendingDelete(Conversation conversation, final DeleteCallback onDelete) {
            // onPostExecute runs on the main thread after the task completes, dropping the map
            // entry before invoking the callback. A cancelled AsyncTask never reaches
            // onPostExecute, which is how undo stops the delete.
            DelayedAsyncTask asyncTask = new DelayedAsyncTask(DELETE_DELAY_IN_MS) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    PENDING_DELETES.remove(conversation.getId());
                    onDelete.invoke();
                }
            };

            //noinspection unchecked
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // A second delete for the same id replaces the map entry without cancelling the
            // earlier task.
            PENDING_DELETES.put(conversation.getId(), asyncTask);
        }

        public static void clearPendingDelete(Conversation conversation) {
            Long itemId = conversation.getId();
            AsyncTask pendingDeletePostExecute = PENDING_DELETES.get(itemId);

            if (pendingDeletePostExecute != null) {
                pendingDeletePostExecute.cancel(true);

                PENDING_DELETES.remove(itemId);
            }
        }

        /**
         * True only when the unread-count view is visible and holds a Boolean true under
         * attempting_to_send_key; a missing or non-Boolean tag counts as false. The row must
         * contain conversation_unread_count.
         */
        public static boolean hasAttemptingToSend(View view) {
            TextView unreadCount = view.findViewById(R.id.conversation_unread_count);
            Object tagKey = unreadCount.getTag(R.id.attempting_to_send_key);
            return (unreadCount.getVisibility() == VISIBLE && tagKey != null && tagKey instanceof Boolean) && (boolean) tagKey;
        }

        @FunctionalInterface
        public interface DeleteCallback {
            void invoke();
        }
}
