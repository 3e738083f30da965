/*
 * Base screen for showing HTML. onCreate inflates a layout holding a WebView, wraps the text from
 * getContent() in the html_template resource and loads it at the chosen default font size.
 * Subclasses either override getContent and getDocumentName or receive a raw resource id in
 * EXTRA_CONTENT_RESOURCE. The font-size index is read from this activity's preferences in onCreate
 * and onResume, written in onPause, and changed by page JavaScript through fontControl.
 */
package com.mirevex.melanoom.info;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HtmlViewActivity extends FragmentActivity {
    public static final String EXTRA_CONTENT_RESOURCE = "contentResource";
    
    private static final String PREF_FONT_SIZE = "fontSize";
    
    /**
     * fontSizeIdx indexes this table, so the default index 2 means size 14.
     */
    protected static final int[] FONT_SIZES = new int[] { 11, 12, 14, 16, 18 };
    
    private final int contentViewResId;
    private int fontSizeIdx = 2;
    
    protected WebView contentView;
    private String html = "";
    
    public HtmlViewActivity() {
        contentViewResId = R.layout.html_view_screen;
    }
    
    /**
     * The given layout must contain a WebView with id content, which onCreate casts.
     */
    public HtmlViewActivity(int resId) {
        contentViewResId = resId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentViewResId);
        StyleHelper.run(this);
        MoreActivity.initTitleButtons(this);
        
        contentView = (WebView) findViewById(R.id.content);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setFocusable(false);
        contentView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.addJavascriptInterface(fontControl, "fontControl");
        
        // getPreferences is keyed by the activity class, so each subclass keeps its own font size.
        fontSizeIdx = getPreferences(MODE_PRIVATE).getInt(PREF_FONT_SIZE, 2);
        
        InputStream input = getResources().openRawResource(R.raw.html_template);
        
        try {
            String template = IOUtils.toString(input);
            // Every "%@" in the template is replaced by the page body; if the template cannot be
            // read, html stays empty and a blank page loads.
            html = template.replace("%@", getContent());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input);
        }
        
        loadContent();
    }
    
    /**
     * Without the content-resource extra, id 0 reaches getResourceName, which throws
     * Resources.NotFoundException, so subclasses shown without the extra override this method.
     */
    protected String getDocumentName() {
        return getResources().getResourceName(
                getIntent().getIntExtra(EXTRA_CONTENT_RESOURCE, 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this, "View " + getDocumentName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }
    
    protected void loadContent() {
        contentView.getSettings().setDefaultFontSize(FONT_SIZES[fontSizeIdx]);
        // The asset base URL lets relative links and images in the page resolve under assets/html.
        contentView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null); 
    }
    
    protected String getContent() {
        return loadHtml(getIntent().getIntExtra(EXTRA_CONTENT_RESOURCE, 0));
    }
    
    protected final String loadHtml(int res) {
        InputStream input = getResources().openRawResource(res);
        
        try {
            return IOUtils.toString(input);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        int newSizeIdx = getPreferences(MODE_PRIVATE).getInt(PREF_FONT_SIZE, 2);
        // Reloads only when the stored index differs from the one in use, so an ordinary resume
        // does not reload the page.
        if (newSizeIdx != fontSizeIdx) {
            fontSizeIdx = newSizeIdx;
            loadContent();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getPreferences(MODE_PRIVATE).edit().putInt(PREF_FONT_SIZE, fontSizeIdx).commit();
    }
    
    private void asyncReload() {
        // The WebView calls bridge methods on a background thread, so the reload is posted to the
        // UI thread, where WebView calls must run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContent();
            }
        });
    }
    
    private Object fontControl = new Object() {
        public void increaseSize() {
            // Keeps the index within 0..FONT_SIZES.length-1, so calls at either end do nothing and
            // skip the reload.
            if (fontSizeIdx < FONT_SIZES.length - 1) {
                fontSizeIdx += 1;
                asyncReload();
            }
        }
        
        public void decreaseSize() {
            if (fontSizeIdx > 0) {
                fontSizeIdx -= 1;
                asyncReload();
            }
        }
    };
}
