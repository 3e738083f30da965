/*
 * Static helpers for content URIs and reflection: decoding and copying streams through the content
 * resolver, null-tolerant URI and string conversion, EXIF orientation lookup, and a map built from
 * public string constants.
 */
package com.mirevex.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DataUtils {
    /**
     * Keys are the values of public static final String fields, inherited ones included; values
     * add the prefix. Example: a constant with value "name" and prefix "p." maps "name" to
     * "p.name". Equal values collapse to one entry.
     */
    public static Map<String, String> generateFieldMapping(Class<?> fieldsNamespace, String fieldNamePrefix) {
        Map<String, String> mapping = new HashMap<String, String>();

        for (Field field : fieldsNamespace.getFields()) {
            int mods = field.getModifiers();
            if ((mods & Modifier.PUBLIC) != 0
                    && (mods & Modifier.STATIC) != 0
                    && (mods & Modifier.FINAL) != 0
                    && field.getType().equals(String.class)) {
                try {
                    String fieldValue = (String) field.get(null);
                    mapping.put(fieldValue, fieldNamePrefix + fieldValue);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return mapping;
    }

    /**
     * Returns null when the stream cannot be opened or the data does not decode; null options use
     * decoder defaults, and closeQuietly accepts a stream that was never opened.
     */
    public static Bitmap loadBitmap(final Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap result = null;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            result = BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    /**
     * Any failure to open or copy surfaces as an unchecked RuntimeException; both streams are
     * closed either way.
     */
    public static void copy(final Context context, Uri source, Uri destination) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(source);
            os = context.getContentResolver().openOutputStream(destination);

            IOUtils.copy(is, os);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Null passes through both conversions unchanged.
     */
    public static Uri parseUri(String string) {
        return string == null ? null : Uri.parse(string);
    }

    public static String toString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    private static final String[] MEDIA_PROJECTION = new String[] {MediaStore.Images.ImageColumns.DATA};
    /**
     * Looks up the file path in the DATA column and reads its EXIF tag; a missing cursor or an
     * empty result gives 0.
     */
    public static int getExifRotation(final Context context, Uri uri) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, MEDIA_PROJECTION, null, null, null);
            int result = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = getExifRotation(cursor.getString(0));
                }
                cursor.close();
            }
            return result;
        } catch (IllegalArgumentException e) {
            //no file path available for this Uri
            return 0;
        } catch (UnsupportedOperationException e) {
            // Providers that do not support the query are likewise treated as unrotated.
            return 0;
        }
    }

    /**
     * Maps the three rotation orientations to 90, 180 and 270 degrees; any other orientation,
     * mirrored ones included, and an unreadable file give 0.
     */
    public static int getExifRotation(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            return rotation;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
