/*
 * Hands out numbered content URIs for temporary images and backs each one with a file named after
 * its id in a private temp_images folder. newUri goes through the content resolver to insert,
 * which gives the next id from a counter kept in SharedPreferences. openFile creates or opens that
 * file, query reports its absolute path, and delete removes it. onCreate must set the folder
 * before any of these run.
 */
package com.mirevex.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TemporaryImageProvider extends ContentProvider {
    /**
     * Has id 0. insert starts its ids at 1, so newUri never returns this URI.
     */
    public static final Uri STATIC_IMAGE;
    private File imageDir;

    public static final String AUTHORITY = "com.mirevex.temporaryimageprovider";
    private static final String BASE_PATH = "images";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
        + BASE_PATH);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static enum UriSchemes { IMAGE }

    static {
        // "#" matches only a numeric segment, so every accepted URI ends in digits, and those
        // digits are used as the file name. A match returns IMAGE's ordinal, 0; anything else
        // returns NO_MATCH.
        URI_MATCHER.addURI(AUTHORITY, BASE_PATH + "/#", UriSchemes.IMAGE.ordinal());

        STATIC_IMAGE = ContentUris.withAppendedId(CONTENT_URI, 0);
    }

    public static Uri newUri(Context context) {
        return context.getContentResolver().insert(CONTENT_URI, null);
    }

    public boolean onCreate() {
        // Only the path is built here; openFile creates the folder the first time it is needed.
        imageDir = new File(getContext().getFilesDir().getAbsolutePath() + "/temp_images");
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        final int uriType = URI_MATCHER.match(uri);

        if (uriType != UriSchemes.IMAGE.ordinal())
            throw new RuntimeException("Invalid uri: " + uri);

        // Each flag is tested as a substring. For example, "rwt" gives MODE_READ_WRITE with
        // MODE_TRUNCATE, and "wa" gives MODE_WRITE_ONLY with MODE_APPEND.
        boolean read = mode.contains("r");
        boolean write = mode.contains("w");

        int fileMode = 0;
        if (read && write)
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE;
        else if (write)
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY;
        else if (read)
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;

        if (mode.contains("t"))
            fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;

        if (mode.contains("a"))
            fileMode |= ParcelFileDescriptor.MODE_APPEND;

        // mkdir makes a single level, which is enough because the app's files directory already
        // exists.
        if (! imageDir.exists()) imageDir.mkdir();
        File file = new File(imageDir, uri.getLastPathSegment());
        // MODE_CREATE is always added, so an id fresh from insert can be opened before anything
        // was written. A read-only open of such an id yields a new empty file.
        return ParcelFileDescriptor.open(file, fileMode | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int uriType = URI_MATCHER.match(uri);

        if (uriType != UriSchemes.IMAGE.ordinal())
            throw new IllegalArgumentException("Cannot delete " + uri);

        File file = new File(imageDir, uri.getLastPathSegment());
        // Checked first so the return value is 1 only when a file was actually there; a missing
        // file is nothing to delete.
        boolean result = file.exists();
        try {
            // forceDelete throws IOException when the file cannot be removed. That is rethrown
            // unchecked, so callers see a failure rather than a count of 0.
            if (result) FileUtils.forceDelete(file);
            return result ? 1 : 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    /**
     * Synchronized, so callers on different threads never get the same id.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (! uri.equals(CONTENT_URI)) throw new IllegalArgumentException("Cannot insert to " + uri);
        SharedPreferences sp = getContext().getSharedPreferences(TemporaryImageProvider.class.getSimpleName(), Context.MODE_PRIVATE);
        long n = sp.getLong("lastImageId", 0) + 1;
        sp.edit().putLong("lastImageId", n).commit();
        return ContentUris.withAppendedId(CONTENT_URI, n);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int uriType = URI_MATCHER.match(uri);

        if (uriType != UriSchemes.IMAGE.ordinal())
            throw new IllegalArgumentException("Cannot query " + uri);

        // Exactly one row; only _ID and DATA are filled, with DATA as the absolute file path, and
        // any other column is null. No projection means those two.
        if (projection == null)
            projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.Images.Media.DATA };
        MatrixCursor result = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder builder = result.newRow();
        for (String name : projection) {
            // The id is added as the URI's text segment, not parsed into a number.
            if (name.equals(MediaStore.MediaColumns._ID)) builder.add(uri.getLastPathSegment());
            else if (name.equals(MediaStore.Images.Media.DATA)) {
                File file = new File(imageDir, uri.getLastPathSegment());
                builder.add(file.getAbsolutePath());
            }
            else builder.add(null);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update call throws, whatever the uri.
        throw new UnsupportedOperationException();
    }
}
