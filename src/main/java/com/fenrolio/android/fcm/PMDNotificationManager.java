/*
 * Sets up the app's notification channels, forwards message pushes to a MessageNotificationHelper,
 * and copies bundled raw sound resources into shared Notifications storage. init must be called
 * before the push-related methods, because it creates the helper they delegate to. On devices
 * before Android O the channel methods do nothing. Each sound copy runs on its own single-thread
 * executor and takes one of two MediaStore paths. Before Android Q it writes the file directly and
 * registers it by path; from Q on it inserts a MediaStore entry by relative path and writes
 * through the entry's file descriptor. Either way the caller's completion callback is posted to
 * the main thread.
 */
package com.fenrolio.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.IncomingCallManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;

public class PMDNotificationManager {

    /**
     * Message channel id; the channel methods below create the channel using the same string
     * literal.
     */
    public static final String CHANNEL_ID = "pMDChannel";
    public static final String ONGOING_CALL_CHANNEL_ID = "pMDOngoingCallChannel";
    public static final String INCOMING_CALL_CHANNEL_ID = "pMDIncomingCallChannel";
    /**
     * Id of a channel that this class only deletes, on every init.
     */
    private static final String VIDEO_CHANNEL_ID = "pMDVideoChannel";

    /**
     * Null until init runs; the delegating methods throw NullPointerException before then.
     */
    private MessageNotificationHelper messageHelper;

    public static final int NOTIFICATION_ID_INCOMING_CALL = 934;
    public static final int NOTIFICATION_ID_ONGOING_CALL = 935;

    public void init(Context applicationContext)
    {
        // Normalizes to the application context even when an activity or service context is
        // passed, since the helper keeps it.
        Context context = applicationContext.getApplicationContext();
        messageHelper = new MessageNotificationHelper(context);
        createNotificationChannel(context);
        // The message channel is created before the video channel is removed and the incoming call
        // channel is set up; each step checks channel support on its own.
        deleteVideoNotificationChannel(context);
        createIncomingCallChannel(context);
    }

    public void onInitialSyncCompleted()
    {
        messageHelper.generateNewKeyPair();
    }

    void dismissNotificationImmediate(final PushPayload push)
    {
        messageHelper.handleDismissNotification(push);
    }

    void handlePushAndShowMessageNotification(final PushPayload push)
    {
        messageHelper.handlePushAndShowNotification(push);
    }

    /* Builds a title from a sound name: drops the first underscore-separated piece, capitalizes the rest
     * and joins them with spaces, prefixed with "pMD - ".
     */
    public static String toSoundTitle(final String soundName) {
        // For example, "abc_new_message" splits into three pieces and the first is dropped, giving
        // "pMD - New Message"; a name with no underscore gives only the prefix.
        String[] pieces = soundName.split("_");
        StringBuilder sb = new StringBuilder("pMD - ");
        // The index is advanced inside the loop body so the separator check can see whether
        // another piece follows.
        for (int i = 1; i < pieces.length;) {
            sb.append(WordUtils.capitalize(pieces[i++]));
            if (i < pieces.length) sb.append(" ");
        }
        return sb.toString();
    }

    private static void saveNotificationSoundToExternalStoragePreQ(
            final Context context,
            final String notificationPath,
            final String notificationFilePath,
            final String soundName,
            int soundId)
    {
        // Create notifications directory, if it doesn't exist.
        new File(notificationPath).mkdirs();

        // If file already exists, done
        if (!new File(notificationFilePath).exists()) {
            // Both streams are opened inside the try so that the finally block closes whichever
            // were opened, even when the copy fails.
            BufferedOutputStream os = null;
            InputStream is = null;
            try {
                // Copy sound file to external storage
                is = context.getResources().openRawResource(soundId);
                os = new BufferedOutputStream(new FileOutputStream(notificationFilePath, false));
                IOUtils.copy(is, os);

                // Make content values for a new music record.
                ContentValues values = new ContentValues();
                // Before Q the record is tied to the file by its absolute path. The flags offer it
                // as a ringtone, notification and alarm sound, but not as music.
                values.put(MediaStore.MediaColumns.DATA, notificationFilePath);
                values.put(MediaStore.MediaColumns.TITLE, toSoundTitle(soundName));
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3"));
                values.put(MediaStore.Audio.AudioColumns.ARTIST, "pMD");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                // Insert the entry into the library
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(notificationFilePath);
                // The insert is skipped when no MediaStore collection matches the path; the copied
                // file then stays on disk unregistered.
                if (uri != null) {
                    context.getContentResolver().insert(uri, values);
                }
            } catch (IOException ex) {
                PMDUtils.logError(ex);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }
        } else {
            // An existing file means an earlier call already copied it, so nothing is rewritten or
            // re-registered.
            PMDUtils.logComment(String.format("on pre-Q, sound file, [%s] already exists", soundName));
        }
    }

    /**
     * From Q on, files are placed by relative path under the public Notifications directory and
     * named after the sound with an mp3 extension. The post-Q existence query matches on this same
     * display name.
     */
    private static ContentValues newContentValues(final String mimeType, final String soundName) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, String.format("%s.mp3", soundName));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, "pMD");
        return values;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void saveNotificationSoundToExternalStoragePostQ(
            final Context context,
            final String notificationFilePath,
            final String soundName,
            int soundId)
    {
        ContentResolver resolver = context.getContentResolver();

        // The full path is used only to pick the MediaStore collection; the file itself is written
        // through the returned content Uri.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(notificationFilePath);
        if (uri != null) {

            // Looks up existing entries by display name, for example "abc_chime.mp3" for the sound
            // "abc_chime"; a null cursor counts as no match.
            final String selection = String.format("%s = ?", MediaStore.MediaColumns.DISPLAY_NAME);
            final String[] selectionArgs = new String[] {
                    String.format("%s.mp3", soundName)
            };

            Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
            PMDUtils.logComment(String.format("on post-Q, select count is: [%d] for file name: [%s]", cursor != null ? cursor.getCount() : 0, soundName));

            // One or more matches means the sound was already saved, so nothing is inserted.
            if (cursor != null && cursor.getCount() != 0)
            {
                PMDUtils.logComment(String.format("on post-Q, sound file, [%s] already exists", soundName));
            }
            else
            {
                // make content values for a new music record.
                ContentValues values = newContentValues(MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3"), soundName);

                try
                {
                    // The entry is inserted first; a null Uri means the provider did not create
                    // it, and nothing is written.
                    Uri fileUri = resolver.insert(uri, values);
                    if (fileUri != null)
                    {
                        ParcelFileDescriptor pfd = null;
                        FileOutputStream os = null;
                        InputStream is = null;

                        try 
                        {
                            // Opens the new entry for writing; its descriptor backs the output
                            // stream that the raw resource is copied into.
                            pfd = resolver.openFileDescriptor(fileUri, "w", null);
                            if (pfd != null) {

                                os = new FileOutputStream(pfd.getFileDescriptor());
                                is = context.getResources().openRawResource(soundId);
                                IOUtils.copy(is, os);
                            }
                        } catch (Throwable ex) {
                            // A failure during the copy is logged, and the inserted entry is left
                            // in place.
                            PMDUtils.logError(ex);
                        } finally {

                            // cleanup
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(os);
                            // Closing the descriptor can throw IOException; that leaves the
                            // finally block and is logged by the outer catch.
                            if (pfd != null) pfd.close();
                        }
                    }
                } catch (Exception ex) {
                    PMDUtils.logError(ex);
                }
            }
        }
    }

    public static void saveNotificationSoundToExternalStorage(
            final Context context,
            final String soundName,
            final Runnable runnableUponCompletion)
    {
        // Get the resource ID of the sound
        int notificationResourceId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());

        // Check that the resource is found
        if (notificationResourceId == 0) {
            // getIdentifier returns 0 for a missing raw resource; then nothing is copied and the
            // completion callback is never run.
            PMDUtils.logComment("Unable to find sound file: " + soundName);
        } else {

            // Each call creates its own single-thread executor, so the file and MediaStore work
            // leave the calling thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(()-> {

                // Make path strings for where we would put sound if it doesn't exist already
                String notificationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
                // For example, the sound "abc_chime" gives the public Notifications directory
                // followed by "/abc_chime.mp3".
                String notificationFilePath = String.format("%s%c%s.mp3", notificationPath, File.separatorChar, soundName);

                // Branches on the device's API level: Q and later use the relative-path MediaStore
                // flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    saveNotificationSoundToExternalStoragePostQ(context, notificationFilePath, soundName, notificationResourceId);
                }
                else
                {
                    saveNotificationSoundToExternalStoragePreQ(context, notificationPath, notificationFilePath, soundName, notificationResourceId);
                }

                // Posted to the main looper after either branch returns, including when the copy
                // failed and only logged an error.
                handler.post(()-> runnableUponCompletion.run());
            });
        }
    }

    //region Channel Stuff

    public static void createNotificationChannelIfNull(Context context)
    {
        // Channels exist only from Android O on; below that, this method does nothing.
        if (deviceSupportsChannels())
        {
            final String channelId = "pMDChannel";
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checking first avoids resubmitting the channel when the system already has it.
            if (manager.getNotificationChannel(channelId) == null)
            {
                createNotificationChannel(context);
            }
        }
    }

    public static void createNotificationChannel(Context context)
    {
        if (deviceSupportsChannels())
        {
            NotificationChannel channel;
            // Resubmitting an existing channel id does not replace the user's settings for that
            // channel; Android only updates its name and description.
            channel = new NotificationChannel("pMDChannel", "Messages", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Message notifications");
            channel.enableVibration(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private static void createIncomingCallChannel(Context context)
    {
        if (deviceSupportsChannels())
        {
            NotificationChannel channel;
            channel = new NotificationChannel(INCOMING_CALL_CHANNEL_ID, "Incoming Meetings", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Incoming meeting notifications");
            channel.enableVibration(true);
            // Plays the video bell sound with ringtone usage on the ring stream; Android fixes a
            // channel's sound once the channel has been created.
            channel.setSound(IncomingCallManager.getVideoBellNotificationSoundUri(context),
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private static void deleteVideoNotificationChannel(Context context)
    {
        if (deviceSupportsChannels())
        {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Runs on every init, so a channel with this id is removed whenever it exists.
            manager.deleteNotificationChannel(VIDEO_CHANNEL_ID);
        }
    }

    private static boolean deviceSupportsChannels()
    {
        // NotificationChannel was added in API 26, Android O.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    //endregion
}
