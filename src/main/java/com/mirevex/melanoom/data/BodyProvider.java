/*
 * Serves the body atlas images and body-part rows of the asset-backed database through content
 * URIs under one authority. Clients build URIs from the public constants and bodyPart(). A URI
 * matcher sorts each URI into one of three schemes; openAssetFile turns that scheme into an asset
 * path, and query turns it into a lookup in the body_part table through BodyDBHelper. Atlas id 0
 * is the front view and 1 the rear. Insert, update and delete throw, and no MIME type is reported.
 */
package com.mirevex.melanoom.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class BodyProvider extends ContentProvider {

	/**
	 * The ordinals are the UriMatcher codes; UriMatcher.NO_MATCH is -1, so it never equals an
	 * ordinal.
	 */
	private enum UriSchemes {
		ATLAS, ATLAS_MASK, BODY_PART
	}

	public static final class BodyPartFields {
		public static final String LEFT = "left";
		public static final String RIGHT = "right";
		public static final String TOP = "top";
		public static final String BOTTOM = "bottom";
	}

	public static final String AUTHORITY = "com.mirevex.melanoom.bodyprovider";
	private static final String BASE_PATH = "atlases";
	private static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH);
	
	public static final Uri BODY_FRONT = ContentUris.withAppendedId(CONTENT_URI, 0);
	public static final Uri BODY_REAR = ContentUris.withAppendedId(CONTENT_URI, 1);
	public static final Uri BODY_FRONT_MASK = Uri.withAppendedPath(BODY_FRONT, "mask");
	public static final Uri BODY_REAR_MASK = Uri.withAppendedPath(BODY_REAR, "mask");
	
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Each "#" matches one numeric segment, so atlases/1/mask is ATLAS_MASK and atlases/1/5 is
		// BODY_PART. Segment 0 is "atlases" and segment 1 the atlas id.
		URI_MATCHER.addURI(AUTHORITY, BASE_PATH + "/#", UriSchemes.ATLAS.ordinal());
		URI_MATCHER.addURI(AUTHORITY, BASE_PATH + "/#/mask", UriSchemes.ATLAS_MASK.ordinal());
		URI_MATCHER.addURI(AUTHORITY, BASE_PATH + "/#/#", UriSchemes.BODY_PART.ordinal());
	}

	public static Uri bodyPart(int partId, boolean rear) {
		return ContentUris.withAppendedId((rear ? BODY_REAR : BODY_FRONT), partId);
	}

	private BodyDBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Building the helper runs the asset copy when needed, so it happens when the provider
		// starts rather than on the first query.
		dbHelper = new BodyDBHelper(getContext());
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		final int scheme = URI_MATCHER.match(uri);
		final List<String> path = uri.getPathSegments();
		String filename = null;
		
		// Each atlas has its own asset folder. Atlas 1's mask resolves to body/1/mask.png, and
		// part 5 of atlas 0 resolves to body/0/body_part_5.png.
		if (scheme == UriSchemes.ATLAS.ordinal()) {
			filename = path.get(1) + "/body.png";
		} else if (scheme == UriSchemes.ATLAS_MASK.ordinal()) {
			filename = path.get(1) + "/mask.png";
		} else if (scheme == UriSchemes.BODY_PART.ordinal()) {
			filename = path.get(1) + "/body_part_" + path.get(2) + ".png";
		} else
			throw new FileNotFoundException("File not found: " + uri.toString());
		
		AssetFileDescriptor afd = null;
		try {
			// openFd needs the asset stored uncompressed in the package. Any failure, including a
			// missing file, surfaces as FileNotFoundException naming the requested URI.
			afd = getContext().getAssets().openFd("body/" + filename);
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException("File not found: " + uri.toString());
		}
		return afd;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Returning null declares no MIME type for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final int scheme = URI_MATCHER.match(uri);
		final List<String> path = uri.getPathSegments();

		// Only single-part URIs can be queried. Atlas URIs, mask URIs and unmatched URIs all end
		// in the exception below.
		if (scheme == UriSchemes.BODY_PART.ordinal()) {
			queryBuilder.setTables("body_part");
			// path segments are numeric, enforced by the matcher
			queryBuilder.appendWhere("atlasid=" + path.get(1) + " AND partid=" + path.get(2));
		} else {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// make sure that potential listeners are getting notified
		Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the request URI. This provider never writes, so no change is
		// signalled from here.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
