/*
 * Ships a read-only SQLite database from the app assets into the app's database folder and opens
 * it through the standard helper. The constructor passes name and version to the superclass and
 * then deploys the file. Because the create and upgrade hooks are empty, the schema and rows come
 * only from the copied asset.
 */
package com.mirevex.melanoom.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BodyDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "body.db";
	private static final int DB_VERSION = 1;

	public BodyDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		deployDatabase(context);
	}

	private static String getDbFilename(Context context) {
		return context.getDatabasePath(DB_NAME).getPath();
	}

	/**
	 * Copies only when the existing file cannot be opened or carries a user version other than
	 * DB_VERSION. A failed copy is rethrown as an Error, so the caller stops instead of opening a
	 * missing or partial file.
	 */
	public static void deployDatabase(Context context) {
		if (isDatabaseCopied(context))
			return;
		try {
			copyDatabase(context);
		} catch (IOException e) {
			throw new Error("Error copying database", e);
		}
	}

	private static boolean isDatabaseCopied(Context context) {
		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(getDbFilename(context), null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database doesn't exist or is corrupt
		}
		// Stays -1 when opening fails. A file stamped version 1 counts as deployed; a missing file
		// or one stamped 0 is copied again.
		int version = -1;
		if (checkDB != null) {
			version = checkDB.getVersion();
			checkDB.close();
		}

		return checkDB == null ? false : version == DB_VERSION;
	}

	private static void copyDatabase(Context context) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			File dbFile = new File(getDbFilename(context));
			// The databases folder may not exist on first run, so parent folders are created
			// first; the output stream then truncates any older file and replaces it whole.
			FileUtils.forceMkdir(dbFile.getParentFile());
			dbFile.createNewFile();

			input = context.getAssets().open("body/" + DB_NAME);
			output = new FileOutputStream(dbFile);
			IOUtils.copy(input, output);
			output.flush();
		} finally {
			// Both streams start as null, so whichever was opened is still released if an earlier
			// step throws.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}
}
