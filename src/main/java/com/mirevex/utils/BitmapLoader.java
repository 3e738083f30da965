/*
 * Decodes one content URI into a Bitmap on a background thread through DataUtils.loadBitmap and
 * keeps it, so a restarted loader redelivers the same bitmap without decoding again.
 */
package com.mirevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

public class BitmapLoader extends AsyncTaskLoader<Bitmap> {
    private final Uri uri;
    private final BitmapFactory.Options options;
    private Bitmap result;

    public BitmapLoader(final Context context, Uri uri) {
        this(context, uri, null);
    }

    public BitmapLoader(final Context context, Uri uri, BitmapFactory.Options options) {
        super(context);
        this.uri = uri;
        this.options = options;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Bitmap loadInBackground() {
        // Null when the stream cannot be opened or decoded, in which case the next start decodes
        // again.
        result = DataUtils.loadBitmap(getContext(), uri, options);
        return result;
    }

    @Override
    protected void onReset() {
        // Recycling frees the pixels, so clients must drop the bitmap once the loader resets.
        if (result!=null) {
            result.recycle();
            result = null;
        }
    }
}
