/*
 * Shows the photo at the intent's data URI full screen in a zoomable view and remembers, per URI,
 * which image point sat at the view centre and at what scale. onCreate sets up the view and starts
 * a loader. onLoadFinished shows the bitmap and its EXIF rotation, then restores the stored view
 * once the view has a size. onDestroy writes the current view back to a small SQLite table before
 * closing the helper. A confirmed single tap or a double tap closes the screen.
 */
package com.mirevex.melanoom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mirevex.melanoom.photo.PhotoHelper;
import com.mirevex.utils.AdjustableImageView;
import com.mirevex.utils.BitmapLoader;
import com.mirevex.utils.DataUtils;

public class PhotoViewActivity extends FragmentActivity
		implements LoaderManager.LoaderCallbacks<Bitmap> {

	public static final String EXTRA_MAX_ZOOM = "maxZoom";
	/**
	 * When true, the stored view is not restored on load, but onDestroy still saves the current
	 * view over it.
	 */
	public static final String EXTRA_RESET_VIEW = "resetView";

	private AdjustableImageView imageView;
	private PhotoViewerDBHelper dbHelper;

	/**
	 * Both confirmed single taps and double taps end the activity. onDoubleTapEvent returns false,
	 * so the later events of a double tap go unhandled.
	 */
	private final GestureDetector.OnDoubleTapListener onDoubleTap = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			finish();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {
			finish();
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view_screen);
		StyleHelper.run(this);
		dbHelper = new PhotoViewerDBHelper(this);

		imageView = (AdjustableImageView) findViewById(R.id.image);
		// If the caller gives no EXTRA_MAX_ZOOM, 1.0f is passed.
		imageView.setMaxScale(getIntent().getFloatExtra(EXTRA_MAX_ZOOM, 1.0f));
		imageView.setOnDoubleTapListener(onDoubleTap);
		imageView.setViewportDriver(new AdjustableImageView.FitInside());
		// Loader id 0, with this activity as the callbacks; the bitmap itself comes from
		// onCreateLoader.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.stopSession(this);
	}

	/**
	 * Needs a laid-out view. It scales the current matrix by the stored scale, maps the stored
	 * image focus into view space, then shifts it to the view centre. For example, with an
	 * identity matrix, scale 2 and focus (100,50), the focus maps to (200,100); a 400x300 view
	 * shifts it by (0,50).
	 */
	private void loadViewParams() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { PhotoViewerDBHelper.COLUMN_FOCUS_X,
				PhotoViewerDBHelper.COLUMN_FOCUS_Y,
				PhotoViewerDBHelper.COLUMN_SCALE };
		Cursor c = db.query(PhotoViewerDBHelper.TABLE_PHOTO_PARAM, columns,
				"uri=?", new String[] { getIntent().getData().toString() },
				null, null, null);
		// With no row for this URI, the matrix set by the viewport driver stays as it is.
		if (c.moveToFirst()) {
			Matrix m = new Matrix(imageView.getImageMatrix());
			m.postScale(c.getFloat(2), c.getFloat(2));
			float[] focus = { c.getInt(0), c.getInt(1) };
			m.mapPoints(focus);
			m.postTranslate(imageView.getWidth() / 2 - focus[0],
					imageView.getHeight() / 2 - focus[1]);
			imageView.setImageMatrix(m);
		}
		c.close();
	}

	/**
	 * Inverts the matrix to find the image point under the view centre. For example, with x*2 and
	 * y*2+50 on a 400x300 view, the centre (200,150) maps back to (100,50). mapRadius(1) gives the
	 * scale.
	 */
	private void saveViewParams() {
		Matrix inv = new Matrix();
		imageView.getImageMatrix().invert(inv);
		float[] focus = { imageView.getWidth() / 2, imageView.getHeight() / 2 };
		inv.mapPoints(focus);

		ContentValues values = new ContentValues();
		values.put(PhotoViewerDBHelper.COLUMN_URI, getIntent().getData()
				.toString());
		values.put(PhotoViewerDBHelper.COLUMN_FOCUS_X, focus[0]);
		values.put(PhotoViewerDBHelper.COLUMN_FOCUS_Y, focus[1]);
		values.put(PhotoViewerDBHelper.COLUMN_SCALE,
				imageView.getImageMatrix().mapRadius(1f));
		// uri is the primary key, so REPLACE keeps a single row per photo and overwrites the old
		// one.
		dbHelper.getWritableDatabase().insertWithOnConflict(
				PhotoViewerDBHelper.TABLE_PHOTO_PARAM, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected void onDestroy() {
		// Saves first, because the helper is closed straight after.
		saveViewParams();
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		return new BitmapLoader(this, getIntent().getData(),
				PhotoHelper.OPTIONS);
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
		imageView.setImageBitmap(data);
		imageView.setRotation(DataUtils.getExifRotation(this, getIntent()
				.getData()));
		// The stored focus is mapped through the matrix that the bitmap and rotation produce,
		// which the view only reports once it has its size: before the first layout, wait for it.
		if (!getIntent().getBooleanExtra(EXTRA_RESET_VIEW, false)) {
			// A width above zero means layout has already run, so the matrix is ready now.
			if (imageView.getWidth() > 0) {
				loadViewParams();
			} else {
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed before use, so the restore runs once and not on every later
						// layout.
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						loadViewParams();
					}
				});
			}
		}
		// The hint is hidden whether or not a stored view was restored.
		findViewById(R.id.loading_hint).setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
		imageView.setImageBitmap(null);
	}

	/**
	 * Keeps one row per photo URI: focus coordinates as non-null integers and the scale as a
	 * nullable real.
	 */
	private static class PhotoViewerDBHelper extends SQLiteOpenHelper {
		public static final String TABLE_PHOTO_PARAM = "photo_param";
		public static final String COLUMN_URI = "uri";
		public static final String COLUMN_FOCUS_X = "focus_x";
		public static final String COLUMN_FOCUS_Y = "focus_y";
		public static final String COLUMN_SCALE = "scale";
		private static final String DATABASE_NAME = "photo_viewer_metadata";
		private static final String CREATE_PHOTO_PARAM = "create table "
				+ TABLE_PHOTO_PARAM + " (" + COLUMN_URI
				+ " text primary key," + COLUMN_FOCUS_X
				+ " integer not null," + COLUMN_FOCUS_Y + " integer not null,"
				+ COLUMN_SCALE + " real);";
		private static final int DATABASE_VERSION = 1;

		public PhotoViewerDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PHOTO_PARAM);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table and rebuilds it, so all saved views are lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_PARAM);
			onCreate(db);
		}
	}
}
