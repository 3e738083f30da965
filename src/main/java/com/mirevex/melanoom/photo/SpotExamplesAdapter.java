/*
 * Builds example pages from a JSON list in the assets. The constructor parses the whole file once,
 * and getCount and the getters index that array by position. instantiateItem makes one PhotoView
 * per position; its driver starts from a saved image matrix when one exists, and each change of
 * the view writes the matrix back. Live views are kept in a SparseArray keyed by position, so
 * resetViewports and release can reach the pages the pager still holds.
 */
package com.mirevex.melanoom.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.utils.AdjustableImageView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One page per element of the JSON array in assets/examples/examples.json. Each element has
 * string fields name, description and picture (a file beside the JSON, served through
 * MolesProvider.EXAMPLES_URI) and an int type: 1 green, 2 red, any other orange. With a tag, the
 * zoom and pan of each page are kept in the preferences named by the tag until resetViewports.
 */
public class SpotExamplesAdapter extends PagerAdapter {
    private final Context context;
    private final String tag;
    private final JSONArray examples;
    private final SparseArray<PhotoView> views = new SparseArray<PhotoView>();

    public SpotExamplesAdapter(Context context, String tag) {
        this.context = context;
        this.tag = tag;
        InputStream input = null;
        try {
            input = context.getAssets().open("examples/examples.json");
            // A missing or malformed file throws RuntimeException, so no adapter exists without
            // its examples; closeQuietly in the finally block also copes with input still being
            // null when open failed.
            examples = new JSONArray(IOUtils.toString(input));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public int getType(int position) {
        // optInt gives 0 when type is absent, and the colour rule counts 0 as orange.
        return examples.optJSONObject(position).optInt("type");
    }

    public String getName(int position) {
        // optString gives an empty string when the field is absent.
        return examples.optJSONObject(position).optString("name");
    }

    public String getDescription(int position) {
        return examples.optJSONObject(position).optString("description");
    }

    @Override
    public int getCount() {
        return examples.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object item) {
        // instantiateItem returns the view itself as the page object, so identity is enough here.
        return view == item;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        PhotoView view = new PhotoView(context) {
            @Override
            protected void onViewChanged() {
                // position is captured per page, so each view saves under its own index whenever
                // its view changes.
                saveViewport(position, getImageMatrix());
            }
        };
        view.loadPhoto(Uri.withAppendedPath(MolesProvider.EXAMPLES_URI,
                examples.optJSONObject(position).optString("picture")));
        // A saved matrix is applied as it stands, with no refit to the current view size; without
        // one, the page falls back to the plain FitInside fit.
        view.setViewportDriver(new AdjustableImageView.FitInside() {
            @Override
            public void initViewport(AdjustableImageView view, Matrix matrix) {
                float[] values = loadViewport(position);
                if (values != null) {
                    matrix.setValues(values);
                } else {
                    super.initViewport(view, matrix);
                }
            }
        });
        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        ((PhotoView) object).setImageDrawable(null);
        views.remove(position);
    }

    /**
     * Fits every page again and forgets the kept viewports.
     */
    public void resetViewports() {
        if (tag != null) {
            // clear() empties the whole preferences file named by the tag, the keys of every
            // position included, before the live views are reset.
            getPreferences().edit().clear().apply();
        }
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).resetViewport();
        }
    }

    /**
     * Drops the pictures of the pages still shown.
     */
    public void release() {
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).setImageDrawable(null);
        }
        // Clearing the map after dropping the pictures leaves later destroyItem calls harmless,
        // because removing a missing key from a SparseArray does nothing.
        views.clear();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    private void saveViewport(int position, Matrix matrix) {
        if (tag == null) {
            return;
        }
        // A Matrix has nine values, kept under keys of the form position_index. For page 2, value
        // 0 from getValues (scale x) goes to "2_0" and value 2 (translate x) goes to "2_2".
        float[] values = new float[9];
        matrix.getValues(values);
        SharedPreferences.Editor editor = getPreferences().edit();
        for (int i = 0; i < values.length; i++) {
            editor.putFloat(position + "_" + i, values[i]);
        }
        editor.apply();
    }

    private float[] loadViewport(int position) {
        // All nine keys are written in one edit, so the presence of "_0" stands for the whole set;
        // any later key that is absent reads as 0.
        if (tag == null || !getPreferences().contains(position + "_0")) {
            return null;
        }
        float[] values = new float[9];
        for (int i = 0; i < values.length; i++) {
            values[i] = getPreferences().getFloat(position + "_" + i, 0);
        }
        return values;
    }
}
