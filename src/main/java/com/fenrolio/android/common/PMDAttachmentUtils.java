/*
 * Abstract activity base that lets a screen capture, pick, import, preview and collect
 * attachments. The attach menu either starts camera capture, after permission checks, or opens a
 * system picker whose result launchers are registered in onCreate. Picked Uris reach
 * uriListHandler, are wrapped as import handles and imported one at a time. Each import copies
 * content locally if needed, warns about very large files, may show a full-screen preview overlay,
 * and finally adds an AttachmentData to attachmentHandler, which is saved and restored with
 * instance state. Static helpers classify files by extension, render previews and thumbnails, open
 * files in other apps and queue message attachment downloads.
 */
package com.fenrolio.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ortiz.touchview.TouchImageView;
import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.camera.CameraActivity;
import com.fenrolio.android.data.Attachable;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.DownloadQueueManager;
import com.fenrolio.android.ui.MediaPreviewImageView;
import com.fenrolio.android.ui.ViewHolder;
import com.fenrolio.android.ui.pinchtozoomsupport.SwipeableScrollView;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.CleanupUtils;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;
import com.raizlabs.coreutils.threading.ThreadingUtils;
import com.raizlabs.coreutils.util.Wrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class PMDAttachmentUtils extends PMDActivity {
    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PMDAttachmentUtils");

    /**
     * Edge length in pixels of the square thumbnails built by setThumbnailImageOnAttachment, also
     * passed as the target size for decode sampling.
     */
    private static final int PREVIEW_SQUARE_SIZE_PX = 250;
    /**
     * Path and content URI of the camera output most recently requested; static, so every instance
     * shares them and each new photo or video request overwrites them.
     */
    private static String newPhotoPathForPictureBeingTaken;
    private static Uri newPhotoUriForPictureBeingTaken;
    /**
     * Keys of message attachments already queued by downloadMessageAttachment; nothing in this
     * class removes a key, so each key is queued at most once per process.
     */
    private static Set<String> downloadingMessageAttachments = new HashSet<>();

    /**
     * Factor applied repeatedly to a PDF page's width and height in renderPdfFile until the width
     * passes the minimum.
     */
    private static final float PDF_SCALE_UP_FACTOR = 1.25f;

    public static final int REQUEST_CODE_MESSAGE_COMPOSE_ATTACHMENTS_VIEWED = 101;

    /**
     * Request code shared by the camera permission request and the photo capture launch, so
     * onRequestPermissionsResult can resume the capture after a grant.
     */
    protected final int RESULT_TAKE_PHOTO = 8;

    /**
     * Request code for the camera plus microphone permission request and the video capture launch.
     */
    protected final int RESULT_TAKE_VIDEO = 13;

    /**
     * Current attachment list; the addAttachment variants, instance-state saving,
     * restoreAttachments and removeDeletedAndRefreshAttachmentsDisplay all act on it.
     */
    protected final AttachmentHandler attachmentHandler = new AttachmentHandler();
    /**
     * Both launchers are created in onCreate and hand their Uris to handleUris.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMediaLauncher;
    private ActivityResultLauncher<Intent> pickAnyFileLauncher;


    public interface AttachmentContainer {
        MediaPreviewImageView getImageView();

        long getAttachmentId();
    }

    /**
     * Decides whether a file gets the full-screen preview before being added. The
     * PREVIEWABLE_FILE_EXTENSIONS check compares the extension as written, while the type checks
     * lower-case it. Text files count only through that set, so "notes.txt" qualifies and
     * "data.xml" does not.
     */
    private static boolean shouldShowPreview(String filepath) {
        return PMDAttachmentUtils.isImageFile(filepath) ||
                PMDAttachmentUtils.isGifFile(filepath) ||
                PMDAttachmentUtils.isVideoFile(filepath) ||
                PMDAttachmentUtils.isAudioFile(filepath) ||
                PREVIEWABLE_FILE_EXTENSIONS.contains(StringUtils.substringAfterLast(filepath, "."));
    }


    /**
     * Wraps a local file as attachment data with filesize -1, needsUpload true and local id 0.
     */
    protected void addAttachment(String filepath, Uri uri) {
        addAttachment(new AttachmentData(filepath, -1, uri, true, 0));
    }

    @FunctionalInterface
    public interface UriListHandler {
        void handle(List<Uri> uris);
    }

    /**
     * Set before every picker launch. An instance recreated (e.g. on rotation) while a picker was
     * open receives the result with this default, which imports the picked files as every
     * screen's handler does.
     */
    private UriListHandler uriListHandler = uris -> importAttachments(getContentImportHandles(uris));

    /**
     * Launchers are registered here because registerForActivityResult must be called before the
     * activity is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The visual-media picker hands back its list of Uris directly, possibly empty when the
        // user backs out.
        pickMultipleMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(),
                this::handleUris);
        pickAnyFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled result or one without an Intent is dropped, so the handler never
                    // runs and no import starts.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                    List<Uri> uris = new ArrayList<>();
                    Uri uri = result.getData().getData();
                    ClipData clipData = result.getData().getClipData();
                    // With multiple selection the Uris arrive in ClipData; a single pick may come
                    // only through getData. When ClipData exists, only its items are used, so a
                    // Uri present in both places is not added twice.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri itemUri = clipData.getItemAt(i).getUri();
                            if (itemUri != null) uris.add(itemUri);
                        }
                    } else if (uri != null) uris.add(uri);
                    handleUris(uris);
                }
        );
    }

    /**
     * dispatchChooseExistingFileIntent sets uriListHandler before every launch; a recreated
     * instance still has the default.
     */
    private void handleUris(List<Uri> uris) {
        uriListHandler.handle(uris);
    }

    /**
     * Replaces the handler for the next picker result; dispatchChooseExistingFileIntent calls this
     * before each launch.
     */
    public void setUriListHandler(UriListHandler uriListHandler) {
        this.uriListHandler = uriListHandler;
    }

    /**
     * Fills imageView synchronously with a rounded, bordered square thumbnail, so it must run on
     * the UI thread. filetypeNotSupportedResource is shown when the path is absent or not a
     * viewable type. noImageResource is shown when no file exists at the path.
     * failedParseImageResource is shown when decoding yields nothing or any step throws.
     */
    public static void setThumbnailImageOnAttachment(boolean doCache, String attachmentFilepath, Context context, ImageView imageView, int failedParseImageResource, int noImageResource, int filetypeNotSupportedResource) {

        if (PMDUtils.isAttachmentFilepathPresentAndIsViewableType(attachmentFilepath)) {
            FileInputStream inputStream = null;
            FileDescriptor fileDescriptor = null;
            File tempImage = null;

            try {
                if (attachmentFilepath != null) {
                    File decryptedImage = new File(attachmentFilepath);
                    if (decryptedImage.exists()) {
                        // Decodes from a temporary decrypted copy rather than the stored file;
                        // doCache is passed negated, and the copy is cleaned up on both
                        // non-exception branches.
                        tempImage = PMDUtils.getTempDecryptedThumbnail(context, attachmentFilepath, !doCache);
                        inputStream = new FileInputStream(tempImage);
                        fileDescriptor = inputStream.getFD();
                    }
                }

                if (fileDescriptor != null) {
                    BitmapFactory.Options options = newBitmapOptions(PREVIEW_SQUARE_SIZE_PX, PREVIEW_SQUARE_SIZE_PX);
                    Bitmap decodedFile = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                    // extractThumbnail centre-crops to 250x250 and returns null when decoding
                    // produced null, which leads to the failed-parse drawable.
                    decodedFile = ThumbnailUtils.extractThumbnail(decodedFile, PREVIEW_SQUARE_SIZE_PX, PREVIEW_SQUARE_SIZE_PX);

                    if (decodedFile != null) {
                        Bitmap bitmap = PMDUtils.rotateImageIfNeeded(decodedFile, attachmentFilepath, PREVIEW_SQUARE_SIZE_PX, PREVIEW_SQUARE_SIZE_PX);
                        // The play icon is drawn before the corners are rounded, so it is clipped
                        // together with the frame.
                        if (isVideoFile(attachmentFilepath))
                            bitmap = PMDUtils.overlayBitmapWithDrawable(context, bitmap, R.drawable.play_icon_2x);

                        // The 5dp corner radius and 2dp padding are converted for the screen
                        // density; at density 2 that gives 10 px and 4 px.
                        bitmap = PMDUiUtils.getRoundedCornerBitmap(bitmap, PMDUtils.toPixels(5, context));
                        int imageViewMargin = PMDUtils.toPixels(2, context);

                        imageView.setImageBitmap(bitmap);
                        imageView.setPadding(imageViewMargin, imageViewMargin, imageViewMargin, imageViewMargin);
                        imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.attachment_image_border));
                        CleanupUtils.cleanUp(inputStream, tempImage, null);
                    } else {
                        CleanupUtils.cleanUp(tempImage, inputStream, null);
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, failedParseImageResource));
                    }
                } else {
                    CleanupUtils.cleanUp(tempImage, inputStream, null);
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, noImageResource));
                }
            } catch (Exception e) {
                // Every failure ends with the failed-parse drawable; the extra log line is written
                // only when the source file still exists.
                if (attachmentFilepath != null && new File(attachmentFilepath).exists())
                    logger.error("error trying to create thumbnail for image file path: [" + attachmentFilepath + "]");

                PMDUtils.logError(e, "Unable to generate image preview");
                imageView.setImageDrawable(ContextCompat.getDrawable(context, failedParseImageResource));
            }
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, filetypeNotSupportedResource));
        }
    }

    /**
     * Decode options using 16-bit RGB_565 pixels, half the memory of ARGB_8888 and without alpha,
     * which suits opaque thumbnails.
     */
    private static BitmapFactory.Options newBitmapOptions(int outWidth, int outHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = PMDUtils.getSampleRate(options.outWidth, options.outHeight, outWidth, outHeight);
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Hook run once a queued import list is used up, and after a camera import either finishes or
     * is cancelled; empty here.
     */
    protected void doneImportingAllAttachments() {
    }

    /**
     * Created on first lookup; stays null when the layout has no preview overlay.
     */
    private ImagePreviewViewHolder imagePreviewViewHolder;
    /**
     * One player reused by every audio and video preview in this activity; created on first use
     * and released in onDestroy.
     */
    private ExoPlayer player;

    /**
     * Returns null when the layout has no imagePreviewOverlay, after reporting it; callers check
     * for null.
     */
    private ImagePreviewViewHolder getImagePreviewViewHolder() {
        if (imagePreviewViewHolder == null) {
            View itemView = findViewById(R.id.imagePreviewOverlay);
            if (itemView == null) {
                PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Can't find image preview overlay"), "Can't find image preview overlay");
            } else {
                imagePreviewViewHolder = new ImagePreviewViewHolder(itemView);
            }
        }
        return imagePreviewViewHolder;
    }

    /**
     * Shows the attach menu. Camera options check permissions first and, if any are missing,
     * request them with the capture's request code so onRequestPermissionsResult can start the
     * capture later. The three picker options pass uriListHandler on, and it receives the chosen
     * Uris.
     */
    public void takePictureOrChooseFromCameraRoll(UriListHandler uriListHandler) {
        final CharSequence takePhoto = getString(R.string.message_attachment_take_photo);
        final CharSequence takeVideo = getString(R.string.message_attachment_take_video);
        final CharSequence choosePhoto = getString(R.string.message_attachment_choose_existing_photo);
        final CharSequence chooseVideo = getString(R.string.message_attachment_choose_existing_video);
        final CharSequence chooseAnyFile = getString(R.string.message_attachment_choose_file);
        final CharSequence cancel = getString(R.string.cancel);
        final CharSequence[] items = {
                takePhoto, choosePhoto, takeVideo, chooseVideo, chooseAnyFile, cancel
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attach...");
        builder.setItems(items, (dialog, item) -> {
            if (takePhoto.equals(items[item])) {
                if (hasPermission(Manifest.permission.CAMERA)) {
                    dispatchTakePictureIntent(RESULT_TAKE_PHOTO);
                } else {
                    requestPermission(Manifest.permission.CAMERA, RESULT_TAKE_PHOTO);
                }
            }
            if (takeVideo.equals(items[item])) {

                // Video needs both camera and microphone. Only the missing permissions are
                // requested, and capture starts at once when none are missing.
                List<String> permissions = new ArrayList<>(2);
                if (!hasPermission(Manifest.permission.CAMERA))
                    permissions.add(Manifest.permission.CAMERA);
                if (!hasPermission(Manifest.permission.RECORD_AUDIO))
                    permissions.add(Manifest.permission.RECORD_AUDIO);

                if (permissions.isEmpty()) {
                    dispatchTakeVideoIntent(RESULT_TAKE_VIDEO);
                } else {
                    String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
                    ActivityCompat.requestPermissions(getActivity(), permissionsArray, RESULT_TAKE_VIDEO);
                }
            }
            if (choosePhoto.equals(items[item])) {
                dispatchChooseExistingPictureIntent(uriListHandler);
            }
            if (chooseVideo.equals(items[item])) {
                dispatchChooseExistingVideoIntent(uriListHandler);
            }
            if (chooseAnyFile.equals(items[item])) {
                dispatchChooseExistingAnyFileIntent(uriListHandler);
            } else {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Only builds a uniquely named File in the app's external files folder; nothing is created on
     * disk here.
     */
    private File createImageFile() throws IOException {
        File image = new File(getApplicationContext().getExternalFilesDir(null), PMDUtils.getUniqueFilename(".jpg"));
        return image;
    }

    private File createVideoFile() throws IOException {
        File video = new File(getApplicationContext().getExternalFilesDir(null), PMDUtils.getUniqueFilename(".mp4"));
        return video;
    }

    private void addUri(List<ContentImportHandle> list, Uri uri) {
        list.add(new ContentUriImportHandle(uri));
    }

    /**
     * Wraps each Uri, in order, as a ContentUriImportHandle; the returned list is mutable, which
     * importAttachments relies on because it removes items from it.
     */
    public List<ContentImportHandle> getContentImportHandles(List<Uri> uris) {
        final List<ContentImportHandle> contentImportHandles = new ArrayList<>();
        for (Uri uri : uris) {
            addUri(contentImportHandles, uri);
        }
        return contentImportHandles;
    }

    /**
     * Imports handles one at a time. It removes the head of the list, imports it, and on either
     * import or cancel recurses with the shortened list, so one cancelled file does not stop the
     * rest. The list passed in is consumed; three handles give three imports in order, then
     * doneImportingAllAttachments. An empty list calls the hook at once.
     */
    public void importAttachments(final List<ContentImportHandle> contentImportHandles) {
        if (contentImportHandles.size() > 0) {
            ContentImportHandle nextHandle = contentImportHandles.remove(0);
            importAttachment(nextHandle, () -> {
                importAttachments(contentImportHandles);
            }, () -> {
                importAttachments(contentImportHandles);
            });
        } else {
            doneImportingAllAttachments();
        }
    }

    /**
     * Chooses the next step for a file that is already local. Above 100,000,000 bytes the size
     * warning comes first. Otherwise a previewable file goes to the full-screen overlay, and any
     * other file is added directly on the UI thread. For example, a 150,000,000-byte mp4 shows the
     * warning, then the preview once the user confirms.
     */
    private void showFilePrompts(ContentImportHandle contentImportHandle, boolean shouldShowImage, Runnable onImported, Runnable onCancelled) {
        File file = contentImportHandle.getFile();

        final long fileSize = file.length();
        if (fileSize > 100000000L) {
            buildMaxFileSizeWarning(contentImportHandle, shouldShowImage, fileSize, onImported, onCancelled);
        } else if (shouldShowImage) {
            showImageFullScreen(contentImportHandle, onImported, onCancelled);
        } else {
            ThreadingUtils.runOnUIThread(() -> addAttachment(contentImportHandle, onImported));
        }
    }

    /**
     * Imports the file CameraActivity reported, always through the preview; both outcomes end in
     * doneImportingAllAttachments. A null Intent, a blank path or a missing file is logged, and a
     * generic error toast replaces the import.
     */
    protected void importCameraActivityAttachment(Intent attachmentIntent) {
        if (attachmentIntent != null) {
            final String filePath = CameraActivity.parseIntent(attachmentIntent).getFilePath();

            if (!StringUtils.isBlank(filePath)) {
                File attachFile = new File(filePath);
                if (attachFile.exists()) {
                    importAttachment(attachFile, true, () -> {
                        doneImportingAllAttachments();
                    }, () -> doneImportingAllAttachments());
                    return;
                }
                PMDUtils.logWarning(new IllegalStateException("File does not exist for Camera Activity attachment import"));
            } else {
                PMDUtils.logWarning(new IllegalStateException("Can't find file path for Camera Activity attachment import"));
            }
        } else {
            PMDUtils.logWarning(new IllegalStateException("Can't find result Intent for Camera Activity attachment import"));
        }
        try {
            // The toast is posted to the UI thread; if posting fails, that is only logged.
            Threading.runOnUiThread(() -> Toast.makeText(this, R.string.Error_SomethingWentWrong, Toast.LENGTH_SHORT).show());
        } catch (Exception e) {
            PMDUtils.logWarning(e);
        }
    }

    /**
     * Imports with no callbacks, so nothing follows the add or the cancel.
     */
    protected void importAttachment(File file, boolean shouldShowImage) {
        importAttachment(file, shouldShowImage, null, null);
    }

    private void importAttachment(File file, boolean shouldShowImage, Runnable onImported, Runnable onCancelled) {
        importAttachment(new FileImportHandle(file, shouldShowImage), onImported, onCancelled);
    }

    protected void importAttachment(ContentImportHandle contentImportHandle) {
        importAttachment(contentImportHandle, null, null);
    }

    /**
     * Handles that need a local copy are copied first behind a cancellable progress dialog. A null
     * file from that step means failure or cancel and runs onCancelled. The preview decision uses
     * the path of the handle's file after the copy.
     */
    protected final void importAttachment(final ContentImportHandle contentImportHandle, Runnable onImported, Runnable onCancelled) {
        if (contentImportHandle.needsImport()) {
            doAttachmentImport(contentImportHandle, (File file) -> {
                if (file == null) {
                    if (onCancelled != null) onCancelled.run();
                    return;
                }
                showFilePrompts(contentImportHandle, shouldShowPreview(contentImportHandle.getFile().getAbsolutePath()), onImported, onCancelled);
            });
        } else {
            showFilePrompts(contentImportHandle, shouldShowPreview(contentImportHandle.getFile().getAbsolutePath()), onImported, onCancelled);
        }
    }

    /**
     * Copies the handle's content locally through importLocally while an indeterminate progress
     * dialog shows. On the normal path a file goes to onImportedDelegate; null shows the failure
     * toast and passes null on. On the cancelled path any delivered file is deleted and null is
     * passed on. Cancelling the dialog, by its button or back, calls delegate.cancel().
     */
    private void doAttachmentImport(final ContentImportHandle contentImportHandle, final Delegate<File> onImportedDelegate) {
        final Wrapper<AlertDialog> alertDialogWrapper = new Wrapper<>();
        final CancelableDelegate<File> delegate = new CancelableDelegate<File>() {
            @Override
            protected void doExecute(File file) {
                if (file != null) {
                    if (onImportedDelegate != null) {
                        onImportedDelegate.execute(file);
                    }
                } else {
                    showAttachmentImportingFailureToast();
                    if (onImportedDelegate != null) onImportedDelegate.execute(null);
                }

                // Dismissed only here; the cancel path needs no dismiss because cancelling already
                // closed the dialog.
                AlertDialog alertDialog = alertDialogWrapper.get();
                if (alertDialog != null) alertDialog.dismiss();
            }

            @Override
            protected void doCancelledExecute(File file) {
                if (file != null && file.exists()) {
                    file.delete();
                }
                if (onImportedDelegate != null) onImportedDelegate.execute(null);
            }
        };
        // The delegate is built before the dialog exists, so it reaches the dialog through the
        // wrapper. The dialog is set into the wrapper before importLocally starts.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Attachments_Importing)
                .setView(R.layout.dialog_progress_indeterminate)
                .setNegativeButton(R.string.Action_Cancel, (dialogInterface, which) -> dialogInterface.cancel())
                .setOnCancelListener(dialogInterface -> delegate.cancel())
                .show();
        alertDialogWrapper.set(dialog);
        contentImportHandle.importLocally(this, delegate);
    }

    /**
     * Not cancellable, so the user must pick a button: discard runs onCancelled, and OK continues
     * to the preview or straight to adding, as the normal path would. The message shows the size
     * formatted by getFileSizeString.
     */
    private void buildMaxFileSizeWarning(ContentImportHandle contentImportHandle, boolean shouldShowPreview, long fileSize, Runnable onImported, Runnable onCancelled) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String videoTooLargeWarningMessage = getString(R.string.attachment_video_upload_too_large_warning, PMDUtils.getFileSizeString(fileSize));
        alert.setMessage(videoTooLargeWarningMessage).setCancelable(false)
                .setNegativeButton(getString(R.string.attachment_video_discard), (dialog, id) -> {
                    dialog.dismiss();
                    if (onCancelled != null) onCancelled.run();
                })
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    if (shouldShowPreview) {
                        showImageFullScreen(contentImportHandle, onImported, onCancelled);
                    } else {
                        addAttachment(contentImportHandle, onImported);
                    }
                });
        alert.show();
    }

    /**
     * Shows the overlay for the handle's file. On OK the handle goes through doAttachmentImport
     * again before being added, and a null result there runs onCancelled; Cancel in the overlay
     * runs onCancelled directly.
     */
    protected void showImageFullScreen(ContentImportHandle contentImportHandle, Runnable onImported, Runnable onCancelled) {
        showImageFullSizePreview(contentImportHandle.getFile(), () -> doAttachmentImport(contentImportHandle, (newFile) -> {
            if (newFile != null) {
                addAttachment(contentImportHandle, onImported);
            } else {
                if (onCancelled != null) onCancelled.run();
            }
        }), onCancelled);
    }

    private void showAttachmentImportingFailureToast() {
        ThreadingUtils.runOnUIThread(() -> Toast.makeText(PMDAttachmentUtils.this, R.string.Attachments_Importing_Failed, Toast.LENGTH_SHORT).show());
    }

    /**
     * Overridable point where every new attachment enters the handler's list.
     */
    protected void addAttachment(AttachmentData data) {
        attachmentHandler.addAttachment(data);
    }


    /**
     * Like addAttachment, but through the handler's silent variant.
     */
    protected void addAttachmentSilent(AttachmentData data) {
        attachmentHandler.addAttachmentSilent(data);
    }

    /**
     * Adds the handle's local file as a new attachment on the UI thread, then runs onImported. A
     * null handle does nothing; a null file is logged and onImported does not run.
     */
    protected final void addAttachment(ContentImportHandle contentImportHandle, final Runnable onImported) {
        if (contentImportHandle != null) {
            File file = contentImportHandle.getFile();
            if (file != null) {
                String filepath = file.getAbsolutePath();
                Uri uri = Uri.fromFile(file);
                ThreadingUtils.runOnUIThread(() -> {
                    addAttachment(filepath, uri);
                    if (onImported != null) onImported.run();
                });
            } else {
                PMDUtils.logError(new IllegalStateException("Tried to add an attachment from a handle whose file was null"), "Tried to add an attachment from a handle whose file was null");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "attachments", the same key restoreAttachments reads.
        outState.putParcelableArrayList("attachments", attachmentHandler.getAttachments());
    }

    /**
     * Returns true only when the saved state holds an attachment list, which then replaces the
     * handler's list. onCreate here does not call it, so subclasses call it themselves.
     */
    protected boolean restoreAttachments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<AttachmentData> attachments = savedInstanceState.getParcelableArrayList("attachments");
            if (attachments != null) {
                attachmentHandler.setAttachments(attachments);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases the shared preview player only if a preview ever created it.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * While the overlay is visible, back closes it instead of leaving the screen; the preview is
     * cleared and hidden, and neither the OK nor the Cancel callback runs.
     */
    @Override
    public void onBackPressed() {
        ImagePreviewViewHolder previewViewHolder = getImagePreviewViewHolder();
        if (previewViewHolder != null && previewViewHolder.imagePreviewOverlay.getVisibility() == View.VISIBLE) {
            previewViewHolder.clearPreview();
            previewViewHolder.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wraps the full-screen overlay, a ViewFlipper with loading, image, PDF, player, GIF, text and
     * non-renderable children. Each show method flips to one child and enables OK, while
     * showLoading flips to the spinner and disables OK.
     */
    static class ImagePreviewViewHolder extends ViewHolder {
        @BindView(R.id.imagePreviewOverlay)
        View imagePreviewOverlay;

        @BindView(R.id.imagePreviewOverlay_flipper)
        ViewFlipper flipper;

        @BindView(R.id.imagePreviewOverlay_loading)
        View loading;

        @BindView(R.id.imagePreviewOverlay_preview)
        TouchImageView imagePreview;

        @BindView(R.id.textViewContainer_preview)
        ScrollView textContainerPreview;

        @BindView(R.id.textView_preview)
        TextView textPreview;

        @BindView(R.id.pdfPagingContainerScrollView_preview)
        SwipeableScrollView pdfPreview;

        @BindView(R.id.pdfPagesContainer)
        ViewGroup pdfPagesContainer;

        @BindView(R.id.playerView_preview)
        PlayerView playerPreview;

        @BindView(R.id.gif_preview)
        ViewGroup gifPreview;

        @BindView(R.id.gif_image)
        ImageView gifImage;

        @BindView(R.id.gif_loading)
        View gifLoading;

        @BindView(R.id.nonRenderableContainer_preview)
        ViewGroup nonRenderableContainerPreview;

        @BindView(R.id.imagePreviewOverlay_ok)
        View ok;

        @BindView(R.id.imagePreviewOverlay_cancel)
        View cancel;

        /**
         * Positions of each child in the flipper, read once so the show methods do not depend on
         * child order in the layout.
         */
        private final int indexLoading;
        private final int indexImagePreview;
        private final int indexPdfPreview;
        private final int indexPlayerPreview;
        private final int indexGifPreview;
        private final int indexTextContainerPreview;
        private final int indexNonRenderablePreview;

        /**
         * Reads the positions after super(itemView); the fields must already be bound by then, or
         * flipper is null here.
         */
        public ImagePreviewViewHolder(View itemView) {
            super(itemView);
            indexLoading = flipper.indexOfChild(loading);
            indexImagePreview = flipper.indexOfChild(imagePreview);
            indexPdfPreview = flipper.indexOfChild(pdfPreview);
            indexPlayerPreview = flipper.indexOfChild(playerPreview);
            indexGifPreview = flipper.indexOfChild(gifPreview);
            indexTextContainerPreview = flipper.indexOfChild(textContainerPreview);
            indexNonRenderablePreview = flipper.indexOfChild(nonRenderableContainerPreview);
        }

        void showTextPreview() {
            flipper.setDisplayedChild(indexTextContainerPreview);
            setOkEnabled();
        }

        void showImagePreview() {
            flipper.setDisplayedChild(indexImagePreview);
            setOkEnabled();
        }

        void showPdfPreview() {
            flipper.setDisplayedChild(indexPdfPreview);
            setOkEnabled();
        }

        void showPlayerPreview() {
            flipper.setDisplayedChild(indexPlayerPreview);
            setOkEnabled();
        }

        void showNonRenderablePreview() {
            flipper.setDisplayedChild(indexNonRenderablePreview);
            setOkEnabled();
        }

        /**
         * Full opacity marks OK as usable; showLoading dims it to a quarter while it is disabled.
         */
        private void setOkEnabled() {
            ok.setEnabled(true);
            ok.setAlpha(1f);
        }

        void showLoading() {
            flipper.setDisplayedChild(indexLoading);
            ok.setEnabled(false);
            ok.setAlpha(.25f);
        }

        void show() {
            getRootView().setVisibility(View.VISIBLE);
        }

        void hide() {
            getRootView().setVisibility(View.GONE);
        }

        void clearPreview() {
            //TODO Performance research, make sure this actually releases the image from memory
            imagePreview.setImageDrawable(null);
            // The player is only paused, not released, so the next preview can reuse it.
            gifImage.setImageDrawable(null);
            if (playerPreview.getPlayer() != null) playerPreview.getPlayer().pause();
        }
    }

    /**
     * Opens the overlay in loading state, picks a renderer by extension in a fixed order (image,
     * text, GIF, audio or video, PDF, anything else), and wires OK and Cancel to close the overlay
     * and run their callback. Without an overlay in the layout the preview is skipped and
     * onImported runs straight away.
     */
    protected final void showImageFullSizePreview(final File file, final Runnable onImported, final Runnable onCancelled) {
        final ImagePreviewViewHolder holder = getImagePreviewViewHolder();
        if (holder == null) {
            if (onImported != null) onImported.run();
            return;
        }

        holder.showLoading();
        holder.show();
        // Clears the previous file's content after showing, so a stale image or playing media does
        // not carry over to this file.
        holder.clearPreview();

        String filepath = file.getAbsolutePath();
        // Black backdrop by default; the text and PDF branches switch it to white after starting
        // their renderer.
        holder.flipper.setBackgroundColor(Color.BLACK);

        if (isImageFile(filepath)) {
            renderImageFile(this, file, holder.imagePreview, holder::showImagePreview);
        } else if (isTextFile(filepath)) {
            renderTextFile(file, holder.textContainerPreview, holder.textPreview, holder::showTextPreview);
            holder.flipper.setBackgroundColor(Color.WHITE);
        } else if (isGifFile(filepath)) {
            // The GIF child is shown at once. OK stays disabled from showLoading until the load
            // succeeds, which also hides the GIF's own loading view. A failed load falls back to
            // the non-renderable view.
            holder.flipper.setDisplayedChild(holder.indexGifPreview);
            renderGifFile(this, file, holder.gifImage, () -> {
                holder.gifLoading.setVisibility(View.GONE);
                holder.gifImage.setVisibility(View.VISIBLE);
                holder.setOkEnabled();
            }, () -> {
                renderOtherFile(this, holder.nonRenderableContainerPreview, file, true, holder::showNonRenderablePreview);
            });
        } else if (isVideoFile(filepath) || isAudioFile(filepath)) {
            // Created here on the UI thread on first media preview, then reused.
            if (player == null) player = new ExoPlayer.Builder(this).build();
            holder.playerPreview.setPlayer(player);
            renderVideoOrAudioFile(player, file, holder.playerPreview, holder::showPlayerPreview);
        } else if (filepath.toLowerCase().endsWith(".pdf")) {
            renderPdfFile(this, holder.pdfPagesContainer, file, holder.pdfPreview, holder.nonRenderableContainerPreview, holder::showPdfPreview);
            holder.flipper.setBackgroundColor(Color.WHITE);
        } else {
            renderOtherFile(this, holder.nonRenderableContainerPreview, file, true, holder::showNonRenderablePreview);
        }

        holder.getRootView().setOnClickListener((v) -> {
        }); // consume clicks so they don't reach the views behind the overlay
        // Listeners are replaced on every call, so only the latest preview's callbacks run.
        holder.cancel.setOnClickListener((v) -> {
            holder.clearPreview();
            holder.hide();
            if (onCancelled != null) onCancelled.run();
        });
        holder.ok.setOnClickListener((v) -> {
            holder.clearPreview();
            holder.hide();
            if (onImported != null) onImported.run();
        });
    }

    protected void imagePreviewCancelled() {
    }

    /**
     * Reserves a unique .jpg path and records it with its FileProvider URI in the shared static
     * fields. It then starts CameraActivity for a result under the given request code. The
     * provider authority is the package name plus ".provider". If createImageFile throws, the
     * error is logged and nothing starts.
     */
    private void dispatchTakePictureIntent(int responseIntent) {
        try {
            File photoFile = createImageFile();
            newPhotoPathForPictureBeingTaken = photoFile.getAbsolutePath();
            newPhotoUriForPictureBeingTaken = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photoFile);

            CameraActivity.newIntent(this, newPhotoPathForPictureBeingTaken)
                    .forActivityResult()
                    .start(this, responseIntent);
        } catch (IOException ex) {
            PMDUtils.logError(ex, "Unable to create image file");
        }
    }

    /**
     * Same flow as the photo capture, but with an .mp4 file and CameraActivity in video mode; it
     * writes the same static fields.
     */
    private void dispatchTakeVideoIntent(int responseIntent) {
        try {

            File videoFile = createVideoFile();
            newPhotoPathForPictureBeingTaken = videoFile.getAbsolutePath();
            newPhotoUriForPictureBeingTaken = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", videoFile);

            CameraActivity.newIntent(this, newPhotoPathForPictureBeingTaken)
                    .asVideo()
                    .forActivityResult()
                    .start(this, responseIntent);

        } catch (IOException ex) {
            PMDUtils.logError(ex, "Unable to create video file");
        }
    }

    /**
     * Stores the handler first, so the picker's result reaches it through handleUris. A media type
     * launches the system visual-media picker with multiple selection. Null opens
     * ACTION_GET_CONTENT for other files, with multiple selection allowed.
     */
    private void dispatchChooseExistingFileIntent(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType, UriListHandler uriListHandler) {
        setUriListHandler(uriListHandler);
        if (mediaType != null) {
            pickMultipleMediaLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(mediaType).build());
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            String[] mimeTypes = new String[]{
                    "text/plain", "text/csv", "text/tab-separated-values", "text/html", // Text
                    "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // Word Processing - .doc & .docx
                    "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // Spreadsheet - .xls & .xlsx
                    "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", // Slides - .ppt & .pptx
                    "application/x-iwork-pages-sffpages", //pages
                    "application/x-iwork-keynote-sffkey", //key
                    "application/x-iwork-numbers-sffnumbers", //numbers
                    "application/zip", "application/gzip", "application/x-rar-compressed", "application/x-7z-compressed", // Compressed
                    "application/epub+zip", // EPub
                    "application/pdf", //PDF
                    "audio/mpeg", "audio/wav", "audio/x-wav", "audio/aac", "audio/ogg", "audio/webm", "audio/3gpp", "audio/flac", "audio/x-flac", "audio/midi", "audio/mp4", // Audio
            };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            pickAnyFileLauncher.launch(intent);
        }

    }

    private void dispatchChooseExistingPictureIntent(UriListHandler uriListHandler) {
        dispatchChooseExistingFileIntent(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE, uriListHandler);
    }

    private void dispatchChooseExistingVideoIntent(UriListHandler uriListHandler) {
        dispatchChooseExistingFileIntent(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE, uriListHandler);
    }

    private void dispatchChooseExistingAnyFileIntent(UriListHandler uriListHandler) {
        dispatchChooseExistingFileIntent(null, uriListHandler);
    }

    /**
     * Resumes the capture whose request code matches. Photo needs only the first result granted,
     * and an empty result shows the denial toast. Video needs every returned result granted, and
     * an empty result array, as when the request is interrupted, does nothing at all.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RESULT_TAKE_PHOTO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent(RESULT_TAKE_PHOTO);
            } else {
                showFailedPermissionToast();
            }

        } else if (requestCode == RESULT_TAKE_VIDEO) {
            if (grantResults.length > 0) {
                boolean granted = true;
                // Any single denial clears granted; for example [GRANTED, DENIED] leads to the
                // denial toast.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                    granted = false;
                }

                if (granted) {
                    dispatchTakeVideoIntent(RESULT_TAKE_VIDEO);
                } else {
                    showFailedPermissionToast();
                }
            }
        }
    }

    private void showFailedPermissionToast() {
        Toast.makeText(PMDAttachmentUtils.this, R.string.PermissionDenied, Toast.LENGTH_SHORT).show();
    }

    private boolean hasPermission(String permission) {
        return PMDUtils.hasPermission(this, permission);
    }

    private void requestPermission(String permission, int requestId) {
        PMDUtils.requestPermission(this, permission, requestId);
    }

    /**
     * Extensions shouldShowPreview accepts beyond the type checks; stored lower-case and compared
     * as written.
     */
    private static final Set<String> PREVIEWABLE_FILE_EXTENSIONS = new HashSet<>();

    static {
        PREVIEWABLE_FILE_EXTENSIONS.add("txt");
        PREVIEWABLE_FILE_EXTENSIONS.add("pdf");
    }

    /**
     * Extensions rendered as plain text in the preview, matched case-insensitively through
     * containsExtension.
     */
    private static final Set<String> TEXT_FILE_EXTENSIONS = new HashSet<>();

    static {
        TEXT_FILE_EXTENSIONS.add("txt");
        TEXT_FILE_EXTENSIONS.add("xml");
    }

    /**
     * Decoded with BitmapFactory for the zoomable image preview; GIF is handled separately by
     * isGifFile.
     */
    private static final Set<String> IMAGE_FILE_EXTENSIONS = new HashSet<>();

    static {
        IMAGE_FILE_EXTENSIONS.add("webp");
        IMAGE_FILE_EXTENSIONS.add("jpg");
        IMAGE_FILE_EXTENSIONS.add("jpeg");
        IMAGE_FILE_EXTENSIONS.add("png");
        IMAGE_FILE_EXTENSIONS.add("bmp");
        IMAGE_FILE_EXTENSIONS.add("ico");
    }

    private static final Set<String> AUDIO_FILE_EXTENSIONS = new HashSet<>();

    static {
        AUDIO_FILE_EXTENSIONS.add("aac");
        AUDIO_FILE_EXTENSIONS.add("m4a");
        AUDIO_FILE_EXTENSIONS.add("mp3");
        AUDIO_FILE_EXTENSIONS.add("wav");
        AUDIO_FILE_EXTENSIONS.add("ogg");
        AUDIO_FILE_EXTENSIONS.add("ogx");
    }

    private static final Set<String> VIDEO_FILE_EXTENSIONS = new HashSet<>();

    static {
        VIDEO_FILE_EXTENSIONS.add("mp4");
        VIDEO_FILE_EXTENSIONS.add("mov");
        VIDEO_FILE_EXTENSIONS.add("webm");
        VIDEO_FILE_EXTENSIONS.add("mkv");
        VIDEO_FILE_EXTENSIONS.add("mpg");
        VIDEO_FILE_EXTENSIONS.add("mpeg");
    }

    /**
     * Takes the text after the last dot, lower-cased, so "a/b.JPEG" gives "jpeg" and
     * "archive.tar.gz" gives "gz". A path with no dot matches none of the sets here, and the path
     * must not be null.
     */
    public static boolean containsExtension(String path, Set<String> extensions) {
        String filenameExtension = StringUtils.substringAfterLast(path, ".").toLowerCase();
        return extensions.contains(filenameExtension);
    }

    public static boolean isTextFile(String path) {
        return containsExtension(path, TEXT_FILE_EXTENSIONS);
    }

    public static boolean isImageFile(String path) {
        return containsExtension(path, IMAGE_FILE_EXTENSIONS);
    }

    /**
     * GIF and SVG use a plain suffix test instead of a set; both tests ignore case.
     */
    public static boolean isGifFile(String path) {
        return path.toLowerCase().endsWith(".gif");
    }

    public static boolean isSvgFile(String path) {
        return path.toLowerCase().endsWith(".svg");
    }

    public static boolean isVideoFile(String path) {
        return containsExtension(path, VIDEO_FILE_EXTENSIONS);
    }

    public static boolean isAudioFile(String path) {
        return containsExtension(path, AUDIO_FILE_EXTENSIONS);
    }

    /**
     * Queues a download once per message id and local id, with a key such as
     * "messageId_42_localId_7". It marks the attachment DOWNLOAD_IN_PROGRESS, saves it, queues the
     * download and broadcasts for the conversation. The method is synchronized on the class, so
     * two callers cannot both pass the contains check for the same key.
     */
    public static synchronized void downloadMessageAttachment(Attachable theAttachment, PMDMessage message, boolean isIndividualMessageDownload, Context context) {
        final String downloadAttachmentKey = String.format("messageId_%d_localId_%d", message.getId(), theAttachment.getLocalId());
        if (!downloadingMessageAttachments.contains(downloadAttachmentKey)) {
            downloadingMessageAttachments.add(downloadAttachmentKey);
            theAttachment.setStatus(AttachmentStatus.DOWNLOAD_IN_PROGRESS);
            DatabaseHelper.get().getAttachments().getBulkInserter(context).updateAttachmentByLocalId(theAttachment);
            DownloadQueueManager.getInstance().addAttachmentToQueue(context, theAttachment.getLocalId(), message.getId(), message.getConversationId(), isIndividualMessageDownload);
            DownloadQueueManager.newDownloadProcessedIntent().withConvoId(Long.toString(message.getConversationId())).sendBroadcast(context);
        }
    }

    /**
     * Each string under the "deletedAttachmentPositions" extra is passed to removeAttachment as a
     * file path. The callback runs even when the extra is missing.
     */
    public static void removeDeletedAndRefreshAttachmentsDisplay(Intent data, AttachmentHandler attachmentHandler, Runnable onDidRemoveAndRefresh) {
        ArrayList<String> deletedFilepaths = data.getStringArrayListExtra("deletedAttachmentPositions");
        if (deletedFilepaths != null) {
            for (String filepath : deletedFilepaths) {
                attachmentHandler.removeAttachment(filepath);
            }
        }
        if (onDidRemoveAndRefresh != null) onDidRemoveAndRefresh.run();
    }

    /**
     * Reads the whole file on the caller's thread with the platform default charset. On a read
     * error the root cause message becomes the text. onRendered runs in finally, so the flipper
     * switches even after a failure.
     */
    public static void renderTextFile(final File file, final ScrollView scrollContainer, final TextView textView, final Runnable onRendered) {
        scrollContainer.setVisibility(View.VISIBLE);
        try {
            textView.setText(FileUtils.readFileToString(file));
        } catch (IOException e) {
            textView.setText(ExceptionUtils.getRootCauseMessage(e));
        } finally {
            if (onRendered != null) onRendered.run();
        }
    }

    /**
     * Decodes at full size on a background thread and applies rotation, then sets the bitmap and
     * resets zoom on the UI thread. Any exception shows the error drawable, including the one
     * thrown when decodeFile returns null for an unreadable file. onRendered runs either way.
     */
    public static void renderImageFile(final Context context, final File file, final TouchImageView view, final Runnable onRendered) {
        Threading.runBackgroundWork(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            try {
                bitmap = PMDUtils.rotateImageIfNeeded(bitmap, file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
                final Bitmap finalBitmap = bitmap;
                Threading.runOnUiThread(() -> {
                    view.setImageBitmap(finalBitmap);
                    view.resetZoom();
                    view.setVisibility(View.VISIBLE);
                    if (onRendered != null) onRendered.run();
                });
            } catch (Exception e) {
                PMDUtils.logError(e);
                Threading.runOnUiThread(() -> {
                    view.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.pa_error_contact_pmd_grey_square));
                    view.resetZoom();
                    view.setVisibility(View.VISIBLE);
                    if (onRendered != null) onRendered.run();
                });
            }
        });
    }

    public static void renderSvgFile(final Context context, final File file, final ImageView view, final Runnable onSuccessRendered, final Runnable onRenderFailed) {
        if (onRenderFailed != null) onRenderFailed.run();
    }

    /**
     * Loads the file as an animated GIF into view through Glide; the listener only reports the
     * outcome, logging and running onRenderFailed on error or running onSuccessRendered once
     * ready.
     */
    public static void renderGifFile(final Context context, final File file, @NonNull final ImageView view, final Runnable onSuccessRendered, final Runnable onRenderFailed) {
        Glide
                .with(context)
                .load(file)
                .asGif()
                .listener(new RequestListener<File, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GifDrawable> target, boolean isFirstResource) {
                        logger.error("onException", e);
                        if (onRenderFailed != null) onRenderFailed.run();
                        return false; // don't consume the event, so other listeners are notified as well
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, File model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (onSuccessRendered != null) onSuccessRendered.run();

                        // if returning true then the image wont be set.
                        return false;
                    }
                })
                .into(view);
    }

    /**
     * Builds the MediaItem off the UI thread, then sets it and prepares the player on the UI
     * thread, where the player was created. prepare() alone does not start playback here; the
     * controller is shown so the user can start it.
     */
    public static void renderVideoOrAudioFile(final ExoPlayer player, final File file, final PlayerView playerView, final Runnable onRendered) {
        Threading.runBackgroundWork(() -> {
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));

            Threading.runOnUiThread(() -> {
                playerView.setUseController(true);
                playerView.setControllerAutoShow(true);
                player.setMediaItem(mediaItem);
                player.prepare();
                playerView.setVisibility(View.VISIBLE);
                if (onRendered != null) onRendered.run();
            });

        });
    }

    /**
     * Renders every page on a background thread and scales it until its width exceeds 450dp in
     * pixels. Each page then gets its own zoomable view, appended on the UI thread. An IOException
     * while opening or rendering hides the scroll view and shows the non-renderable container with
     * the error drawable and no open-with button.
     */
    public static void renderPdfFile(final Context context, final ViewGroup pdfPagesContainer, final File file, final SwipeableScrollView scrollView, final ViewGroup nonRenderableContainerPreview, final Runnable onRendered) {
        // Cleared synchronously so pages from an earlier PDF are gone before new ones are
        // appended.
        pdfPagesContainer.removeAllViews();

        Threading.runBackgroundWork(() -> {

            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                int pageCount = pdfRenderer.getPageCount();

                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = pdfRenderer.openPage(i);

                    float pageWidth = page.getWidth();
                    float pageHeight = page.getHeight();

                    // Page size is in points, so the unscaled bitmap has one pixel per point.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(),
                            page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    page.close();

                    // For example, with a 900 px limit at density 2, a 612-point page grows 612,
                    // 765, 956.25 and stops after two steps. Height scales by the same 1.5625, so
                    // the aspect ratio holds. A page already wider than the limit keeps its size.
                    int minPixels = PMDUtils.toPixels(450, context);
                    while (pageWidth <= minPixels) {
                        pageWidth = pageWidth * PDF_SCALE_UP_FACTOR;
                        pageHeight = pageHeight * PDF_SCALE_UP_FACTOR;
                    }
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) pageWidth, (int) pageHeight, true);

                    Threading.runOnUiThread(() -> {
                        TouchImageView pdfImageView = new TouchImageView(context);
                        pdfImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        pdfImageView.setImageBitmap(scaledBitmap);
                        pdfPagesContainer.addView(pdfImageView);
                    });

                }

                try {
                    pdfRenderer.close();
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    PMDUtils.logError(e);
                }

                Threading.runOnUiThread(() -> {
                    scrollView.setBackgroundColor(Color.WHITE);
                    if (onRendered != null) onRendered.run();
                });

            } catch (IOException e) {
                PMDUtils.logError(e);
                Threading.runOnUiThread(() -> {
                    scrollView.setVisibility(View.GONE);
                    nonRenderableContainerPreview.setVisibility(View.VISIBLE);
                    ImageView thumbnailImageView = nonRenderableContainerPreview.findViewById(R.id.imageViewNonRenderable);
                    thumbnailImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.pa_error_contact_pmd_grey_square));
                    ViewGroup button = nonRenderableContainerPreview.findViewById(R.id.cannotPreviewContainer);
                    button.setVisibility(View.GONE);
                    if (onRendered != null) onRendered.run();
                });
            }

        });
    }


    /**
     * Copies the file once into AttachmentPreviewExports under external files, keeping its name,
     * then opens it through a FileProvider URI with read permission granted. An existing copy with
     * that name is reused, not overwritten. When no app handles ACTION_VIEW, a long toast says so.
     */
    private static void openFileWithExternalApp(final Context context, final File file) {
        File attachmentPreviewExportsFolder = new File(context.getExternalFilesDir(null) + "/AttachmentPreviewExports");
        attachmentPreviewExportsFolder.mkdirs();
        File exportedFile = new File(attachmentPreviewExportsFolder, file.getName());
        if (!exportedFile.exists()) {
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(exportedFile));
                IOUtils.copy(bufferedInputStream, bufferedOutputStream);
            } catch (IOException e) {
                PMDUtils.logError(e);
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
                IOUtils.closeQuietly(bufferedOutputStream);
            }
        }
        Uri uri = FileProvider.getUriForFile(context, "com.fenrolio.android.provider", exportedFile);
        Intent targetIntent = new Intent(Intent.ACTION_VIEW);
        // The URI is also carried in ClipData so the read grant flag covers it there as well as in
        // the data field.
        targetIntent.setClipData(ClipData.newRawUri("", uri));
        targetIntent.setData(uri);
        targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(targetIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.attachment_viewer_no_available_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an icon chosen from the file path and an open-with button that exports the file and
     * opens it in another app; the file's content is never read here, and onRendered runs at once.
     */
    public static void renderOtherFile(final Context context, final ViewGroup nonRenderableContainerPreview, final File file, boolean isImportFlow, final Runnable onRendered) {
        nonRenderableContainerPreview.setVisibility(View.VISIBLE);

        ImageView thumbnailImageView = nonRenderableContainerPreview.findViewById(R.id.imageViewNonRenderable);
        thumbnailImageView.setImageDrawable(AppCompatResources.getDrawable(context, PatientAttachmentUtils.ThumbnailFileExtension.fromFilePath(file.getAbsolutePath(), false, isImportFlow)));
        ViewGroup button = nonRenderableContainerPreview.findViewById(R.id.cannotPreviewContainer);
        button.setVisibility(View.VISIBLE);
        Button openWithButton = nonRenderableContainerPreview.findViewById(R.id.openWithButton);
        openWithButton.setOnClickListener((v) -> {
            openFileWithExternalApp(context, file);
        });

        if (onRendered != null) onRendered.run();

    }

    /**
     * Immutable, parcelable record of one attachment. Equality and hash use only filepath, so
     * entries for the same path are equal whatever their size, URI or ids; two null paths also
     * compare equal.
     */
    public static class AttachmentData implements Parcelable {
        /**
         * Seeds for HashCodeBuilder, which requires odd non-zero values; both are odd.
         */
        private static final int HASH_INITIAL = 19;
        private static final int HASH_MULTIPLIER = 39;

        public static final Creator<AttachmentData> CREATOR = new Creator<AttachmentData>() {
            @Override
            public AttachmentData createFromParcel(Parcel in) {
                return new AttachmentData(in);
            }

            @Override
            public AttachmentData[] newArray(int size) {
                return new AttachmentData[size];
            }
        };

        private final String filepath;
        /**
         * -1 when the attachment was added from a local file through addAttachment(filepath, uri).
         */
        private final long filesize;
        private final Uri uri;
        private final boolean needsUpload;
        private final long attachmentLocalId;

        public AttachmentData(String filepath, long filesize, Uri uri, boolean needsUpload, long attachmentLocalId) {
            this.filepath = filepath;
            this.filesize = filesize;
            this.uri = uri;
            this.needsUpload = needsUpload;
            this.attachmentLocalId = attachmentLocalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof AttachmentData))
                return false;
            return StringUtils.equals(filepath, ((AttachmentData) obj).filepath);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER)
                    .append(filepath)
                    .toHashCode();
        }

        public String getFilepath() {
            return filepath;
        }

        public long getFilesize() {
            return filesize;
        }

        public Uri getUri() {
            return uri;
        }

        public boolean getNeedsUpload() {
            return needsUpload;
        }

        public long getAttachmentLocalId() {
            return attachmentLocalId;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; needsUpload travels as an
         * int, 1 or 0.
         */
        public AttachmentData(Parcel in) {
            filepath = in.readString();
            filesize = in.readLong();
            uri = in.readParcelable(Uri.class.getClassLoader());
            needsUpload = in.readInt() != 0;
            attachmentLocalId = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filepath);
            dest.writeLong(filesize);
            dest.writeParcelable(uri, flags);
            dest.writeInt(needsUpload ? 1 : 0);
            dest.writeLong(attachmentLocalId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }


}
