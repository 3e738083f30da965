/*
 * Creates and versions the SQLite database behind NotificationProvider: one table of pushed
 * messages whose column names come from the provider's constants. Its is_read column defaults to 0
 * and is not among the provider's named columns.
 */
package com.mirevex.melanoom.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationDBHelper extends SQLiteOpenHelper
{
  public static final String TABLE_NOTIFICATION = "notification";

  private static final String DATABASE_NAME = "push_notifications";
  /**
   * Raising this number makes onUpgrade run on existing installs.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String CREATE_NOTIFICATION_TABLE =
      "create table " + TABLE_NOTIFICATION + " (" +
          NotificationProvider.ID + " integer primary key autoincrement," +
          NotificationProvider.TITLE + " string not null," +
          NotificationProvider.DESCRIPTION + " string not null," +
          NotificationProvider.URL + " string," +
          "is_read integer not null default 0);";


  public NotificationDBHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL(CREATE_NOTIFICATION_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Any version change drops the table and recreates it empty, so stored messages are discarded
    // on upgrade.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
    onCreate(db);
  }
}
