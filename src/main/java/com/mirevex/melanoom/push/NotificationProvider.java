/*
 * Exposes the notification table as a content provider at CONTENT_URI, matching either the whole
 * collection or a single row by an appended numeric id. Each operation turns the Uri into a row
 * filter, runs it on the helper's database and notifies observers of the Uri, so cursor loaders
 * such as the one in ReadNotificationsActivity requery. Insert accepts only the collection Uri.
 * The switch labels 0 and 1 stand for the ordinals of UriSchemes, so reordering that enum changes
 * which case each Uri reaches.
 */
package com.mirevex.melanoom.push;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.v4.database.DatabaseUtilsCompat;

public class NotificationProvider extends ContentProvider
{
  public final static String AUTHORITY = "com.mirevex.melanoom.pushnotificationprovider";

  private static final String BASE_PATH = "messages";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
      + "/" + BASE_PATH);

  public final static String ID = "_id";
  public final static String TITLE = "title";
  public final static String DESCRIPTION = "description";
  public final static String URL = "url";

  /**
   * The ordinals 0 and 1 serve as the matcher's codes and as the switch labels below.
   */
  private enum UriSchemes { NOTIFICATIONS, NOTIFICATION  }
  /**
   * NO_MATCH goes to the default branch of every switch.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    // "messages" maps to 0 and "messages/#" to 1. The # matches digits only, so a Uri like
    // messages/abc gets NO_MATCH and each operation throws.
    URI_MATCHER.addURI(AUTHORITY, BASE_PATH,
                       UriSchemes.NOTIFICATIONS.ordinal());
    URI_MATCHER.addURI(AUTHORITY, BASE_PATH + "/#",
                       UriSchemes.NOTIFICATION.ordinal());
  }

  private NotificationDBHelper dbHelper;

  @Override
  public boolean onCreate()
  {
    dbHelper = new NotificationDBHelper(getContext());
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    switch (URI_MATCHER.match(uri))
    {
      case 0:
        // nothing to do
        break;
      case 1:
        // For a row Uri such as messages/42 with selection "is_read=0", this becomes "(is_read=0)
        // AND (_id=?)" with "42" appended to the arguments.
        selection = DatabaseUtilsCompat.concatenateWhere(selection, ID + "=?");
        selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                                                                new String[] {uri.getLastPathSegment()});
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int result = db.delete(NotificationDBHelper.TABLE_NOTIFICATION, selection, selectionArgs);
    // Observers are told only when at least one row was removed.
    if (result > 0)
      getContext().getContentResolver().notifyChange(uri, null);
    return result;
  }

  @Override
  public String getType(Uri uri)
  {
    // No MIME types are reported for either Uri form.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    switch (URI_MATCHER.match(uri))
    {
      case 0:
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // The values may carry their own _id, as SyncMessagesService's do. That id then becomes the
    // primary key, and the returned Uri ends in it.
    long id = db.insert(NotificationDBHelper.TABLE_NOTIFICATION, null, values);
    getContext().getContentResolver().notifyChange(uri, null);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    switch (URI_MATCHER.match(uri))
    {
      case 0:
        // nothing to do
        break;
      case 1:
        // Builds the clause _id='42' with the segment escaped. The builder combines it with the
        // caller's selection.
        queryBuilder.appendWhere(ID + "=");
        queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    queryBuilder.setTables(NotificationDBHelper.TABLE_NOTIFICATION);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    try
    {
      Cursor result = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
      // The cursor watches the request Uri, so the notifyChange calls in delete, insert and update
      // make open loaders reload.
      result.setNotificationUri(getContext().getContentResolver(), uri);
      return result;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Every query failure reaches the caller as an unchecked exception after it is logged.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs)
  {
    switch (URI_MATCHER.match(uri))
    {
      case 0:
        // nothing to do
        break;
      case 1:
        selection = DatabaseUtilsCompat.concatenateWhere(selection, ID + "=?");
        selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    int result = db.update(NotificationDBHelper.TABLE_NOTIFICATION, values, selection, selectionArgs);
    // Unlike delete, this notifies even when no row matched.
    getContext().getContentResolver().notifyChange(uri, null);
    return result;
  }
}
