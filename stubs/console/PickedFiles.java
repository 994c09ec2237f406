/*
 * Serves one file of this machine from a content provider at authority picked.files: pick stores
 * the file statically and registers the provider, and query, openFile and getType each answer with
 * that file, whatever the uri.
 */
package console;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/**
 * The system's document picker: a document provider of one file of this machine, with its name,
 * type (from its extension) and size, as a picker hands it back to the app.
 */
public final class PickedFiles extends ContentProvider {

    private static File file;

    /** The picked file's content uri. */
    public static Uri pick(File picked) {
        file = picked;
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        return Uri.parse("content://picked.files/" + Uri.encode(picked.getName()));
    }

    private static String type() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), type(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return type();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
