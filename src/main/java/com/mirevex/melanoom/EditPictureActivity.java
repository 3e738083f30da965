/*
 * Shows the picture at the intent's data URI in an adjustable view so the user can crop it, then
 * returns the result to the caller. The bitmap comes from a loader using the photo options and is
 * rotated by its EXIF orientation. Save returns the crop rectangle plus a URI. That URI is the
 * source itself or, when a different destination is given, a new row inserted there whose photo
 * bytes are copied on a background thread. Cancel returns RESULT_CANCELED with no data.
 */
package com.mirevex.melanoom;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.mirevex.melanoom.photo.PhotoHelper;
import com.mirevex.melanoom.photo.PictureAdjustView;
import com.mirevex.utils.BitmapLoader;
import com.mirevex.utils.DataUtils;

import java.util.Date;

public class EditPictureActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Bitmap>
{
    /** Extra key for the title only if you want title different from default. */
    public static final String EXTRA_TITLE = "title";

    /** Extra key for the destination for the saved photo. */
    public static final String EXTRA_DESTINATION = "destination";

    /** Extra key for returned from this Activity crop details. RectF */
    public static final String EXTRA_CROP_RECT = "cropRect";

    private PictureAdjustView imageView;
    /**
     * Kept so onLoaderReset can recycle the loaded bitmap.
     */
    private Bitmap image;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.edit_picture_screen);

        StyleHelper.run(this);

        // Without this extra the title set in the layout stays.
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            TextView title = (TextView) findViewById(R.id.screen_title_text);
            title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        }

        imageView = (PictureAdjustView) findViewById(R.id.image);

        findViewById(R.id.cancel).setOnClickListener(onCancel);
        findViewById(R.id.save).setOnClickListener(onSave);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args)
    {
        return new BitmapLoader(this, getIntent().getData(), PhotoHelper.OPTIONS);
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data)
    {
        // The loading hint stays visible until the first bitmap arrives.
        findViewById(R.id.loading_hint).setVisibility(View.GONE);
        image = data;
        imageView.setImageBitmap(data);
        imageView.setRotation(DataUtils.getExifRotation(this, getIntent().getData()));
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader)
    {
        // The view is cleared before recycling so it never draws a recycled bitmap.
        imageView.setImageBitmap(null);
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    private final View.OnClickListener onCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    private final View.OnClickListener onSave = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent result = new Intent();
            RectF cropRect = imageView.getCropRect();

            Uri dest = DataUtils.parseUri(getIntent().getStringExtra(EXTRA_DESTINATION));
            // A missing destination, or one equal to the source, means nothing is copied and the
            // source URI is returned as it is.
            if (dest != null && !dest.equals(getIntent().getData())) {
                result.setData(saveImage(dest, cropRect));
            } else {
                result.setData(getIntent().getData());
            }

            // RectF is Parcelable, so the crop travels in the result extras whichever branch ran
            // above.
            result.putExtra(EXTRA_CROP_RECT, cropRect);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    private Uri saveImage(Uri dest, RectF cropRect)
    {
        ContentValues values = new ContentValues();
        values.put("timestamp", new Date().getTime());
        // Crop edges are cast to int, which truncates toward zero: a left edge of 10.7 is stored
        // as 10.
        values.put("crop_left", (int) cropRect.left);
        values.put("crop_top", (int) cropRect.top);
        values.put("crop_right", (int) cropRect.right);
        values.put("crop_bottom", (int) cropRect.bottom);

        // The URI returned by insert names the new row; it replaces dest so that both the copy and
        // the caller use it.
        dest = getContentResolver().insert(dest, values);
        // The copy runs on its own thread, so the result may reach the caller before the photo
        // data is in place. The application context is passed because this activity finishes right
        // away.
        new Thread(new SavePhoto(getApplicationContext(), getIntent().getData(), dest)).start();

        return dest;
    }

    /**
     * Copies the source picture into the destination URI, then sets data_ready to 1 on that row so
     * readers can tell the copy has finished.
     */
    private static class SavePhoto implements Runnable
    {
        private final Context context;
        private final Uri source;
        private final Uri destination;

        private SavePhoto(Context context, Uri source, Uri destination)
        {
            this.context = context;
            this.source = source;
            this.destination = destination;
        }

        @Override
        public void run()
        {
            DataUtils.copy(context, source, destination);

            ContentValues newData = new ContentValues();
            newData.put("data_ready", 1);
            context.getContentResolver().update(destination, newData, null, null);
        }
    }
}
