/*
 * Robolectric tests for the monitor flow: the body pager, body-part taps, placing and editing
 * spots, the spot list and deleting spots. Most tests start from the dashboard through monitor(),
 * which adds a second person so the pager has two pages. Spot positions travel as fractions of the
 * body image: touch() turns them into view pixels, and the tests read them back from the provider.
 * takePicture() plays the camera request, the edit screen and its Save, then waits until every
 * photo row is ready. The helpers share one rule: idle() runs after each step that loads data or
 * commits a fragment, so later lookups see settled views.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.melanoom.data.MolesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** J8 monitor, J9 body part, J10 spot list, J11 edit spots, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the body masks are decoded into real pixels
public class MonitorTest {
    /**
     * Called after any click that starts a load or commits a fragment, so finds and provider
     * queries that follow see the settled state.
     */
    static void idle() throws InterruptedException {
        Wait.forLoaders();
    }

    static Intent next(Activity a) {
        // Pops the next queued started intent; null when none is queued, which the tests use to
        // assert that a tap opened nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws InterruptedException {
        // Checks the target class before building, so a wrong screen fails with both class names
        // rather than with a later cast error.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The dashboard's Monitor tile, with person "Anna" added; started intents drained. */
    static ActivityController<MonitorActivity> monitor() throws InterruptedException {
        DashboardActivity dashboard = StartTest.startApp();
        // A second person beside the default "Me" gives the pager a second page; the tests expect
        // Me at position 0 (id 0) and Anna at position 1 (id 1).
        ContentValues person = new ContentValues();
        person.put("name", "Anna");
        dashboard.getContentResolver().insert(MolesProvider.PERSONS_URI, person);
        ((ViewGroup) dashboard.findViewById(R.id.row1)).getChildAt(1).performClick();
        // Builds the monitor from the intent the Monitor tile queued on the dashboard.
        ActivityController<MonitorActivity> c = Robolectric.buildActivity(MonitorActivity.class, next(dashboard)).setup();
        idle();
        // Drains any other intents the dashboard queued, so later next() calls see only what a
        // test triggers.
        while (next(dashboard) != null) { }
        return c;
    }

    static View page(MonitorActivity m, int position) {
        ViewPager pager = (ViewPager) m.findViewById(R.id.body_pager);
        // instantiateItem returns the fragment for that position, whose root view holds the front
        // and rear body views.
        return ((BodyFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
    }

    /** Touches the view at body fractions (x, y). */
    static void touch(BodyPartView v, int action, float x, float y) {
        // The body rect is in fractions of the drawable, as the spot tests compare stored x and y
        // with its centre; for example, left 0.1 and width 0.8 turn x 0.5 into (0.5-0.1)/0.8 = 0.5
        // of the intrinsic width.
        RectF body = v.getBodyRect();
        float[] p = {(x - body.left) / body.width() * v.getDrawable().getIntrinsicWidth(),
                (y - body.top) / body.height() * v.getDrawable().getIntrinsicHeight()};
        // The image matrix maps drawable pixels to the view's content area, and padding is added
        // after it to reach view coordinates.
        v.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, so each event looks like a fresh, instant
        // touch.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + v.getPaddingLeft(), p[1] + v.getPaddingTop(), 0));
    }

    static Intent tap(MonitorActivity m, BodyPartView v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // The intent the tap started, or null if it opened nothing.
        return next(m);
    }

    static int count(ContentResolver r, Uri uri, String where) {
        // A null where counts every row under the URI; only _id is fetched because only the count
        // is used.
        Cursor c = r.query(uri, new String[] {"_id"}, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Plays the camera, then the edit screen's Save, for the camera request the screen started. */
    static void takePicture(FragmentActivity a) throws Exception {
        // For a screen that was not recreated, the same instance both started the camera and gets
        // the result.
        takePicture(a, a);
    }

    /** As above, answering to the screen as it was recreated while the camera was in front. */
    static void takePicture(FragmentActivity started, FragmentActivity a) throws Exception {
        // The request comes from the instance that started the camera, even if another instance
        // now receives the result.
        IntentForResult request = shadowOf(started).getNextStartedActivityForResult();
        Intent camera = request.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a blank 40x30 JPEG to the output URI the request names, where the screen expects
        // the picture.
        OutputStream out = a.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Sends the original request code with RESULT_OK and no data, since the picture sits at
        // the output URI.
        shadowOf(a).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        // The screen answers the camera result by starting the edit screen for a result.
        Intent editIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        EditPictureActivity edit = open(EditPictureActivity.class, editIntent);
        edit.findViewById(R.id.save).performClick();
        // Sends the edit screen's result code and intent back through the same intent, the way a
        // real return would.
        shadowOf(a).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Returns only once no photo row is left with data_ready=0.
        Wait.until(() -> count(a.getContentResolver(), MolesProvider.PHOTOS_URI, "data_ready=0") == 0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View fragment(FragmentActivity a, String tag) throws InterruptedException {
        // Idles first so a dialog fragment committed by the previous click is attached; an absent
        // tag makes the lookup return null and fail here.
        idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void assertCompare(long spotId, Intent intent) {
        assertEquals(PhotoCompareActivity.class.getName(), intent.getComponent().getClassName());
        // The compare screen must be opened on the spot's URI, not on a photo.
        assertEquals(MolesProvider.spot(spotId), intent.getData());
    }

    /** Taps New spot, saves the suggested name and returns it. */
    static String newSpot(BodyPartActivity a) throws InterruptedException {
        // The name is read before Save, so it is the name the dialog suggested.
        a.findViewById(R.id.new_spot).performClick();
        View dialog = fragment(a, "new_spot_dlg");
        String name = text(dialog, R.id.text);
        dialog.findViewById(R.id.save).performClick();
        idle();
        return name;
    }

    @Test
    public void monitorOpensTappedPartsAndTheShownPersonsSpotList() throws Exception {
        ActivityController<MonitorActivity> c = monitor();
        MonitorActivity m = c.get();
        ViewPager pager = (ViewPager) m.findViewById(R.id.body_pager);
        // The monitor opens on the first page (Me) when no person has been stored as active.
        assertEquals(0, pager.getCurrentItem());
        // Both arrows show after their fade-in; the right one (a next page exists) is dark.
        ViewGroup hints = (ViewGroup) m.findViewById(R.id.pager_scroll_hints);
        assertEquals(View.VISIBLE, hints.getVisibility());
        View root = m.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Two one-second steps, each followed by a draw, give the arrows' fade-in time to finish
        // before the pixel is read.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            root.draw(new Canvas(shot));
        }
        View right = hints.getChildAt(1);
        int[] at = new int[2];
        right.getLocationInWindow(at);
        // Samples 4 px in from the right arrow's right edge, at half its height; red below 128
        // counts as dark.
        assertTrue(Color.red(shot.getPixel(at[0] + right.getWidth() - 4, at[1] + right.getHeight() / 2)) < 128);

        // The mask's red channel names the part; a transparent pixel opens nothing.
        View self = page(m, 0);
        // The top centre of the front view, (0.5, 0.1), falls on part 0; the intent names the
        // front side and person 0, "Me".
        Intent part = tap(m, (BodyPartView) self.findViewById(R.id.front), 0.5f, 0.1f);
        assertEquals(0, part.getIntExtra(BodyPartActivity.EXTRA_BODY_PART, -1));
        assertFalse(part.getBooleanExtra(BodyPartActivity.EXTRA_REAR_SIDE, true));
        assertEquals(0, part.getLongExtra(BodyPartActivity.EXTRA_PERSON_ID, -1));
        assertEquals("Me", part.getStringExtra(BodyPartActivity.EXTRA_PERSON_NAME));
        // Near the corner, (0.02, 0.02), the mask is transparent, so no intent is queued.
        assertNull(tap(m, (BodyPartView) self.findViewById(R.id.front), 0.02f, 0.02f));
        // Rotating switches the page to its rear view; the idle lets the swap finish before the
        // rear view is touched.
        self.findViewById(R.id.rotate).performClick();
        idle();
        part = tap(m, (BodyPartView) self.findViewById(R.id.rear), 0.25f, 0.3f);
        // On the rear view, (0.25, 0.3) lies on part 2, with the rear-side flag set.
        assertEquals(2, part.getIntExtra(BodyPartActivity.EXTRA_BODY_PART, -1));
        assertTrue(part.getBooleanExtra(BodyPartActivity.EXTRA_REAR_SIDE, false));

        // Page 1 is Anna, so the list button opens her spot list with id 1.
        pager.setCurrentItem(1, false);
        m.findViewById(R.id.extra).performClick();
        Intent list = next(m);
        assertEquals(SpotListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getLongExtra(SpotListActivity.EXTRA_PERSON_ID, -1));
        assertEquals("Anna", list.getStringExtra(SpotListActivity.EXTRA_PERSON_NAME));

        // Leaving stores the shown person as active; the next visit opens on her.
        c.pause().stop().destroy();
        assertEquals(1, count(m.getContentResolver(), MolesProvider.PERSONS_URI, "is_active=1"));
        // Built without an intent, the new monitor opens on the stored person's page, index 1.
        m = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        idle();
        assertEquals(1, ((ViewPager) m.findViewById(R.id.body_pager)).getCurrentItem());
    }

    @Test
    public void bodyPartAddsMovesPicturesRenamesAndDeletesASpot() throws Exception {
        MonitorActivity m = monitor().get();
        // The head tap from the first test opens the body-part screen for part 0 on the front.
        BodyPartActivity a = open(BodyPartActivity.class, tap(m, (BodyPartView) page(m, 0).findViewById(R.id.front), 0.5f, 0.1f));
        ContentResolver r = a.getContentResolver();
        // The suggested name is the part's name followed by a per-side counter that starts at 1.
        assertEquals("Head1", newSpot(a));
        // Done shows while the new spot is being placed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.done).getVisibility());

        // The new spot sits at the part's centre; a drag and Done store where it was dropped.
        BodyPartView front = (BodyPartView) fragment(a, "bodyPart").findViewById(R.id.front);
        // This is the only spot, so the first row is the new one.
        Cursor spot = r.query(MolesProvider.SPOTS_URI, new String[] {"_id", "x", "y"}, null, null, null);
        assertTrue(spot.moveToFirst());
        long id = spot.getLong(0);
        assertEquals(front.getBodyRect().centerX(), spot.getFloat(1), 1e-6);
        assertEquals(front.getBodyRect().centerY(), spot.getFloat(2), 1e-6);
        // Down on the spot's own position picks it up; the move and up drop it at (0.45, 0.05).
        touch(front, MotionEvent.ACTION_DOWN, spot.getFloat(1), spot.getFloat(2));
        touch(front, MotionEvent.ACTION_MOVE, 0.45f, 0.05f);
        touch(front, MotionEvent.ACTION_UP, 0.45f, 0.05f);
        spot.close();
        // The drop is only stored once Done is pressed.
        a.findViewById(R.id.done).performClick();
        idle();
        spot = r.query(MolesProvider.SPOTS_URI, new String[] {"x", "y"}, null, null, null);
        assertTrue(spot.moveToFirst());
        // Allows 0.01 for the round trip through drawable pixels and back.
        assertEquals(0.45f, spot.getFloat(0), 0.01);
        assertEquals(0.05f, spot.getFloat(1), 0.01);
        spot.close();

        // Spot menu: 0 new picture, 2 view pictures, 6 rename, 8 delete (separators between).
        ViewGroup menu = (ViewGroup) a.findViewById(R.id.spot_menu);
        // After Done the selected spot's menu shows.
        assertEquals(View.VISIBLE, menu.getVisibility());
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        View window = a.getWindow().getDecorView();
        // The menu must lie wholly inside the decor view.
        assertTrue(menu.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + menu.getWidth() <= window.getWidth() && at[1] + menu.getHeight() <= window.getHeight());
        // With no pictures yet, View pictures opens nothing.
        menu.getChildAt(2).performClick();
        assertNull(next(a));
        // After one picture, both New picture and View pictures go to the compare screen for this
        // spot.
        menu.getChildAt(0).performClick();
        takePicture(a);
        assertCompare(id, next(a));
        menu.getChildAt(2).performClick();
        assertCompare(id, next(a));

        menu.getChildAt(6).performClick();
        View dialog = fragment(a, "rename_spot_dlg");
        ((TextView) dialog.findViewById(R.id.text)).setText("Mole");
        dialog.findViewById(R.id.save).performClick();
        // Rename is checked through the delete prompt, which quotes the new name, and through the
        // provider.
        menu.getChildAt(8).performClick();
        dialog = fragment(a, "delete_spot_dlg");
        assertTrue(text(dialog, R.id.text).contains("Mole"));
        assertEquals(1, count(r, MolesProvider.SPOTS_URI, "name='Mole'"));
        // Confirming removes the spot and, with it, its only picture.
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(0, count(r, MolesProvider.SPOTS_URI, null));
        assertEquals(0, count(r, MolesProvider.PHOTOS_URI, null));
    }

    @Test
    public void bodyPartAndSpotListSurviveRecreationWithTheirDialogsAndCamera() throws Exception {
        // Only a body part is given (1); no person or spot is set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BodyPartActivity.class);
        intent.putExtra(BodyPartActivity.EXTRA_BODY_PART, 1);
        ActivityController<BodyPartActivity> c = Robolectric.buildActivity(BodyPartActivity.class, intent).setup();
        idle();
        // Recreated with the new spot dialog, then with the delete prompt, open: both come back.
        c.get().findViewById(R.id.new_spot).performClick();
        idle();
        // Recreated while the new-spot dialog is up: the restored fragment must be found under the
        // same tag.
        c.recreate();
        fragment(c.get(), "new_spot_dlg").findViewById(R.id.cancel).performClick();
        BodyPartActivity a = c.get();
        // After cancel, a spot is still added and selected, so the delete item can open its
        // prompt.
        newSpot(a);
        a.findViewById(R.id.done).performClick();
        ((ViewGroup) a.findViewById(R.id.spot_menu)).getChildAt(8).performClick();
        idle();
        // Recreated again with the delete prompt open; it too must come back under its tag.
        c.recreate();
        fragment(c.get(), "delete_spot_dlg").findViewById(R.id.cancel).performClick();

        // One body view, whose taps reach the screen; a picture taken across a recreation opens
        // the compare screen on its spot.
        idle();
        // c.get() is the newest instance, so a now refers to the recreated screen.
        a = c.get();
        ViewGroup body = (ViewGroup) a.findViewById(R.id.body);
        // After two recreations the body container still holds exactly one view.
        assertEquals(1, body.getChildCount());
        BodyPartView front = (BodyPartView) body.findViewById(R.id.front);
        Cursor spot = a.getContentResolver().query(MolesProvider.SPOTS_URI, new String[] {"_id", "x", "y"}, null, null, null);
        assertTrue(spot.moveToFirst());
        // A tap on the stored spot position selects it, which shows the menu.
        touch(front, MotionEvent.ACTION_DOWN, spot.getFloat(1), spot.getFloat(2));
        touch(front, MotionEvent.ACTION_UP, spot.getFloat(1), spot.getFloat(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.spot_menu).getVisibility());
        ((ViewGroup) a.findViewById(R.id.spot_menu)).getChildAt(0).performClick();
        // Recreated while the camera request is open: the old instance holds the request and the
        // new one gets the result.
        c.recreate();
        takePicture(a, c.get());
        assertCompare(spot.getLong(0), next(c.get()));
        spot.close();

        // The same for the spot list, on a spot without pictures.
        long id = PersonsTest.insert(MolesProvider.SPOTS_URI, "personid", 0, "name", "Arm1", "body_part", 0,
                "rear_side", 0, "x", 0, "y", 0);
        // Built without an intent; the inserted spot belongs to person 0, the list's person here.
        ActivityController<SpotListActivity> list = Robolectric.buildActivity(SpotListActivity.class).setup();
        idle();
        ListView rows = (ListView) list.get().findViewById(android.R.id.list);
        // A spot without pictures goes straight to the camera, with no choice dialog.
        rows.performItemClick(rows.getChildAt(0), 0, id);
        // Kept because this instance holds the camera request across the recreation that follows.
        SpotListActivity started = list.get();
        list.recreate();
        idle();
        takePicture(started, list.get());
        assertCompare(id, next(list.get()));
    }

    @Test
    public void spotCounterIsKeptPerPersonPartAndSide() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BodyPartActivity.class);
        // Part 1 is named "Chest and belly" on the front and "Back" on the rear.
        intent.putExtra(BodyPartActivity.EXTRA_BODY_PART, 1);
        BodyPartActivity a = open(BodyPartActivity.class, intent);
        ContentValues person = new ContentValues();
        person.put("name", "Anna");
        Uri anna = a.getContentResolver().insert(MolesProvider.PERSONS_URI, person);
        // The counter rises per part and side: 1, then 2, and the rear restarts at 1.
        assertEquals("Chest and belly1", newSpot(a));
        a.findViewById(R.id.done).performClick();
        assertEquals("Chest and belly2", newSpot(a));
        a.findViewById(R.id.done).performClick();
        fragment(a, "bodyPart").findViewById(R.id.rotate).performClick();
        assertEquals("Back1", newSpot(a));
        // For Anna the same part and side restart at 1, so counters are also kept per person.
        intent.putExtra(BodyPartActivity.EXTRA_PERSON_ID, Long.parseLong(anna.getLastPathSegment()));
        assertEquals("Chest and belly1", newSpot(open(BodyPartActivity.class, intent)));
    }

    @Test
    public void spotListCountsPicturesOpensCameraOrPicturesAndEditSpotsDeletes() throws Exception {
        MonitorActivity m = monitor().get();
        ContentResolver r = m.getContentResolver();
        long[] ids = new long[2];
        ContentValues values = new ContentValues();
        // Both spots belong to person 0, front side, part 0, at (0, 0); only the names differ.
        for (String column : new String[] {"personid", "body_part", "rear_side", "x", "y"}) {
            values.put(column, 0);
        }
        for (int i = 0; i < 2; i++) {
            values.put("name", i == 0 ? "Back1" : "Arm1");
            ids[i] = Long.parseLong(r.insert(MolesProvider.SPOTS_URI, values).getLastPathSegment());
        }
        values.clear();
        for (String column : new String[] {"crop_left", "crop_top", "crop_right", "crop_bottom"}) {
            values.put(column, 0);
        }
        // Marked ready, so takePicture's wait does not block on these rows.
        values.put("data_ready", 1);
        long last = 1400000000000L;
        // Two pictures of Back1, 30 days apart; the later one is the date the row shows.
        for (long timestamp : new long[] {last - 86400000L * 30, last}) {
            values.put("timestamp", timestamp);
            r.insert(MolesProvider.spotImages(ids[0]), values);
        }

        // The monitor sits on page 0, so the list opens for Me.
        m.findViewById(R.id.extra).performClick();
        SpotListActivity list = open(SpotListActivity.class, next(m));
        assertEquals("Me", text(list.getWindow().getDecorView(), R.id.name));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(2, rows.getChildCount());
        // Arm1 precedes Back1, and with no pictures its second line says so.
        assertEquals("Arm1", text(rows.getChildAt(0), android.R.id.text1));
        assertEquals("No pictures yet", text(rows.getChildAt(0), android.R.id.text2));
        // The expected date uses the default locale and time zone, as the row formats it.
        assertEquals("2 pictures, last on " + new SimpleDateFormat("dd MMM yyyy").format(new Date(last)),
                text(rows.getChildAt(1), android.R.id.text2));

        // Without pictures: straight to the camera; with pictures: new picture / view pictures.
        rows.performItemClick(rows.getChildAt(0), 0, ids[1]);
        // Arm1 has no pictures, so its click goes straight to the camera.
        takePicture(list);
        assertCompare(ids[1], next(list));
        rows.performItemClick(rows.getChildAt(1), 1, ids[0]);
        // Back1 has pictures, so a choice dialog opens; item 1 is View pictures.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertCompare(ids[0], next(list));

        list.findViewById(R.id.edit).performClick();
        EditSpotsActivity edit = open(EditSpotsActivity.class, next(list));
        ListView checks = (ListView) edit.findViewById(android.R.id.list);
        // Checks only Back1, the second row.
        checks.performItemClick(checks.getChildAt(1), 1, ids[0]);
        edit.findViewById(R.id.delete).performClick();
        View prompt = fragment(edit, "delete_spot_dlg");
        // The prompt counts the checked spots, one here.
        assertEquals("Delete 1 spot with all its pictures?", text(prompt, R.id.text));
        prompt.findViewById(R.id.confirm).performClick();
        assertTrue(edit.isFinishing());
        // Back1's pictures go with it; Arm1 and the picture just taken of it stay.
        assertEquals(0, count(r, MolesProvider.spotImages(ids[0]), null));
        assertEquals(1, count(r, MolesProvider.SPOTS_URI, null));
        assertEquals(1, count(r, MolesProvider.spotImages(ids[1]), null));
    }
}
