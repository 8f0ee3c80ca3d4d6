/*
 * Creates empty, uniquely named JPEG files in a cache subdirectory, builds content URIs for them
 * under an authority derived from the package name, and serves those files through openFile and a
 * one-row OpenableColumns query. App code calls the static helpers before a capture. resolve
 * accepts only URIs with exactly one path segment that matches a 36-character UUID-style name plus
 * ".jpg", so no other path under the directory can be reached. Insert, update and delete throw,
 * and getType reports image/jpeg for any URI.
 */
package cn.obderen.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Serves camera captures stored in the app's cache directory.
 */
public final class CapturePhotoProvider extends ContentProvider {
    static String authority(Context context) {
        return context.getPackageName() + ".photos";
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), "capture-photos");
    }

    /**
     * The directory is created on demand. createNewFile returns false when the name already
     * exists, so a name clash fails with IOException instead of reusing an existing file.
     */
    static File createPhoto(Context context) throws IOException {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create photo cache");
        }
        File file = new File(directory, UUID.randomUUID() + ".jpg");
        if (!file.createNewFile()) {
            throw new IOException("Could not create a photo file");
        }
        return file;
    }

    /**
     * Only the file name goes into the path, and resolve rebuilds the file from directory(). A
     * file passed in from another directory therefore yields a URI that is looked up inside
     * directory() instead.
     */
    static Uri photoUri(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(file.getName())
                .build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name must be 36 lowercase hex digits or hyphens followed by ".jpg", which is the
        // form UUID.toString produces. A name containing "/" or "..", or one with uppercase hex,
        // cannot match.
        if (!authority(getContext()).equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[0-9a-f-]{36}\\.jpg")) {
            throw new FileNotFoundException("Unknown photo");
        }
        File file = new File(directory(getContext()), name);
        // A file deleted by cleanup or close after its URI was handed out is reported as missing.
        if (!file.isFile()) throw new FileNotFoundException("Photo no longer available");
        return file;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The requested mode is passed through unchanged, so a caller granted write access can
        // fill the capture through this descriptor.
        return ParcelFileDescriptor.open(resolve(uri),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A null projection means the two default columns, display name and size.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = resolve(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    // Every photo is reported under the same display name rather than its UUID
                    // file name. Requested columns other than these two stay null.
                    row[i] = "photo.jpg";
                }
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
            // Return an empty cursor for unknown photos.
        }
        // An unknown or vanished photo yields a cursor with the requested columns but no rows.
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * No setup is needed, because every path is derived from the context on each call.
     */
    @Override public boolean onCreate() { return true; }
}
