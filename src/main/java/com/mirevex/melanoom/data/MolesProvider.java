/*
 * Serves a SQLite database of persons, spots, photos and spot counters through content URIs, along
 * with photo image files kept in internal storage and example files bundled as assets. Each data
 * method matches the URI against one shared static matcher and picks a table or join. It then
 * folds ids from path segments and query parameters into the selection before calling the database
 * that MolesDBHelper opens. Writes notify observers on the request URI, and query registers each
 * cursor for those notifications. Static helpers build the URIs that clients pass in. onCreate
 * must run first because it sets the database helper and the image directory.
 */
package com.mirevex.melanoom.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.database.DatabaseUtilsCompat;

import com.mirevex.utils.DataUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MolesProvider extends ContentProvider {

    /**
     * Only URIs with this authority can match; any other authority falls through to the
     * unknown-URI branches.
     */
    public static final String AUTHORITY = "com.mirevex.melanoom.molesprovider";

    private static final String PERSONS_BASE_PATH = "persons";
    private static final String SPOTS_BASE_PATH = "spots";
    private static final String PHOTOS_BASE_PATH = "photos";
    private static final String EXAMPLES_BASE_PATH = "examples";

    public static final Uri PERSONS_URI = Uri.parse("content://" + AUTHORITY
            + "/" + PERSONS_BASE_PATH);
    public static final Uri SPOTS_URI = Uri.parse("content://" + AUTHORITY
            + "/" + SPOTS_BASE_PATH);
    public static final Uri PHOTOS_URI = Uri.parse("content://" + AUTHORITY
            + "/" + PHOTOS_BASE_PATH);
    /** examples/<file> serves assets/examples/<file>. */
    public static final Uri EXAMPLES_URI = Uri.parse("content://" + AUTHORITY
            + "/" + EXAMPLES_BASE_PATH);

    /**
     * Left outer joins keep photos whose spot or person row is missing, with those columns
     * returned as null; the spot and person aliases are the qualifiers PHOTO_FIELDS_MAP uses.
     */
    private static final String PHOTO_JOIN =
            "photo LEFT OUTER JOIN spot AS spot ON spot._id=spotid "
            + " LEFT OUTER JOIN person AS person ON person._id=spot.personid ";

    /**
     * Match codes are UriSchemes ordinals on both the registering and the comparing side, and
     * NO_MATCH (-1) equals no ordinal, so an unregistered URI always reaches an else branch.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * When one of these maps is set, SQLiteQueryBuilder translates each requested column through
     * it, and a requested column missing from the map makes the query fail.
     */
    private static final Map<String, String> SPOT_FIELDS_MAP;
    private static final Map<String, String> PHOTO_FIELDS_MAP;

    public static final String ID = "_id";

    private MolesDBHelper dbHelper;
    private File imageDir;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, PERSONS_BASE_PATH, UriSchemes.PERSONS.ordinal());
        URI_MATCHER.addURI(AUTHORITY, PERSONS_BASE_PATH + "/#/counters",
                UriSchemes.SPOT_COUNTERS.ordinal());
        URI_MATCHER.addURI(AUTHORITY, SPOTS_BASE_PATH, UriSchemes.SPOTS.ordinal());
        URI_MATCHER.addURI(AUTHORITY, SPOTS_BASE_PATH + "/#", UriSchemes.SPOT.ordinal());
        URI_MATCHER.addURI(AUTHORITY, SPOTS_BASE_PATH + "/#/images",
                UriSchemes.SPOT_IMAGES.ordinal());
        URI_MATCHER.addURI(AUTHORITY, SPOTS_BASE_PATH + "/#/images/#",
                UriSchemes.SPOT_IMAGE.ordinal());
        URI_MATCHER.addURI(AUTHORITY, SPOTS_BASE_PATH + "/#/images/#/thumbnail",
                UriSchemes.SPOT_IMAGE_THUMBNAIL.ordinal());
        URI_MATCHER.addURI(AUTHORITY, PHOTOS_BASE_PATH,
                UriSchemes.PHOTOS.ordinal());
        URI_MATCHER.addURI(AUTHORITY, EXAMPLES_BASE_PATH + "/*", UriSchemes.EXAMPLES.ordinal());
        SPOT_FIELDS_MAP = DataUtils.generateFieldMapping(SpotFields.class, "spot.");
        // _id is set after the generated mapping so it names spot._id; the two added columns are
        // correlated subqueries run per spot row, so a spot with no photos gets a count of 0 and a
        // null last timestamp.
        SPOT_FIELDS_MAP.put("_id", "spot._id");
        SPOT_FIELDS_MAP.put("last_photo_timestamp", "(select max(timestamp) " +
                "AS last_photo_timestamp from photo where spotid=spot._id)");
        SPOT_FIELDS_MAP.put("photos_count", "(select count(photo._id) " +
                "AS photos_count from photo where spotid=spot._id)");
        PHOTO_FIELDS_MAP = DataUtils.generateFieldMapping(PhotoFields.class, "photo.");
        // photo, spot and person each have an _id, and spot and person each have a name, so these
        // columns must be qualified or SQLite would reject them as ambiguous.
        PHOTO_FIELDS_MAP.put("_id", "photo._id");
        PHOTO_FIELDS_MAP.put("spot_id", "spot._id");
        PHOTO_FIELDS_MAP.put("spot_name", "spot.name");
        PHOTO_FIELDS_MAP.put("person_id", "person._id");
        PHOTO_FIELDS_MAP.put("person_name", "person.name");
    }

    public static Uri spot(long id) {
        return ContentUris.withAppendedId(SPOTS_URI, id);
    }

    /**
     * spotImages(3) gives .../spots/3/images; path segment 1 ("3") is what insert, query, update
     * and delete read as the spot id.
     */
    public static Uri spotImages(long spotId) {
        Uri.Builder builder = SPOTS_URI.buildUpon();
        builder.appendPath(Long.toString(spotId));
        builder.appendPath("images");
        return builder.build();
    }

    /**
     * counterUri(5, 2, true) gives .../persons/5/counters?body_part=2&is_rear=true; query
     * parameters play no part in matching, so it matches SPOT_COUNTERS, and insert and query turn
     * "true" into 1.
     */
    public static Uri counterUri(long personId, int bodyPart, boolean rearSide) {
        Uri.Builder builder = PERSONS_URI.buildUpon();
        builder.appendPath(Long.toString(personId)).appendPath("counters");
        builder.appendQueryParameter(CounterFields.BODY_PART, Integer.toString(bodyPart));
        builder.appendQueryParameter(CounterFields.IS_REAR, Boolean.toString(rearSide));
        return builder.build();
    }

    public static final class PersonFields {
        public static final String NAME = "name";
        public static final String IS_ACTIVE = "is_active";
    }

    public static final class SpotFields {
        public static final String NAME = "name";
        public static final String PERSON = "personid";
        public static final String BODY_PART = "body_part";
        public static final String POS_X = "x";
        public static final String POS_Y = "y";
        public static final String REAR_SIDE = "rear_side";
        public static final String CURRENT_UPPER_PHOTO = "current_upper_photo";
        public static final String CURRENT_LOWER_PHOTO = "current_lower_photo";
        public static final String PHOTOS_COUNT = "photos_count";
        public static final String LAST_PHOTO_TIMESTAMP = "last_photo_timestamp";
    }

    public static final class PhotoFields {
        public static final String SPOT = "spotid";
        public static final String TIMESTAMP = "timestamp";
        public static final String CROP_LEFT = "crop_left";
        public static final String CROP_RIGHT = "crop_right";
        public static final String CROP_TOP = "crop_top";
        public static final String CROP_BOTTOM = "crop_bottom";
        public static final String DATA_READY = "data_ready";
        public static final String SPOT_ID = "spot_id";
        public static final String SPOT_NAME = "spot_name";
        public static final String PERSON_ID = "person_id";
        public static final String PERSON_NAME = "person_name";
    }

    /**
     * These names serve both as spot_counter columns and as the query-parameter keys that
     * counterUri writes and that insert and query read.
     */
    public static final class CounterFields {
        public static final String PERSON = "personid";
        public static final String BODY_PART = "body_part";
        public static final String IS_REAR = "is_rear";
        public static final String VALUE = "value";
    }

    private enum UriSchemes {PERSONS, SPOT, SPOT_COUNTERS, SPOTS, SPOT_IMAGES,
        SPOT_IMAGE, SPOT_IMAGE_THUMBNAIL, EXAMPLES, PHOTOS}

    public MolesProvider() {
    }

    /**
     * The image directory is only located here; openFile creates it when a file is first opened.
     * Returning true reports a successful load.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new MolesDBHelper (getContext());
        imageDir = new File(getContext().getFilesDir().getAbsolutePath() + "/spot_images");
        return true;
    }

    /**
     * Only the persons list, the spots list and a spot's images are accepted; a single-spot URI is
     * rejected as unknown. Observers are notified only when at least one row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int matchId = URI_MATCHER.match(uri);
        String table;
        if (matchId == UriSchemes.PERSONS.ordinal()) {
            table = "person";
        } else if (matchId == UriSchemes.SPOTS.ordinal()) {
            table = "spot";
        } else if (matchId == UriSchemes.SPOT_IMAGES.ordinal()) {
            table = "photo";
            // concatenateWhere returns the added clause alone when the caller's selection is empty
            // or null, and otherwise joins both in parentheses with AND. The new argument is
            // appended after the caller's, so it lines up with the ? that comes last.
            selection = DatabaseUtilsCompat.concatenateWhere(selection, PhotoFields.SPOT + "=?");
            selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete(table, selection, selectionArgs);
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int matchId = URI_MATCHER.match(uri);
        String table;
        // A constraint violation aborts the insert by default; spot counters switch to REPLACE so
        // a row clashing on a unique key overwrites the old row.
        int onConflict = SQLiteDatabase.CONFLICT_FAIL;
        if (matchId == UriSchemes.PERSONS.ordinal()) {
            table = "person";
        } else if (matchId == UriSchemes.SPOT_COUNTERS.ordinal()) {
            table = "spot_counter";
            onConflict = SQLiteDatabase.CONFLICT_REPLACE;
            // The person id taken from the path overrides any personid the caller put in values,
            // and the caller's ContentValues object is modified in place.
            values.put(CounterFields.PERSON, uri.getPathSegments().get(1));
            String bodyPart = uri.getQueryParameter(CounterFields.BODY_PART);
            if (bodyPart != null) {
                values.put(CounterFields.BODY_PART, bodyPart);
            }
            String rearSide = uri.getQueryParameter(CounterFields.IS_REAR);
            if (rearSide != null) {
                // Any value other than "true", ignoring case, is stored as 0: "TRUE" gives 1 and
                // "yes" gives 0.
                values.put(CounterFields.IS_REAR, rearSide.toLowerCase().equals("true") ? 1 : 0);
            }
        } else if (matchId == UriSchemes.SPOTS.ordinal()) {
            table = "spot";
        } else if (matchId == UriSchemes.SPOT_IMAGES.ordinal()) {
            table = "photo";
            values.put(PhotoFields.SPOT, uri.getPathSegments().get(1));
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null,
                values, onConflict);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the request URI, so inserting at spots/3/images with id 12
        // returns spots/3/images/12, which matches SPOT_IMAGE.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String order) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int matchId = URI_MATCHER.match(uri);
        if (matchId == UriSchemes.PERSONS.ordinal()) {
            queryBuilder.setTables("person");
        } else if (matchId == UriSchemes.SPOT.ordinal()) {
            // No projection map is set here or for counters, so the caller's projection names raw
            // columns of the table.
            queryBuilder.setTables("spot");
            where = DatabaseUtilsCompat.concatenateWhere(where, "_id=?");
            whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)});
        } else if (matchId == UriSchemes.SPOT_COUNTERS.ordinal()) {
            queryBuilder.setTables("spot_counter");
            where = DatabaseUtilsCompat.concatenateWhere(where, CounterFields.PERSON + "=?");
            whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)});
            String bodyPart = uri.getQueryParameter(CounterFields.BODY_PART);
            if (bodyPart != null) {
                where = DatabaseUtilsCompat.concatenateWhere(where, CounterFields.BODY_PART + "=?");
                whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {bodyPart});
            }
            String rearSide = uri.getQueryParameter(CounterFields.IS_REAR);
            if (rearSide != null) {
                // This has to encode the flag exactly as insert does (1 or 0), or lookups would
                // miss rows written through insert.
                rearSide = rearSide.toLowerCase().equals("true") ? "1" : "0";
                where = DatabaseUtilsCompat.concatenateWhere(where, CounterFields.IS_REAR + "=?");
                whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[]{rearSide});
            }
        } else if (matchId == UriSchemes.SPOTS.ordinal()) {
            queryBuilder.setTables("spot");
            queryBuilder.setProjectionMap(SPOT_FIELDS_MAP);
        } else if (matchId == UriSchemes.SPOT_IMAGES.ordinal()) {
            queryBuilder.setTables(PHOTO_JOIN);
            queryBuilder.setProjectionMap(PHOTO_FIELDS_MAP);
            // appendWhere is ANDed with the caller's where. The '#' wildcard only matches digits,
            // so this segment is always numeric.
            queryBuilder.appendWhere(PhotoFields.SPOT + "=" + uri.getPathSegments().get(1));
        } else if (matchId == UriSchemes.SPOT_IMAGE.ordinal()) {
            queryBuilder.setTables(PHOTO_JOIN);
            // The file path is exposed as a constant string column named _data, quoted so SQLite
            // reads it as a literal and not a column name. It goes into this query's own copy of
            // the map, so other queries never see another photo's path.
            Map<String, String> imageFields = new HashMap<String, String>(PHOTO_FIELDS_MAP);
            imageFields.put("_data", "'" + getFile(uri).getAbsolutePath() + "'");
            queryBuilder.setProjectionMap(imageFields);
            // The last segment is the photo id. getFile uses the same segment as the file name, so
            // the _data column points at the file that openFile serves for this URI.
            queryBuilder.appendWhere("photo._id=" + uri.getLastPathSegment());
        } else if (matchId == UriSchemes.PHOTOS.ordinal()) {
            queryBuilder.setTables(PHOTO_JOIN);
            queryBuilder.setProjectionMap(PHOTO_FIELDS_MAP);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Any failure, including a requested column missing from a projection map, is printed and
        // rethrown unchecked.
        try {
            Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, order);
            // Cursors register for descendants, so a later notifyChange on this URI or on a path
            // beneath it makes the cursor report a change.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike delete, this notifies observers even when no row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int matchId = URI_MATCHER.match(uri);
        String table;
        if (matchId == UriSchemes.PERSONS.ordinal()) {
            table = "person";
        } else if (matchId == UriSchemes.SPOTS.ordinal()) {
            table = "spot";
        } else if (matchId == UriSchemes.SPOT.ordinal()) {
            table = "spot";
            where = DatabaseUtilsCompat.concatenateWhere(where, "_id=?");
            whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)});
        } else if (matchId == UriSchemes.SPOT_IMAGES.ordinal()) {
            table = "photo";
            where = DatabaseUtilsCompat.concatenateWhere(where, PhotoFields.SPOT + "=?");
            whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)});
        } else if (matchId == UriSchemes.SPOT_IMAGE.ordinal()) {
            table = "photo";
            where = DatabaseUtilsCompat.concatenateWhere(where, "_id=?");
            // For spots/<spot>/images/<photo> the last segment is the photo id, so only that photo
            // row is updated.
            whereArgs = DatabaseUtilsCompat.appendSelectionArgs(whereArgs, new String[] {uri.getLastPathSegment()});
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int result = dbHelper.getWritableDatabase().update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * The path spots/3/images/12 maps to the file 12 in imageDir. For spots/3/images/12/thumbnail
     * the segments are spots, 3, images, 12, thumbnail, so index 3 gives thumbnail_12. Any other
     * URI throws IllegalArgumentException, which propagates out of openFile and query.
     */
    private File getFile(Uri uri) {
        String fileName;
        int matchId = URI_MATCHER.match(uri);
        if (matchId == UriSchemes.SPOT_IMAGE.ordinal()) {
            fileName = uri.getLastPathSegment();
        } else if (matchId == UriSchemes.SPOT_IMAGE_THUMBNAIL.ordinal()) {
            fileName = "thumbnail_" + uri.getPathSegments().get(3);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return new File(imageDir, fileName);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int fileMode;
        // Mode letters are tested independently: "rw" gives read-write, "w" write-only and "r"
        // read-only, while "t" and "a" add truncate and append on top.
        boolean readOperation = mode.contains("r");
        boolean writeOperation = mode.contains("w");
        if (readOperation && writeOperation) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE;
        } else if (writeOperation) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY;
        } else if (readOperation) {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            fileMode = 0;
        }

        if (mode.contains("t")) {
            fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;
        }

        if (mode.contains("a")) {
            fileMode |= ParcelFileDescriptor.MODE_APPEND;
        }
        // CREATE is always added, so a writer does not need the image file to exist before opening
        // it.
        fileMode |= ParcelFileDescriptor.MODE_CREATE;

        // The directory is made on demand before the first file open, because a file cannot be
        // created in a directory that does not exist yet.
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        File file = getFile(uri);
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Other URIs go to the base implementation, which opens them through openFile and wraps
        // the result, so spot images can be read this way too.
        if (URI_MATCHER.match(uri) != UriSchemes.EXAMPLES.ordinal()) {
            return super.openAssetFile(uri, mode);
        }
        try {
            // openFd only works on assets stored uncompressed, and its IOException is turned into
            // the FileNotFoundException that this method's signature allows.
            return getContext().getAssets().openFd(EXAMPLES_BASE_PATH + "/" + uri.getLastPathSegment());
        } catch (IOException e) {
            throw new FileNotFoundException("File not found: " + uri);
        }
    }
}
