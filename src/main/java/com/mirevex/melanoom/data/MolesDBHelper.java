/*
 * Creates and migrates the SQLite schema for people, the spots marked on their body, per-body-part
 * spot counters, and photos of each spot. Triggers set every other person inactive when one is
 * activated, restore a person with id 0 after it is deleted, and make it active when the active
 * person is deleted. Spot, counter and photo rows use on delete cascade from their parent rows.
 * Foreign keys and recursive triggers are switched on at create time and on every writable open.
 * The table-name constants let other classes in the package refer to the tables.
 */
package com.mirevex.melanoom.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirevex.melanoom.R;

class MolesDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "moles";
	private static final int DATABASE_VERSION = 2;

	/**
	 * Each photo row points at its spot and is removed with that spot when foreign keys are on.
	 */
	private static final String CREATE_PHOTO_TABLE = "create table photo (_id integer primary key autoincrement,"
			+ "spotid integer references spot(_id) on delete cascade,"
			+ "crop_left integer not null,"
			+ "crop_top integer not null,"
			+ "crop_right integer not null,"
			+ "crop_bottom integer not null,"
			+ "timestamp integer not null,"
			+ "data_ready integer not null default 0);";

	/**
	 * One counter per person, body part and side; the composite primary key rejects a second row
	 * for the same combination.
	 */
	private static final String CREATE_SPOT_COUNTER_TABLE = "create table spot_counter ("
			+ "personid integer references person(_id) on delete cascade,"
			+ "body_part integer not null,"
			+ "is_rear integer not null,"
			+ "value integer not null,"
			+ "primary key (personid, body_part, is_rear));";

	private static final String CREATE_SPOT_TABLE = "create table spot (_id integer primary key autoincrement,"
			+ "personid integer references person(_id) on delete cascade,"
			+ "name string not null,"
			+ "body_part integer not null,"
			+ "rear_side integer not null,"
			+ "x real not null,"
			+ "y real not null,"
			+ "current_lower_photo integer,"
			+ "current_upper_photo integer);";

	private static final String CREATE_PERSON_TABLE = "create table person (_id integer primary key autoincrement,"
			+ "name string not null,"
			+ "is_active integer not null default 0);";

	// activating one person deactivates all others
	private static final String TRIGGER_SINGLE_ACTIVE_PERSON = "create trigger t_single_active_person"
			+ " before update of is_active on person"
			+ " when NEW.is_active!=0 begin update person set is_active=0; end";
	// the self person (id 0) is recreated empty when deleted
	private static final String TRIGGER_RECREATE_ME = "create trigger t_recreate_me"
			+ " after delete on person"
			+ " when OLD._id=0 begin insert into person (_id, name, is_active)"
			+ " values (0, OLD.name, OLD.is_active);"
			+ "delete from spot where personid=0;"
			+ "delete from spot_counter where personid=0;"
			+ " end";

	// deleting the active person makes the self person active
	private static final String TRIGGER_FALLBACK_ACTIVE_PERSON = "create trigger t_fallback_active_person"
			+ " after delete on person"
			+ " when OLD.is_active!=0 begin "
			+ "update person set is_active=1 where _id=0"
			+ "; end";
	
	/**
	 * Kept only so onCreate can read the self person's default name from resources.
	 */
	private Context context;
	
	public static final String TABLE_PERSON = "person";
	public static final String TABLE_PHOTO = "photo";
	public static final String TABLE_SPOT = "spot";
	public static final String TABLE_SPOT_COUNTER = "spot_counter";

	public MolesDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		enableTriggers(database);
		
		database.execSQL(CREATE_PERSON_TABLE);
		database.execSQL(CREATE_SPOT_TABLE);
		database.execSQL(CREATE_SPOT_COUNTER_TABLE);
		database.execSQL(CREATE_PHOTO_TABLE);
		// Seeds the self person with id 0, active and named from a string resource. The recreate
		// and fallback triggers depend on this row's id.
		database.execSQL("insert into " + TABLE_PERSON + " (_id, name, is_active) values (?, ?, ?)", new Object[] {0, context.getString(R.string.self_person_name), 1});
		database.execSQL(TRIGGER_SINGLE_ACTIVE_PERSON);
		database.execSQL(TRIGGER_RECREATE_ME);
		database.execSQL(TRIGGER_FALLBACK_ACTIVE_PERSON);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) { 
		super.onOpen(db);
		if (!db.isReadOnly()) {
			enableTriggers(db);
		}
	}

	private void enableTriggers(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=ON;");
		// Foreign keys make the on delete cascade clauses take effect; recursive triggers let
		// statements inside a trigger fire triggers on the same table.
		db.execSQL("PRAGMA recursive_triggers=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Version 1 is upgraded by rebuilding photo with the current definition: copy its rows
		// into a temporary table, drop the old table, then rename, all inside one transaction. Any
		// other starting version drops all four tables, losing their rows, and onCreate rebuilds
		// them and reseeds the self person.
		if (oldVersion == 1) {
			database.beginTransaction();
			// The text swap turns "create table photo (_id ..." into "create table __tmp_photo
			// (_id ...", keeping every column and constraint of the current definition.
			database.execSQL(CREATE_PHOTO_TABLE.replace("table photo", "table __tmp_photo"));
			database.execSQL("insert into __tmp_photo (_id, "
					+ "spotid, "
					+ "crop_left, "
					+ "crop_top, "
					+ "crop_right, "
					+ "crop_bottom, "
					+ "timestamp, "
					+ "data_ready"
					 + ") select _id, "
					+ "spotid, "
					+ "crop_left, "
					+ "crop_top, "
					+ "crop_right, "
					+ "crop_bottom, "
					+ "timestamp, "
					+ "data_ready"
					+ " from " + TABLE_PHOTO + ";");
			database.execSQL("drop table " + TABLE_PHOTO);
			// After the rename, the table is called photo again and holds the copied rows with the
			// current columns.
			database.execSQL("alter table __tmp_photo rename to " + TABLE_PHOTO);
			database.setTransactionSuccessful();
			database.endTransaction();
		} else {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_PERSON);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOT);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOT_COUNTER);
			
			onCreate(database);
		}
	}
}
