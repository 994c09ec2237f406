package im.crisp.client.internal.g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;

/**
 * Picks a file to attach: any file for 29155, an image for 30105. A cancelled pick gives
 * Uri.EMPTY, and a pick that returned nothing gives null.
 */
public final class GetContentContract extends ActivityResultContract<Integer, Uri> {

    /**
     * The request codes only choose the MIME filter. A null or unknown request picks any file.
     */
    public static final int REQUEST_FILE = 29155;
    public static final int REQUEST_PHOTO = 30105;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Integer request) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request != null && request == REQUEST_PHOTO ? "image/*" : "*/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return Uri.EMPTY;
        }
        // The data may still be null, so callers must handle null apart from Uri.EMPTY, which
        // means a cancelled pick.
        return intent != null ? intent.getData() : null;
    }
}
