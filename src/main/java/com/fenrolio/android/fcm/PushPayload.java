/*
 * Wraps the data bundle of an FCM push and reads typed values from its string entries. A boolean
 * flag is true only when its value is exactly "1"; a missing key or any other value means false.
 * Numeric getters parse the string and throw NumberFormatException on text that is not a number.
 * getMessageId is the exception: it falls back to the current time instead of throwing.
 */
package com.fenrolio.android.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.video.VideoCallDownEvent;

import org.apache.commons.lang.StringUtils;

public class PushPayload
{
    private Bundle data;

    public PushPayload(final Intent intent)
    {
        // Intent.getExtras can return null; the bundle constructor handles that case.
        this(intent.getExtras());
    }

    public PushPayload(final Bundle data)
    {
        // A null bundle becomes an empty one, so every getter can read data without a null check,
        // and hasData then reports false.
        this.data = (data == null) ? new Bundle() : data;
    }

    public boolean hasData()
    {
        return !this.data.isEmpty();
    }

    public Bundle getData()
    {
        return data;
    }

    public boolean isProduction()
    {
        return "1".equals(this.getData().getString("isProduction"));
    }

    public boolean isSyncOnly()
    {
        return "1".equals(this.getData().getString("isSyncTriggerOnly"));
    }

    public long getPriority()
    {
        // A missing priority reads as 0.
        return Long.parseLong(this.getData().getString("priority", "0"));
    }

    public boolean isPlayCustomSound()
    {
        return "1".equals(this.getData().getString("playCustomSound"));
    }

    public String getCustomSoundFilename()
    {
        return this.getData().getString("customSoundFilename");
    }

    public boolean shouldDismissMessageNotification()
    {
        return "1".equals(this.getData().getString("shouldDismissMessageNotification"));
    }

    public boolean hasMessageId()
    {
        // Tells whether the server sent an id, since getMessageId itself always returns a value.
        return this.getData().containsKey("messageId");
    }

    public long getMessageId()
    {
        // Falls back to the current time when the id is missing or can't be parsed
        try {
            // When the key is missing, the default is the current time as a string, so the result
            // is that time. A value such as "12x" throws, is logged, and the current time is
            // returned instead.
            return Long.parseLong(this.getData().getString("messageId", Long.toString(System.currentTimeMillis())));
        } catch (NumberFormatException ex) {
            PMDUtils.logError(ex, "messageId overflowed capacity of int or is invalid int ");
            return System.currentTimeMillis();
        }
    }

    public long getConvoId()
    {
        // A missing id reads as 0; the group id below follows the same rule.
        return Long.parseLong(this.getData().getString("conversationId", "0"));
    }

    public long getGroupConvoId()
    {
        return Long.parseLong(this.getData().getString("groupConversationId", "0"));
    }

    public String getMessagePayload() {
        return this.getData().getString("messagePayload");
    }

    public String getEncryptedAesKey()
    {
        return this.getData().getString("encryptedAesKey");
    }

    public String getEncryptedMessage()
    {
        return this.getData().getString("encryptedMessage");
    }

    public boolean hasAttachments()
    {
        return StringUtils.equals("1", this.getData().getString("hasAttachments"));
    }

    public String getMetadata()
    {
        return this.getData().getString("metadata");
    }

    public boolean isVideoChat()
    {
        return "1".equals(this.getData().getString("isVideoChat"));
    }

    public VideoCallDownEvent getCallingEvent()
    {
        // A missing event key makes Integer.valueOf throw NumberFormatException; otherwise
        // VideoCallDownEvent.fromValue maps the number to an event.
        return VideoCallDownEvent.fromValue(Integer.valueOf(this.getData().getString("event")));
    }

    public String getCallingRoomName()
    {
        return this.getData().getString("roomName");
    }

    public String getCallingAccessToken()
    {
        return this.getData().getString("accessToken");
    }

    public String getCallingFromName()
    {
        return this.getData().getString("fromName");
    }

    public long getCallId()
    {
        // There is no default, so a missing callId throws NumberFormatException.
        return Long.parseLong(this.getData().getString("callId"));
    }

    public boolean getCallingHasVideo()
    {
        // A call type of "1" means the call has video; any other value, including a missing key,
        // means it does not.
        return "1".equals(this.getData().getString("callType"));
    }
}
