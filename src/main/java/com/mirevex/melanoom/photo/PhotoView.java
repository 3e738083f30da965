package com.mirevex.melanoom.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mirevex.melanoom.PhotoViewActivity;
import com.mirevex.utils.AdjustableImageView;
import com.mirevex.utils.DataUtils;

/**
 * Shows a photo fitted inside until another ViewportDriver is set. A tap opens the photo full
 * screen in PhotoViewActivity.
 */
public class PhotoView extends AdjustableImageView {
    private Uri photoUri;
    private boolean persistentFullscreenView = true;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setViewportDriver(new FitInside());
        setOnDoubleTapListener(onTap);
    }

    /**
     * Decodes on the calling thread with PhotoHelper.OPTIONS and applies the EXIF rotation. A Uri
     * that cannot be read leaves the view empty.
     */
    public void loadPhoto(Uri uri) {
        photoUri = uri;
        setImageBitmap(DataUtils.loadBitmap(getContext(), uri, PhotoHelper.OPTIONS));
        setRotation(DataUtils.getExifRotation(getContext(), uri));
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /**
     * When false, the full-screen view starts fitted instead of where it was last left for this
     * photo.
     */
    public void setPersistentFullscreenView(boolean persistentFullscreenView) {
        this.persistentFullscreenView = persistentFullscreenView;
    }

    private final GestureDetector.OnDoubleTapListener onTap = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (photoUri == null) {
                return false;
            }
            Intent intent = new Intent(getContext(), PhotoViewActivity.class);
            intent.setData(photoUri);
            // The photo is decoded subsampled there too; zooming by the sample size reaches the
            // photo's own pixels.
            intent.putExtra(PhotoViewActivity.EXTRA_MAX_ZOOM, (float) PhotoHelper.OPTIONS.inSampleSize);
            intent.putExtra(PhotoViewActivity.EXTRA_RESET_VIEW, !persistentFullscreenView);
            getContext().startActivity(intent);
            return true;
        }
    };
}
