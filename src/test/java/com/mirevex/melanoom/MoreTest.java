/*
 * Robolectric tests for the More screen, its help and info pages, the sponsors table and the hint
 * dialogs. open() pops the next started intent, checks its target and builds the screen, so each
 * test walks the same path a user would from a row or tile. Web pages are checked through the last
 * loadDataWithBaseURL call, which must use the assets html folder as base and leave no "%@"
 * marker. Other tests check 18sp list text on a dense screen, the web font size bounds and their
 * persistence, and that every hint button shows a dialog with pages.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.info.AboutAppActivity;
import com.mirevex.melanoom.info.AboutBirthmarksActivity;
import com.mirevex.melanoom.info.DisclaimerActivity;
import com.mirevex.melanoom.info.EnquiryActivity;
import com.mirevex.melanoom.info.FeedbackActivity;
import com.mirevex.melanoom.info.HelpViewActivity;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.info.MoreActivity;
import com.mirevex.melanoom.info.SponsorsActivity;
import com.mirevex.melanoom.info.UsageInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** J14 (More, help pages, about, sponsors, disclaimer, share) and J2 (hints). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private static <T extends Activity> T open(Class<? extends T> screen, Activity from) {
        // Consumes the queued intent, so the next call sees the one after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView rows(Activity screen, int count) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Counts the adapter, not the laid-out children, so rows off screen are counted too.
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private static ShadowWebView.LoadDataWithBaseURL page(Activity screen) {
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) screen.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
        // With this base, relative image paths in the page resolve against the assets html folder.
        assertEquals("file:///android_asset/html/", page.baseUrl);
        assertFalse(page.data.contains("%@"));
        return page;
    }

    @Test
    public void moreTileOpensEveryRowTheAboutPageSponsorsAndShare() {
        DashboardActivity dashboard = StartTest.startApp();
        // Clears intents queued while the app started, so open() picks up the More screen.
        shadowOf(dashboard).clearNextStartedActivities();
        ((ViewGroup) dashboard.findViewById(R.id.row3)).getChildAt(0).performClick();
        MoreActivity more = open(MoreActivity.class, dashboard);
        // The top-level More screen hides its subtitle; the help lists opened from it show one.
        assertEquals(View.GONE, more.findViewById(R.id.subtitle).getVisibility());

        // Seven rows: the six screens below, then the homepage link at row 6.
        ListView list = rows(more, 7);
        Class<?>[] screens = {AboutBirthmarksActivity.class, UsageInfoActivity.class, AboutAppActivity.class,
            EnquiryActivity.class, FeedbackActivity.class, DisclaimerActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(),
                    shadowOf(more).peekNextStartedActivity().getComponent().getClassName());
            // Only About app (2) and Disclaimer (5) are built and their pages checked; for the
            // others the intent is just popped.
            if (i != 2 && i != 5) {
                shadowOf(more).getNextStartedActivity();
            } else {
                Activity screen = open(screens[i].asSubclass(Activity.class), more);
                String html = page(screen).data;
                assertTrue(html.contains("<h1>"));
                if (i == 2) {
                    // The version and build markers must be replaced, with the version followed by
                    // a comma.
                    assertFalse(html.contains("%VERSION%") || html.contains("%BUILD%"));
                    assertTrue(html.contains(" " + screen.getString(R.string._version) + ","));
                    screen.findViewById(R.id.sponsors).performClick();
                    ActivityController<SponsorsActivity> sponsors =
                            Robolectric.buildActivity(SponsorsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
                    TableLayout table = (TableLayout) sponsors.get().findViewById(R.id.table);
                    // Five table rows; the click goes to the second cell of the last one.
                    assertEquals(5, table.getChildCount());
                    ((TableRow) table.getChildAt(4)).getChildAt(1).performClick();
                    // Lets the dialog fragment's commit run before the recreation.
                    shadowOf(Looper.getMainLooper()).idle();
                    // The sponsor's dialog survives recreation (turning the device).
                    sponsors.recreate();
                    DialogFragment dialog = (DialogFragment)
                            sponsors.get().getSupportFragmentManager().findFragmentByTag("sponsor_dlg");
                    // The restored dialog keeps its theme and is still showing.
                    assertEquals(R.style.SponsorDialog, dialog.getTheme());
                    assertTrue(dialog.getDialog().isShowing());
                }
            }
        }
        list.performItemClick(null, 6, 6);
        // Row 6 starts ACTION_VIEW on the homepage URL instead of a screen.
        Intent browser = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(more.getString(R.string.homepage_url)), browser.getData());

        more.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose subject and text come from string resources.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(more.getString(R.string.share_msg_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(more.getString(R.string.share_msg), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void listRowsShow18spTextOnADenseScreen() {
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        TextView row = (TextView) rows(more, 7).getChildAt(0).findViewById(android.R.id.text1);
        // 18sp converted for this screen, for example 54 px at density 3 with font scale 1.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, more.getResources().getDisplayMetrics());
        assertEquals(size, row.getTextSize(), 0.01);
        // The same for the rows of the persons and edit persons lists.
        for (Class<? extends Activity> persons : java.util.Arrays.asList(PersonsActivity.class, EditPersonsActivity.class)) {
            ListView list = (ListView) Robolectric.setupActivity(persons).findViewById(android.R.id.list);
            // Both person lists load their rows later, so the test waits for the single row.
            Wait.until(() -> list.getChildCount() == 1);
            assertEquals(size, ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getTextSize(), 0.01);
        }
    }

    @Test
    public void everyHelpPageFillsTheTemplate() throws Exception {
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        // Rows 0 and 1 each open a help list, which is itself a MoreActivity with six rows.
        for (int row = 0; row < 2; row++) {
            rows(more, 7).performItemClick(null, row, row);
            MoreActivity list = MoreTest.<MoreActivity>open(row == 0 ? AboutBirthmarksActivity.class : UsageInfoActivity.class, more);
            TextView subtitle = (TextView) list.findViewById(R.id.subtitle);
            assertEquals(View.VISIBLE, subtitle.getVisibility());
            // The subtitle shows the title of the row that opened the list.
            assertEquals(more.getString(row == 0 ? R.string.more_about_birthmarks : R.string.more_usage),
                    subtitle.getText().toString());
            for (int i = 0; i < 6; i++) {
                rows(list, 6).performItemClick(null, i, i);
                String html = page(open(HelpViewActivity.class, list)).data;
                // Each page needs a non-empty h1, then a div whose content starts with a tag.
                assertTrue(html, html.matches("(?s).*<h1>[^<]+</h1>.*<div>\\s*<\\w.*"));
                java.util.regex.Matcher img = java.util.regex.Pattern.compile("<img\\s+src=\"(.*?)\"").matcher(html);
                if (img.find()) {
                    // Opening the first image from the assets html folder throws if the file is
                    // missing.
                    more.getAssets().open("html/" + img.group(1)).close();
                }
            }
        }
    }

    @Test
    public void fontSizeStaysWithinBoundsAndIsKept() throws Exception {
        ActivityController<DisclaimerActivity> controller = Robolectric.buildActivity(DisclaimerActivity.class).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.content);
        // The disclaimer page starts at size 14.
        assertEquals(14, web.getSettings().getDefaultFontSize());
        Object fontControl = shadowOf(web).getJavascriptInterface("fontControl");
        // Reflection reaches the object registered under "fontControl"; setAccessible lets the
        // calls work whatever its class's access.
        java.lang.reflect.Method increase = fontControl.getClass().getMethod("increaseSize");
        java.lang.reflect.Method decrease = fontControl.getClass().getMethod("decreaseSize");
        increase.setAccessible(true);
        decrease.setAccessible(true);
        // Six steps up stop at 18 and six steps down stop at 11, so the size stays within 11..18.
        for (int i = 0; i < 6; i++) {
            increase.invoke(fontControl);
        }
        assertEquals(18, web.getSettings().getDefaultFontSize());
        for (int i = 0; i < 6; i++) {
            decrease.invoke(fontControl);
        }
        assertEquals(11, web.getSettings().getDefaultFontSize());
        // One step up from 11 gives 12, which the next instance must read back once this one is
        // destroyed.
        increase.invoke(fontControl);
        controller.pause().stop().destroy();

        DisclaimerActivity again = Robolectric.setupActivity(DisclaimerActivity.class);
        assertEquals(12, ((WebView) again.findViewById(R.id.content)).getSettings().getDefaultFontSize());
    }

    private static int hintPages(FragmentActivity screen, String tag) {
        // The idle commits the dialog fragment, which is stored under the screen's name plus
        // "_hint".
        screen.findViewById(R.id.hint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HintDialogFragment hint = (HintDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag + "_hint");
        assertEquals(R.style.MelanoomHintDialog, hint.getTheme());
        assertTrue(hint.getDialog().isShowing());
        // The number of hint pages the dialog's pager holds.
        return ((ViewPager) hint.getView().findViewById(R.id.pager)).getAdapter().getCount();
    }

    @Test
    public void everyHintButtonOpensItsPages() {
        DashboardActivity dashboard = StartTest.startApp();
        shadowOf(dashboard).clearNextStartedActivities();
        ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("main_hint")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hintPages(dashboard, "main") > 0);

        Class<?>[] tiles = {CheckActivity.class, MonitorActivity.class, PersonsActivity.class,
            ScheduleActivity.class, MoreActivity.class};
        String[] tags = {"check", "monitor", "persons", "schedule", "more"};
        for (int i = 0; i < tiles.length; i++) {
            // Tiles sit two per row: indexes 0-1 in row1, 2-3 in row2 and 4 in row3, each at
            // column i % 2.
            ViewGroup row = (ViewGroup) dashboard.findViewById(i < 2 ? R.id.row1 : i < 4 ? R.id.row2 : R.id.row3);
            row.getChildAt(i % 2).performClick();
            assertTrue(tags[i], hintPages((FragmentActivity) open(tiles[i].asSubclass(Activity.class), dashboard), tags[i]) > 0);
        }

        // One intent, with person 0 and spot 1, is reused for the three detail screens, each with
        // its own hint name.
        Intent intent = new Intent().putExtra("personId", 0L).setData(MolesProvider.spot(1));
        assertTrue(hintPages(Robolectric.buildActivity(BodyPartActivity.class, intent).setup().get(), "monitor detail") > 0);
        assertTrue(hintPages(Robolectric.buildActivity(SpotListActivity.class, intent).setup().get(), "monitor") > 0);
        assertTrue(hintPages(Robolectric.buildActivity(PhotoCompareActivity.class, intent).setup().get(), "picture compare") > 0);
    }

    @Test
    public void missingHintsFileGivesNoPages() {
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        // A name with no hints file still shows a dialog, but its pager holds zero pages.
        HintDialogFragment.show(more, "no such screen");
        shadowOf(Looper.getMainLooper()).idle();
        HintDialogFragment hint = (HintDialogFragment) more.getSupportFragmentManager().findFragmentByTag("no such screen_hint");
        assertEquals(0, ((ViewPager) hint.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
