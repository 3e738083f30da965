/*
 * Feeds hint pages to a ViewPager from a JSON asset. The constructor reads hints/<tag>.json as an
 * array of objects, and each page shows one object's "title" and "desc" with a position indicator.
 * A missing or unparsable asset leaves the adapter empty.
 */
package com.mirevex.melanoom.info;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirevex.melanoom.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HintsAdapter extends PagerAdapter {
    private JSONArray hints;
    
    public HintsAdapter(Context context, String tag) {
        InputStream input = null;
        
        try {
            // For tag "camera" this opens assets/hints/camera.json.
            input = context.getAssets().open("hints/" + tag + ".json");
            hints = new JSONArray(IOUtils.toString(input));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
    
    @Override
    public boolean isViewFromObject(View view, Object item) {
        // This comparison works because instantiateItem returns the page view itself as the key
        // object.
        return view == item;
    }

    @Override
    public int getCount() {
        // hints stay null when the asset could not be read or parsed
        return hints == null ? 0 : hints.length();
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            View view = 
                    LayoutInflater.from(container.getContext())
                    .inflate(R.layout.hint_item, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView text = (TextView) view.findViewById(R.id.text);
            TextView indicator = (TextView) view.findViewById(R.id.indicator);
            
            // A missing "title" or "desc" key throws JSONException, which is rethrown unchecked
            // instead of showing an empty page.
            JSONObject item = hints.getJSONObject(position);
            title.setText(item.getString("title"));
            text.setText(item.getString("desc"));
            // Shows a 1-based position, so the second of five hints reads "2 / 5", and a single
            // hint hides the indicator.
            indicator.setText((position + 1) + " / " + getCount());
            indicator.setVisibility(getCount() > 1 ? View.VISIBLE : View.GONE);
            
            container.addView(view);
            return view;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, as the pager expects.
        container.removeView((View) object);
    }
}
