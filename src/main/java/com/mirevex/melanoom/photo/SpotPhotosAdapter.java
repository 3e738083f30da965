/*
 * Pages a database cursor of photo rows into the base photo pager: each position maps to one
 * cursor row whose id, data-ready flag and crop edges supply the photo Uri, the readiness and the
 * default viewport. swapCursor has to run before any position lookup, because it caches the column
 * indexes that every accessor reads; until then getCount reports 0. getItemPosition scans the
 * cursor and keeps a page only while a row still matches both its id and its loaded state. Every
 * accessor moves the one shared cursor, so each read follows directly after its own move.
 */
package com.mirevex.melanoom.photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.BaseColumns;

class SpotPhotosAdapter extends PhotoAdapterBase
{
  private Cursor cursor;

  private int idCol;
  private int dataReadyCol;
  private int cropLeftCol;
  private int cropTopCol;
  private int cropRightCol;
  private int cropBottomCol;

  private final Uri imageBaseUri;

  public SpotPhotosAdapter(Context context, Uri imageBaseUri, String cacheFolderName)
  {
    super(context, PhotoHelper.OPTIONS.inSampleSize, cacheFolderName);
    this.imageBaseUri = imageBaseUri;
  }

  public boolean isInitialized()
  {
    return cursor != null;
  }

  public void swapCursor(Cursor c)
  {
    this.cursor = c;
    if (cursor != null)
    {
      // Indexes are looked up once per cursor and reused by every accessor. getColumnIndex gives
      // -1 for a column the cursor lacks.
      idCol = cursor.getColumnIndex(BaseColumns._ID);
      dataReadyCol = cursor.getColumnIndex("data_ready");
      cropLeftCol = cursor.getColumnIndex("crop_left");
      cropTopCol = cursor.getColumnIndex("crop_top");
      cropRightCol = cursor.getColumnIndex("crop_right");
      cropBottomCol = cursor.getColumnIndex("crop_bottom");
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemPosition(Object object)
  {
    // POSITION_NONE makes the pager rebuild the page. It is returned when no row has the page's
    // id, and also when the id matches but the ready flag differs. For example, photo 7 shown as
    // not loaded while its row now has data_ready 1 is recreated, so the image can load.
    int result = POSITION_NONE;
    if (cursor != null && cursor.moveToFirst())
    {
      long itemId = getItemId(object);
      boolean pageReady = isImageLoaded(object);
      do
      {
        boolean rowReady = cursor.getInt(dataReadyCol) != 0;
        if (cursor.getLong(idCol) == itemId && rowReady == pageReady)
        {
          result = cursor.getPosition();
          break;
        }
      }
      while (cursor.moveToNext());
    }
    return result;
  }

  /**
   * The row is valid only until the next move, and getItemPosition moves the same cursor while it
   * scans.
   */
  public Cursor getItemAt(int position) {
    cursor.moveToPosition(position);
    return cursor;
  }

  @Override
  protected long getId(int position) {
    return getItemAt(position).getLong(idCol);
  }

  @Override
  protected boolean isDataReady(int position) {
    return getItemAt(position).getInt(dataReadyCol) != 0;
  }

  @Override
  protected Uri getPhotoUri(int position) {
    return ContentUris.withAppendedId(imageBaseUri, getId(position));
  }

  @Override
  protected Rect getDefaultViewport(int position) {
    Cursor cursor = getItemAt(position);
    return new Rect(cursor.getInt(cropLeftCol),
                    cursor.getInt(cropTopCol),
                    cursor.getInt(cropRightCol),
                    cursor.getInt(cropBottomCol));
  }

  @Override
  public int getCount() {
    return cursor != null ? cursor.getCount() : 0;
  }
}
