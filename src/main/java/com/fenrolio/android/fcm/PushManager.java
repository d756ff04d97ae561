/*
 * Routes each FCM push to the component that handles it. A sync is scheduled first when requested,
 * even for a push with no data. Sync-only pushes stop after an optional notification dismissal,
 * and pushes whose JSON metadata the incoming call manager claims are handed over to it. Video
 * chat pushes then go to the incoming call manager, and all remaining pushes become message
 * notifications.
 */
package com.fenrolio.android.fcm;

import android.content.Context;

import com.google.gson.Gson;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.IncomingCallManager;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.util.TaggedLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PushManager
{
    private final TaggedLogger logger;

    public PushManager()
    {
        logger = new TaggedLogger(Singletons.getLogger(), "PushManager");
    }

    public void handlePush(PushPayload push, boolean scheduleSync, Context context)
    {
        // Runs before the data check, so even an empty push triggers a sync.
        if(scheduleSync) SyncActions.scheduleSync(context);

        if (push.hasData())
        {
            PMDNotificationManager notificationManager = Singletons.getNotificationManager();
            IncomingCallManager incomingCallManager = Singletons.getIncomingCallManager();

            if (push.isSyncOnly())
            {
                logger.debug("Handling sync-only push");

                // A sync-only push never shows a notification; at most it dismisses one.
                if (push.shouldDismissMessageNotification())
                {
                    notificationManager.dismissNotificationImmediate(push);
                }

                return;
            }

            try
            {
                String metadataJson = push.getMetadata();

                if (!StringUtils.isBlank(metadataJson)){
                    //Metadata that fails to parse is logged below
                    //and the push is handled as usual

                    Gson gson = new Gson();
                    Class<HashMap> mapClass = HashMap.class;
                    // Gson parses the JSON into a raw HashMap, so nested objects become maps and
                    // numbers become Double values.
                    Map map = gson.fromJson(metadataJson, mapClass);

                    // True means the incoming call manager has handled the push itself, which ends
                    // processing here.
                    boolean isMetadataPush = incomingCallManager.checkHandleMetadataPush(push, (HashMap)map);

                    if(isMetadataPush)
                    {
                        logger.debug("Incoming call manager is taking over push");
                        return;
                    }
                }
            }
            catch(Exception e)
            {
                // Malformed metadata, or any exception from the call manager, is logged here; the
                // push then continues down the video chat or message path.
                PMDUtils.logWarning(new IllegalArgumentException("Unable to process metadata", e));
            }

            if (push.isVideoChat())
            {
                logger.debug("Redirecting incoming call push");
                incomingCallManager.handleIncomingCallPush(push, context);
            }
            else
            {
                logger.debug("Handling default message push");
                notificationManager.handlePushAndShowMessageNotification(push);
            }
        }
        else
        {
            logger.warning("Received a push with no data");
        }
    }
}
