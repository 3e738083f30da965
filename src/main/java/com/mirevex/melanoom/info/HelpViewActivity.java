/*
 * Renders a help page by merging two HTML resources. The page named by the content-resource extra
 * supplies marked title, image and content sections, and help_template takes them in place of its
 * placeholders before HtmlViewActivity wraps the result.
 */
package com.mirevex.melanoom.info;

import com.mirevex.melanoom.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpViewActivity extends HtmlViewActivity {
    /**
     * DOTALL lets a section span several lines, and the lazy groups stop at the first closing
     * marker.
     */
    private static final int REGEX_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern TITLE_REGEX = Pattern.compile("<!--TITLE-->(.*?)<!--/TITLE-->", REGEX_FLAGS);
    private static final Pattern IMG_REGEX = Pattern.compile("<!--IMG(.*?)-->", REGEX_FLAGS);
    private static final Pattern CONTENT_REGEX = Pattern.compile("<!--CONTENT-->(.*?)<!--/CONTENT-->", REGEX_FLAGS);
    
    @Override
    protected String getContent() {
        String values = loadHtml(getIntent().getIntExtra(HtmlViewActivity.EXTRA_CONTENT_RESOURCE, 0));
        String template = loadHtml(R.raw.help_template);
        
        return applyTemplate(template, values);
    }
    
    private String applyTemplate(String template, String values) {
        Matcher titleMatcher = TITLE_REGEX.matcher(values);
        Matcher imgMatcher = IMG_REGEX.matcher(values);
        Matcher contentMatcher = CONTENT_REGEX.matcher(values);
        
        if (titleMatcher.find()) {
            template = template.replace("<!--{{TITLE}}-->", titleMatcher.group(1));
        }
        
        // The IMG marker carries only attributes, so "<!--IMG src=\"a.png\"-->" becomes "<img
        // src=\"a.png\"/>". Only the first match of each marker is used, and a placeholder with no
        // match stays an HTML comment that renders as nothing.
        if (imgMatcher.find()) {
            template = template.replace("<!--{{IMG}}-->", "<img " + imgMatcher.group(1) + "/>");
        }
        
        if (contentMatcher.find()) {
            template = template.replace("<!--{{CONTENT}}-->", contentMatcher.group(1));
        }
        
        return template;
    }
}
