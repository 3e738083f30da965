package com.mirevex.melanoom.photo;

import android.graphics.BitmapFactory;

public class PhotoHelper {
    /**
     * Every photo is decoded at half its width and height, so the edit screen, the crop rects it
     * returns and every later view of the photo share the same picture coordinates.
     */
    public static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();

    static {
        OPTIONS.inSampleSize = 2;
    }
}
