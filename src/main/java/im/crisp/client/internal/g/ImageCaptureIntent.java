/*
 * Activity result contract that asks a camera app to write a photo into a file this app owns,
 * shared as a FileProvider content URI. The caller first gets a URI from createCaptureUri, which
 * creates an empty JPEG file under the app's files directory, then launches the contract with it.
 * createIntent stores that URI in imageUri, and parseResult hands it back once the camera reports
 * success. Because the URI lives in the instance between launch and result, createIntent or the
 * URI constructor must run before parseResult.
 */
package im.crisp.client.internal.g;

import androidx.activity.result.contract.ActivityResultContract;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.utils.ClientInfo;


import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageCaptureIntent extends ActivityResultContract<Uri, Uri> {

    public static final String STATE_URI_KEY = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

    private static final String ATTACHMENTS_PATH = "im.crisp.client/attachments";
    private static final String IMAGE_PREFIX = "IMG_";
    private static final String JPG_EXTENSION = ".jpg";
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Set by createIntent or the constructor and cleared by a successful parseResult, which
     * dereferences it.
     */
    private Uri imageUri;

    public ImageCaptureIntent() {
    }

    public ImageCaptureIntent(Uri uri) {
        imageUri = uri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public static @Nullable Uri createCaptureUri(@NonNull Context context) {
        File filesDir = context.getFilesDir();
        String path = filesDir.getAbsolutePath() + File.separator + ATTACHMENTS_PATH;
        File imageDir = new File(path);
        // The file can be made only if the directory already exists or mkdirs creates it;
        // otherwise the result is null.
        if (imageDir.exists() || imageDir.mkdirs()) {
            File imageFile = null;
            try {
                // createTempFile puts generated characters between the timestamp prefix and
                // ".jpg", so two captures in the same second still get distinct files.
                imageFile = File.createTempFile(
                        IMAGE_PREFIX + DATE_FORMAT.format(new Date()),
                        JPG_EXTENSION, imageDir
                );
            } catch (IOException ex) {
                Crisp.logError("Crisp", ex);
            }
            if (imageFile != null) {
                // The file is exposed as a content URI under the authority from ClientInfo, not as
                // a raw file path.
                return FileProvider.getUriForFile(
                        context,
                        ClientInfo.getAuthority(context),
                        imageFile
                );
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri uri) {
        imageUri = uri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The camera app needs write access to this content URI to store the photo, and read
        // access to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // On cancel or failure the result is Uri.EMPTY, not null, and imageUri is kept.
        if (resultCode != Activity.RESULT_OK) {
            return Uri.EMPTY;
        }

        // Returns an equal copy and clears the field, so another successful result needs a fresh
        // createIntent first.
        Uri resultUri = imageUri.buildUpon().build();
        imageUri = null;
        return resultUri;
    }
}
