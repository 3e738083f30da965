/*
 * Robolectric tests for the screen that compares one spot's photos in two PhotosFragment panes:
 * the upper pane shows the user's photos, and the lower pane switches between examples and the
 * same photos. Helpers insert a spot for the self person (id 0) and photo rows through the
 * provider, with an optional 120x90 JPEG and data_ready flag, then open the screen on the spot's
 * Uri and wait for the upper pane to load. The tests check which photo each pane opens on and the
 * positions saved in the spot's current_upper_photo and current_lower_photo. They also cover the
 * examples choice kept in the "PhotoCompareActivity" preferences, deletion, recreation and the
 * placeholder shown while a photo is not ready.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.photo.PhotosFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** J12: the compare screen on a spot's photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCompareTest {
    /**
     * Milliseconds in a day; timestamps given as whole days fix both the photo order and the date
     * shown, e.g. 40 * DAY is newer than 10 * DAY.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static long addSpot(String name) {
        ContentValues v = new ContentValues();
        v.put("personid", 0);
        v.put("name", name);
        v.put("body_part", 1);
        v.put("rear_side", 0);
        v.put("x", 0.5f);
        v.put("y", 0.5f);
        // The new spot's id is parsed from the Uri that insert returns.
        return ContentUris.parseId(context().getContentResolver().insert(MolesProvider.SPOTS_URI, v));
    }

    /** Inserts a photo row the way EditPictureActivity's save does; with ready, also its file. */
    private static Uri addPhoto(long spot, long timestamp, boolean ready) throws Exception {
        ContentValues v = new ContentValues();
        v.put("timestamp", timestamp);
        // The crop values are fixed and no test reads them.
        v.put("crop_left", 10);
        v.put("crop_top", 10);
        v.put("crop_right", 50);
        v.put("crop_bottom", 40);
        Uri photo = context().getContentResolver().insert(MolesProvider.spotImages(spot), v);
        if (ready) {
            copyPicture(photo);
        }
        return photo;
    }

    /** The background copy of EditPictureActivity: the file, then data_ready=1. */
    private static void copyPicture(Uri photo) throws Exception {
        OutputStream out = context().getContentResolver().openOutputStream(photo);
        // A blank bitmap compressed at quality 90 gives the pane a real JPEG to decode.
        Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues ready = new ContentValues();
        ready.put("data_ready", 1);
        // The flag is set only after the stream is closed, so a ready row always has a complete
        // file.
        context().getContentResolver().update(photo, ready, null, null);
    }

    /** Opens the screen the way BodyPartActivity and SpotListActivity do, and waits for the panes. */
    private static ActivityController<PhotoCompareActivity> open(long spot, boolean recent) throws Exception {
        Intent i = new Intent(context(), PhotoCompareActivity.class).setData(MolesProvider.spot(spot));
        if (recent) {
            // The extra makes the upper pane open on the newest photo instead of its saved one.
            i.putExtra("showRecentPhoto", true);
        }
        final ActivityController<PhotoCompareActivity> c = Robolectric.buildActivity(PhotoCompareActivity.class, i).setup();
        // Only the upper pane is awaited, so a test that reads the lower pane waits for it again.
        Wait.until(() -> pane(c.get(), R.id.photos1).getPhotoCount() > 0);
        return c;
    }

    private static PhotosFragment pane(PhotoCompareActivity a, int id) {
        // Each pane is a fragment found by its container id, e.g. R.id.photos1 for the upper one.
        return (PhotosFragment) a.getSupportFragmentManager().findFragmentById(id);
    }

    private static ViewPager pager(PhotoCompareActivity a, int pane) {
        return (ViewPager) a.findViewById(pane).findViewById(R.id.pager);
    }

    /**
     * Reads the text of the view with id line inside the info container pane, e.g. the date line
     * R.id.text of photo_info1.
     */
    private static String info(PhotoCompareActivity a, int pane, int line) {
        return ((TextView) a.findViewById(pane).findViewById(line)).getText().toString();
    }

    /**
     * Reads the first row of the spot's Uri and returns the one column as a long.
     */
    private static long spotColumn(long spot, String column) {
        Cursor c = context().getContentResolver().query(MolesProvider.spot(spot), new String[] {column}, null, null, null);
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    @Test
    public void comparesPhotosWithExamplesAndRemembersTheChoice() throws Exception {
        long spot = addSpot("Left arm 1");
        addPhoto(spot, 10 * DAY, true);
        addPhoto(spot, 40 * DAY, true);
        // Opened without the extra and with no saved position, the upper pane shows the newest
        // photo: 40 * DAY at index 1.
        ActivityController<PhotoCompareActivity> c = open(spot, false);
        PhotoCompareActivity a = c.get();

        // Upper pane: the most recent photo with its person, spot and date.
        assertEquals(1, pager(a, R.id.photos1).getCurrentItem());
        assertEquals(context().getString(R.string.self_person_name), info(a, R.id.photo_info1, R.id.person));
        assertEquals("Left arm 1", info(a, R.id.photo_info1, R.id.name));
        // The date is formatted as "dd MMM yyyy" with the default locale and time zone, so it
        // matches the screen on any machine.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date(40 * DAY)), info(a, R.id.photo_info1, R.id.text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete).getVisibility());

        // Lower pane: examples first, with their info toggle; then the photos again.
        assertTrue(a.findViewById(R.id.show_examples).isSelected());
        // In the lower info flipper, child 1 is the example info and child 0 is the photo info.
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.info2_flipper)).getDisplayedChild());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toggle_example_description).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.example_info_label).getVisibility());
        a.findViewById(R.id.toggle_example_description).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.info_popup).getVisibility());
        a.findViewById(R.id.show_user_photos).performClick();
        // Switching the lower pane to photos loads them asynchronously, so the test waits until
        // the name line is filled in.
        Wait.until(() -> info(a, R.id.photo_info2, R.id.name).length() > 0);
        assertTrue(a.findViewById(R.id.show_user_photos).isSelected());
        assertFalse(a.findViewById(R.id.show_examples).isSelected());
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.info2_flipper)).getDisplayedChild());
        assertEquals(View.GONE, a.findViewById(R.id.toggle_example_description).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.example_info_label).getVisibility());

        a.findViewById(R.id.hint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("picture compare_hint"));
        // Closing the screen stores the photos choice, which the second open reads.
        c.pause().stop().destroy();

        // The choice of photos is remembered.
        PhotoCompareActivity again = open(spot, false).get();
        assertFalse(again.findViewById(R.id.show_examples).isSelected());
        assertEquals(0, ((ViewFlipper) again.findViewById(R.id.info2_flipper)).getDisplayedChild());
        Wait.until(() -> pane(again, R.id.photos2).getPhotoCount() == 2);
    }

    @Test
    public void opensOnTheSavedOrRecentPhotoAndSavesEachPanesPosition() throws Exception {
        long spot = addSpot("Back 2");
        long first = ContentUris.parseId(addPhoto(spot, 30 * DAY, true));
        long middle = ContentUris.parseId(addPhoto(spot, 20 * DAY, true));
        long last = ContentUris.parseId(addPhoto(spot, 50 * DAY, true));
        ContentValues saved = new ContentValues();
        // 999 stands for a saved photo that no longer exists, so only the upper pane has a valid
        // saved photo.
        saved.put("current_upper_photo", first);
        saved.put("current_lower_photo", 999);
        context().getContentResolver().update(MolesProvider.spot(spot), saved, null, null);
        // With examplesSelected false, the lower pane opens on photos, so its position can be
        // checked.
        context().getSharedPreferences("PhotoCompareActivity", 0).edit().putBoolean("examplesSelected", false).commit();

        // Oldest to newest: middle (20), first (30), last (50). The upper pane opens on its saved
        // photo, the lower one on the most recent since its saved photo is gone.
        ActivityController<PhotoCompareActivity> c = open(spot, false);
        PhotoCompareActivity a = c.get();
        Wait.until(() -> pane(a, R.id.photos2).getPhotoCount() == 3);
        assertEquals(first, pane(a, R.id.photos1).getPhotoId());
        // Sorted from oldest to newest, first is at index 1.
        assertEquals(1, pager(a, R.id.photos1).getCurrentItem());
        assertEquals(last, pane(a, R.id.photos2).getPhotoId());

        pager(a, R.id.photos1).setCurrentItem(0);
        assertEquals(middle, pane(a, R.id.photos1).getPhotoId());
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date(20 * DAY)), info(a, R.id.photo_info1, R.id.text));
        // Pausing writes each pane's current photo into the spot row.
        c.pause();
        assertEquals(middle, spotColumn(spot, "current_upper_photo"));
        assertEquals(last, spotColumn(spot, "current_lower_photo"));
        c.stop().destroy();

        // After a new picture the upper pane shows the most recent one, and saves it again.
        c = open(spot, true);
        assertEquals(last, pane(c.get(), R.id.photos1).getPhotoId());
        c.pause();
        assertEquals(last, spotColumn(spot, "current_upper_photo"));
    }

    /**
     * Clicks delete, idles so the dialog fragment is added, then confirms in it.
     */
    private static void confirmDelete(PhotoCompareActivity a) {
        a.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmationDialog dlg = (ConfirmationDialog) a.getSupportFragmentManager().findFragmentByTag("delete_photo_dlg");
        dlg.getView().findViewById(R.id.confirm).performClick();
    }

    @Test
    public void deleteRemovesTheUpperPhotoAndClosesAfterTheLast() throws Exception {
        long spot = addSpot("Neck 1");
        long older = ContentUris.parseId(addPhoto(spot, 10 * DAY, true));
        addPhoto(spot, 20 * DAY, true);
        final PhotoCompareActivity a = open(spot, false).get();

        // The upper pane is on the newest photo (20 * DAY), so that photo is deleted and the older
        // one remains.
        confirmDelete(a);
        Wait.until(() -> pane(a, R.id.photos1).getPhotoCount() == 1);
        assertEquals(older, pane(a, R.id.photos1).getPhotoId());
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date(10 * DAY)), info(a, R.id.photo_info1, R.id.text));
        assertFalse(a.isFinishing());

        confirmDelete(a);
        // Deleting the only photo left makes the screen finish, and the delete button is hidden
        // once the pane is empty.
        assertTrue(a.isFinishing());
        Wait.until(() -> pane(a, R.id.photos1).getPhotoCount() == 0);
        assertEquals(View.GONE, a.findViewById(R.id.delete).getVisibility());
        Cursor rows = context().getContentResolver().query(MolesProvider.spotImages(spot), null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();

        // A spot's images path deletes that spot's photos only.
        long other = addSpot("Neck 2");
        addPhoto(other, 10 * DAY, false);
        addPhoto(spot, 10 * DAY, false);
        // Deleting through the spot's images Uri removed 1 row: this spot's photo and not the one
        // of "Neck 2".
        assertEquals(1, context().getContentResolver().delete(MolesProvider.spotImages(spot), null, null));
        // Counts all photo rows: only the photo of "Neck 2" is left.
        assertEquals(1, MonitorTest.count(context().getContentResolver(), MolesProvider.PHOTOS_URI, null));
    }

    @Test
    public void recreatedScreenKeepsOneOfEachPaneAndStillTellsItsInfo() throws Exception {
        long spot = addSpot("Hand 1");
        addPhoto(spot, 10 * DAY, true);
        addPhoto(spot, 20 * DAY, true);
        ActivityController<PhotoCompareActivity> c = open(spot, false);
        c.recreate();
        PhotoCompareActivity a = c.get();
        Wait.until(() -> pane(a, R.id.photos1).getPhotoCount() > 0);
        for (int pane : new int[] {R.id.photos1, R.id.photos2, R.id.photo_info1, R.id.photo_info2}) {
            assertEquals(1, ((ViewGroup) a.findViewById(pane)).getChildCount());
        }
        // After recreation the info line still follows the pager: index 0 shows the date of the 10
        // * DAY photo.
        pager(a, R.id.photos1).setCurrentItem(0);
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date(10 * DAY)), info(a, R.id.photo_info1, R.id.text));
    }

    @Test
    public void aPhotoNotReadyShowsSoUntilItsCopyIsDone() throws Exception {
        long spot = addSpot("Leg 3");
        Uri photo = addPhoto(spot, 10 * DAY, false);
        final PhotoCompareActivity a = open(spot, false).get();
        final ViewPager upper = pager(a, R.id.photos1);
        // Until data_ready is 1 the pager page is a TextView with the not-ready text.
        assertEquals(1, upper.getChildCount());
        assertEquals(context().getString(R.string.photo_data_not_ready), ((TextView) upper.getChildAt(0)).getText().toString());

        copyPicture(photo);
        // After the copy the page turns into an ImageView with a drawable, without the screen
        // being reopened.
        Wait.until(() -> upper.getChildCount() == 1 && upper.getChildAt(0) instanceof ImageView);
        assertNotNull(((ImageView) upper.getChildAt(0)).getDrawable());
    }
}
