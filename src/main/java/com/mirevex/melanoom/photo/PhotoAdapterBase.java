package com.mirevex.melanoom.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirevex.melanoom.R;
import com.mirevex.utils.AdjustableImageView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages photos. A page is a PhotoView fitted to its default viewport, or a "not ready" text while
 * the photo's data is not there yet. Views the user pans or zooms are kept per photo id; with a
 * cache folder name they are written there on release and restored by later adapters.
 */
abstract class PhotoAdapterBase extends PagerAdapter {
    private final Context context;
    /**
     * Default viewports are in pixels of the picture decoded with this sample size; pages decode
     * with PhotoHelper.OPTIONS, so viewports are scaled by sampleSize / OPTIONS.inSampleSize.
     */
    private final float viewportScale;
    private final File cacheFolder;
    private final Map<Long, RectF> viewports = new HashMap<Long, RectF>();
    private final List<Page> pages = new ArrayList<Page>();

    private static class Page {
        final long id;
        final View view;
        /** null for a "not ready" page. */
        final RectF defaultViewport;

        Page(long id, View view, RectF defaultViewport) {
            this.id = id;
            this.view = view;
            this.defaultViewport = defaultViewport;
        }
    }

    /**
     * cacheFolderName null keeps changed viewports only while this adapter lives.
     */
    public PhotoAdapterBase(Context context, int sampleSize, String cacheFolderName) {
        this.context = context;
        this.viewportScale = (float) sampleSize / PhotoHelper.OPTIONS.inSampleSize;
        this.cacheFolder = cacheFolderName != null ? new File(context.getCacheDir(), cacheFolderName) : null;
    }

    protected abstract long getId(int position);

    protected abstract boolean isDataReady(int position);

    protected abstract Uri getPhotoUri(int position);

    protected abstract Rect getDefaultViewport(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final long id = getId(position);
        Page page;
        if (isDataReady(position)) {
            RectF defaultViewport = new RectF(getDefaultViewport(position));
            Matrix scale = new Matrix();
            scale.setScale(viewportScale, viewportScale);
            scale.mapRect(defaultViewport);

            PhotoView photoView = new PhotoView(context) {
                @Override
                protected void onViewChanged() {
                    super.onViewChanged();
                    viewports.put(id, getVisibleRect(this));
                }
            };
            photoView.setPersistentFullscreenView(cacheFolder != null);
            RectF viewport = viewports.get(id);
            if (viewport == null) {
                viewport = readViewport(id);
            }
            photoView.setViewportDriver(new AdjustableImageView.FitOutside(
                    viewport != null ? viewport : defaultViewport, null));
            photoView.loadPhoto(getPhotoUri(position));
            page = new Page(id, photoView, defaultViewport);
        } else {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setText(R.string.photo_data_not_ready);
            page = new Page(id, text, null);
        }
        container.addView(page.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pages.add(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((Page) object).view);
        pages.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Page) object).view == view;
    }

    protected long getItemId(Object object) {
        return ((Page) object).id;
    }

    /**
     * True for a page that shows the picture, false for a "not ready" page.
     */
    protected boolean isImageLoaded(Object object) {
        return ((Page) object).defaultViewport != null;
    }

    /**
     * The part of the drawable that the view shows, in drawable coordinates.
     */
    private static RectF getVisibleRect(AdjustableImageView view) {
        Matrix inverse = new Matrix();
        view.getImageMatrix().invert(inverse);
        RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
        inverse.mapRect(rect);
        return rect;
    }

    /**
     * Forgets every changed viewport, saved ones included, and refits the live pages.
     */
    public void resetViewports() {
        viewports.clear();
        if (cacheFolder != null) {
            File[] files = cacheFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        for (Page page : pages) {
            if (page.defaultViewport != null) {
                ((AdjustableImageView) page.view).setViewportDriver(
                        new AdjustableImageView.FitOutside(page.defaultViewport, null));
            }
        }
    }

    /**
     * Writes the changed viewports to the cache folder, if any, and drops the pages' pictures.
     */
    public void release() {
        if (cacheFolder != null) {
            cacheFolder.mkdirs();
            for (Map.Entry<Long, RectF> entry : viewports.entrySet()) {
                writeViewport(entry.getKey(), entry.getValue());
            }
        }
        for (Page page : pages) {
            if (page.defaultViewport != null) {
                ((AdjustableImageView) page.view).setImageDrawable(null);
            }
        }
    }

    /**
     * A viewport file holds left, top, right and bottom as four floats.
     */
    private RectF readViewport(long id) {
        if (cacheFolder == null) {
            return null;
        }
        File file = new File(cacheFolder, Long.toString(id));
        if (!file.exists()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                return new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void writeViewport(long id, RectF viewport) {
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(cacheFolder, Long.toString(id))));
            try {
                out.writeFloat(viewport.left);
                out.writeFloat(viewport.top);
                out.writeFloat(viewport.right);
                out.writeFloat(viewport.bottom);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
