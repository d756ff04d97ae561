/*
 * Typed wrapper that stores a call's details as extras on an Intent: token, room, id, names,
 * recipient ids, and the video and restored flags. Setters return T, the concrete subclass, so
 * chained calls keep the subclass type. Getters read straight from the extras, so all state lives
 * in the Intent itself. copyFrom moves every field into a new Intent aimed at another class.
 */
package com.fenrolio.android.video;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;

/**
 * The self-bounded T lets the unchecked (T) this casts hold, provided each subclass names itself
 * as T.
 */
public abstract class CallIntentHelper<T extends CallIntentHelper> extends IntentHelper<T> {

    /**
     * Keys shared by each writer and its getter; CALL_ID has the same string as the key in
     * CallCancellationIntentHelper.
     */
    private static class Extras {
        static final String ACCESS_TOKEN = "accessToken";
        static final String ROOM_NAME = "roomName";
        static final String CALL_ID = "callId";
        static final String FROM_NAME = "fromName";
        static final String RECIPIENT_PROFILE_ID = "recipientProfileId";
        static final String RECIPIENT_PATIENT_ID = "recipientPatientId";
        static final String CONVERSATION_ID = "conversationId";
        static final String RECIPIENT_NAME = "recipientName";
        static final String IS_VIDEO = "isVideo";
        static final String IS_RESTORED_CALL = "isRestored";
    }

    protected CallIntentHelper(Intent intent) {
        super(intent);
    }

    protected CallIntentHelper(Context context, Class<?> cls) {
        super(context, cls);
    }

    /**
     * Re-targets the same call at another component by copying every call extra from sourceHelper.
     */
    protected CallIntentHelper(Context context, Class<?> cls, CallIntentHelper<?> sourceHelper) {
        super(context, cls);
        copyFrom(sourceHelper);
    }

    /**
     * With a non-null accessToken, isIncoming returns true for the resulting Intent.
     */
    protected CallIntentHelper(Context context, Class<?> callActivityClass, String accessToken, String roomName, long callId, String fromName) {
        super(context, callActivityClass);
        withAccessToken(accessToken);
        withRoomName(roomName);
        withCallId(callId);
        withFromName(fromName);
    }

    protected CallIntentHelper(Context context, Class<?> callActivityClass, String recipientName) {
        super(context, callActivityClass);
        withRecipientName(recipientName);
    }

    public T withAccessToken(String accessToken) {
        getIntent().putExtra(Extras.ACCESS_TOKEN, accessToken);
        return (T) this;
    }

    public String getAccessToken() {
        return getIntent().getStringExtra(Extras.ACCESS_TOKEN);
    }

    public T withRoomName(String roomName) {
        getIntent().putExtra(Extras.ROOM_NAME, roomName);
        return (T) this;
    }

    public String getRoomName() {
        return getIntent().getStringExtra(Extras.ROOM_NAME);
    }

    public T withCallId(long callId) {
        getIntent().putExtra(Extras.CALL_ID, callId);
        return (T) this;
    }

    /**
     * Returns -1 when absent, so a stored id of 0 stays distinct from a missing one.
     */
    public long getCallId() {
        return getIntent().getLongExtra(Extras.CALL_ID, -1);
    }

    public T withFromName(String fromName) {
        getIntent().putExtra(Extras.FROM_NAME, fromName);
        return (T) this;
    }

    public String getFromName() {
        return getIntent().getStringExtra(Extras.FROM_NAME);
    }

    /**
     * Absent ids read as 0, so only a positive id counts. This check is independent of isIncoming,
     * so an Intent with both a token and a positive recipient id satisfies both.
     */
    public boolean isOutgoing() {
        return getRecipientProfileId() > 0 || getRecipientPatientId() > 0 || getConversationId() > 0;
    }

    public boolean isIncoming() {
        return getAccessToken() != null;
    }

    public T withRecipientProfileId(long recipientProfileId) {
        getIntent().putExtra(Extras.RECIPIENT_PROFILE_ID, recipientProfileId);
        return (T) this;
    }

    public T withRecipientPatientId(long recipientPatientId) {
        getIntent().putExtra(Extras.RECIPIENT_PATIENT_ID, recipientPatientId);
        return (T) this;
    }

    public T withConversationId(long conversationId) {
        getIntent().putExtra(Extras.CONVERSATION_ID, conversationId);
        return (T) this;
    }

    public long getRecipientProfileId() {
        return getIntent().getLongExtra(Extras.RECIPIENT_PROFILE_ID, 0L);
    }

    public long getRecipientPatientId() {
        return getIntent().getLongExtra(Extras.RECIPIENT_PATIENT_ID, 0L);
    }

    public long getConversationId() {
        return getIntent().getLongExtra(Extras.CONVERSATION_ID, 0L);
    }

    public T withRecipientName(String recipientName) {
        getIntent().putExtra(Extras.RECIPIENT_NAME, recipientName);
        return (T) this;
    }

    public String getRecipientName() {
        return getIntent().getStringExtra(Extras.RECIPIENT_NAME);
    }

    public T asVideo() {
        return asVideo(true);
    }

    public T asVideo(boolean isVideo) {
        getIntent().putExtra(Extras.IS_VIDEO, isVideo);
        return (T) this;
    }

    /**
     * Defaults to true, so a call is treated as video unless asVideo(false) was applied.
     */
    public boolean isVideo() {
        return getIntent().getBooleanExtra(Extras.IS_VIDEO, true);
    }

    public T asRestoredCall() {
        getIntent().putExtra(Extras.IS_RESTORED_CALL, true);
        return (T) this;
    }

    public boolean isRestoredCall(){
        return getIntent().getBooleanExtra(Extras.IS_RESTORED_CALL, false);
    }

    /**
     * Missing values are written as their getter defaults: a missing call id becomes an explicit
     * -1, recipient ids 0, strings null, and isVideo true. Reading the copy therefore gives the
     * same answers as reading the source. The restored flag is copied only when it is true.
     */
    protected T copyFrom(CallIntentHelper<?> source){
        withAccessToken(source.getAccessToken());
        withRoomName(source.getRoomName());
        withCallId(source.getCallId());
        withFromName(source.getFromName());
        withRecipientProfileId(source.getRecipientProfileId());
        withRecipientPatientId(source.getRecipientPatientId());
        withConversationId(source.getConversationId());
        withRecipientName(source.getRecipientName());
        asVideo(source.isVideo());
        if(source.isRestoredCall()){
            asRestoredCall();
        }

        return (T)this;
    }
}
