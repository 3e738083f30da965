/*
 * Robolectric tests, run with native graphics so that bitmaps and matrices are computed for real,
 * drive the check screen, the picture editor, the full-screen viewer, the example pager, the
 * temporary image provider and the image-capture fragment end to end. Helpers play the camera by
 * writing a JPEG to the requested output and returning a result, hand an editor's result back to
 * its host, and send synthetic touches through dispatchTouchEvent. After each touch they idle the
 * main looper, so posted work runs before the next assertion. openCheck reaches the check screen
 * through StartTest.startApp and the dashboard's first tile.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.photo.PhotoView;
import com.mirevex.melanoom.photo.PictureAdjustView;
import com.mirevex.melanoom.photo.TakePictureFragment;
import com.mirevex.utils.AdjustableImageView;
import com.mirevex.utils.TemporaryImageProvider;

import org.apache.commons.io.IOUtils;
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
import java.time.Duration;

/** J3 check a spot, J4 edit a picture, J5 full-screen photo, the examples, J18 ImageCaptureFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckTest {
    private static void idle() {
        // Runs everything queued on the main looper now, including posted runnables and delivered
        // loader results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the camera the host started: writes a w x h JPEG to EXTRA_OUTPUT and returns OK. */
    private static void camera(Activity host, int w, int h) throws Exception {
        // Takes the next intent started for a result; any other screen started before the camera
        // would make the action assertion fail.
        IntentForResult cam = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // The output uri is chosen by the code under test; writing a picture there is what the
        // camera app would do.
        OutputStream os = host.getContentResolver().openOutputStream(
                (Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A blank bitmap is enough, because only the picture's size matters to the screens under
        // test.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        // Delivers RESULT_OK to the host's onActivityResult as if the camera had returned.
        shadowOf(host).receiveResult(cam.intent, Activity.RESULT_OK, null);
    }

    /** Opens the screen and waits until its picture is shown. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before the wait.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        View loading = controller.get().findViewById(R.id.loading_hint);
        Wait.until(() -> loading.getVisibility() == View.GONE);
        // One draw into an off-screen bitmap runs onDraw before the tests read getImageMatrix.
        draw(controller.get().findViewById(R.id.image));
        return controller;
    }

    private static EditPictureActivity editor(Activity host) {
        // The editor is built from the very intent the host started, so its getIntent later
        // matches the pending request.
        return open(EditPictureActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).get();
    }

    /** Clicks the editor's button and hands its result back to the host. */
    private static Intent finish(EditPictureActivity editor, int button, Activity host) {
        editor.findViewById(button).performClick();
        // receiveResult finds the host's request for this intent and delivers the editor's code
        // and data to it.
        shadowOf(host).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Lets the host finish any work it posted while handling the result.
        idle();
        return shadowOf(editor).getResultIntent();
    }

    private static void draw(View view) {
        // The view must already have a size, since Bitmap.createBitmap throws for a width or
        // height of 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and y stays at 20, so only x moves between
        // events.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
        idle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 20);
        touch(view, MotionEvent.ACTION_UP, 20);
        // Waiting 400 ms goes past the 300 ms double-tap timeout, so GestureDetector confirms a
        // single tap rather than waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void drag(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 150);
        // The whole move is one step, from x 150 to 150 + dx, with no intermediate points.
        touch(view, MotionEvent.ACTION_MOVE, 150 + dx);
        touch(view, MotionEvent.ACTION_UP, 150 + dx);
    }

    private static ActivityController<CheckActivity> openCheck() {
        DashboardActivity dashboard = StartTest.startApp();
        ((ViewGroup) dashboard.findViewById(R.id.row1)).getChildAt(0).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // Checks that the first tile of row1 opens the check screen.
        assertEquals(CheckActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class, open).setup();
        // Idles after setup so the screen's loaders and posted work have run before the test acts.
        idle();
        return controller;
    }

    private static int shownChild(Activity activity, int flipper) {
        // Child 0 is the screen without a photo and child 1 the one showing it, as the tests
        // assert.
        return ((ViewFlipper) activity.findViewById(flipper)).getDisplayedChild();
    }

    @Test
    public void checkShowsTheEditedPictureFittedToItsCrop() throws Exception {
        ActivityController<CheckActivity> controller = openCheck();
        CheckActivity check = controller.get();
        check.findViewById(R.id.camera_btn).performClick();
        // A 400x300 photo decodes at half size, 200x150, under PhotoHelper.OPTIONS.
        camera(check, 400, 300);
        // The saved crop rect comes back as an extra of the editor's result.
        RectF crop = finish(editor(check), R.id.save, check).getParcelableExtra(EditPictureActivity.EXTRA_CROP_RECT);

        // After a save, the flipper has moved on to the photo child.
        assertEquals(1, shownChild(check, R.id.photo_flipper));
        PhotoView photo = (PhotoView) check.findViewById(R.id.image);
        draw(photo);
        // The crop rect covers the view: its narrower side fills it, centred.
        photo.getImageMatrix().mapRect(crop);
        assertEquals(0, crop.left, 0.5);
        assertEquals(photo.getWidth(), crop.right, 0.5);
        assertEquals(photo.getHeight() / 2f, crop.centerY(), 0.5);
        tap(photo);
        Intent viewer = shadowOf(check).getNextStartedActivity();
        assertEquals(TemporaryImageProvider.STATIC_IMAGE, viewer.getData());
        // The check screen asks the viewer to start fitted instead of where this photo was last
        // left.
        assertTrue(viewer.getBooleanExtra(PhotoViewActivity.EXTRA_RESET_VIEW, false));

        // Retake while the screen is recreated behind the camera: the new picture still arrives.
        check.findViewById(R.id.retake_photo).performClick();
        // Recreating the screen while the camera is still pending checks that the new picture
        // reaches the new instance.
        controller.recreate();
        check = controller.get();
        camera(check, 300, 400);
        finish(editor(check), R.id.save, check);
        // The 300x400 retake decodes at 300 / 2 = 150 wide, which shows that the second picture
        // replaced the first.
        assertEquals(150, ((PhotoView) check.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        assertEquals(1, ((ViewGroup) check.findViewById(R.id.examples)).getChildCount());

        controller.recreate();
        check = controller.get();
        // After a plain recreate, the photo child and its uri survive.
        assertEquals(1, shownChild(check, R.id.photo_flipper));
        assertEquals(TemporaryImageProvider.STATIC_IMAGE, ((PhotoView) check.findViewById(R.id.image)).getPhotoUri());
        check.findViewById(R.id.hint).performClick();
        idle();
        // The hint button shows a fragment tagged check_hint.
        assertNotNull(check.getSupportFragmentManager().findFragmentByTag("check_hint"));
    }

    @Test
    public void cancelledCameraOrEditKeepsTheOldState() throws Exception {
        CheckActivity check = openCheck().get();
        check.findViewById(R.id.camera_btn).performClick();
        IntentForResult cam = shadowOf(check).getNextStartedActivityForResult();
        // Clearing the started list makes the next assertion see only activities started by the
        // cancelled result.
        shadowOf(check).clearNextStartedActivities();
        shadowOf(check).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        // A cancelled camera starts no editor.
        assertNull(shadowOf(check).getNextStartedActivity());

        check.findViewById(R.id.camera_btn).performClick();
        camera(check, 400, 300);
        finish(editor(check), R.id.cancel, check);
        // Cancelling in the editor leaves the flipper on the empty child with no photo uri.
        assertEquals(0, shownChild(check, R.id.photo_flipper));
        assertNull(((PhotoView) check.findViewById(R.id.image)).getPhotoUri());
    }

    @Test
    public void editSavesTheCropInPictureCoordinatesAndCopiesToTheSpot() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ContentValues spot = new ContentValues();
        for (String column : new String[] {"name", "personid", "body_part", "rear_side", "x", "y"}) {
            // A spot row with 0 in each listed column.
            spot.put(column, 0);
        }
        long spotId = ContentUris.parseId(host.getContentResolver().insert(MolesProvider.SPOTS_URI, spot));
        Uri spotImages = MolesProvider.spotImages(spotId);
        TakePictureFragment take = TakePictureFragment.newInstance("Spot");
        host.getSupportFragmentManager().beginTransaction().add(take, "take").commit();
        idle();
        final Uri[] taken = new Uri[1];
        take.setListener(new TakePictureFragment.Listener() {
            @Override
            public void onPictureTaken(TakePictureFragment fragment, Uri destination, RectF viewport) {
                taken[0] = destination;
            }
        });
        take.takePhoto(spotImages, true);
        // The 400x200 picture decodes at 200x100, the size the crop assertions below use.
        camera(host, 400, 200);
        EditPictureActivity editor = editor(host);

        // The 200x100 picture covers the view; dragged far left it stops at the frame's right edge.
        PictureAdjustView view = (PictureAdjustView) editor.findViewById(R.id.image);
        float margin = editor.getResources().getDimension(R.dimen.picture_crop_region_margin);
        // A drag of -2000 is far more than the picture's width, so it shows where panning is
        // stopped.
        drag(view, -2000);
        RectF crop = view.getCropRect();
        // Without rotation, mapRadius(1) is the uniform scale from picture to view pixels.
        float scale = view.getImageMatrix().mapRadius(1);
        // The crop's right edge sits at 200, the decoded width: the picture stopped at the frame.
        assertEquals(200, crop.right, 0.5);
        // The frame's width divided by the scale gives its width in picture pixels; for example, a
        // 440-pixel frame at scale 2.2 covers 200.
        assertEquals((view.getWidth() - 2 * margin) / scale, crop.width(), 0.5);
        assertEquals((view.getHeight() - 2 * margin) / scale, crop.height(), 0.5);
        // 50 is half of the 100-pixel height, so the crop stays centred vertically after a
        // horizontal drag.
        assertEquals(50, crop.centerY(), 0.5);

        Uri photo = finish(editor, R.id.save, host).getData();
        assertEquals(spotImages, taken[0]);
        // The saved photo's uri is a child of the spot's images uri: its path minus the last
        // segment equals spotImages' path.
        assertEquals(spotImages.getPath(), photo.getPath().substring(0, photo.getPath().lastIndexOf('/')));
        // Waits until the photo row reports data_ready=1 before reading its crop.
        Wait.until(() -> PersonsTest.count(photo, "data_ready=1") == 1);
        Cursor c = host.getContentResolver().query(photo, new String[] {"crop_left", "crop_right"}, null, null, null);
        assertTrue(c.moveToFirst());
        // The stored crop equals the float crop cut to int, as the (int) casts here expect; 183.7,
        // for example, is stored as 183.
        assertEquals((int) crop.left, c.getInt(0));
        assertEquals((int) crop.right, c.getInt(1));
        // The saved photo has the same bytes as the picture the editor was opened with.
        assertArrayEquals(IOUtils.toByteArray(host.getContentResolver().openInputStream(editor.getIntent().getData())),
                IOUtils.toByteArray(host.getContentResolver().openInputStream(photo)));
    }

    /** Presses arrow 0 (left) or 1 (right), then shows the description: returns its background. */
    private static int arrowThenDescription(CheckActivity check, int arrow, int position, String name) {
        // Arrow 0 is the left one and 1 the right one; a press alone is expected to change the
        // page.
        touch(((ViewGroup) check.findViewById(R.id.scroll_hints)).getChildAt(arrow), MotionEvent.ACTION_DOWN, 5);
        assertEquals(position, ((ViewPager) check.findViewById(R.id.pager)).getCurrentItem());
        CheckBox toggle = (CheckBox) check.findViewById(R.id.toggle_description);
        // Unchecking first makes setChecked(true) a real change, so the toggle's listener fires
        // even when it was already on.
        toggle.setChecked(false);
        toggle.setChecked(true);
        View info = check.findViewById(R.id.info_popup);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(name, ((TextView) check.findViewById(R.id.description_title)).getText().toString());
        // getCreatedFromResId tells which drawable resource became the popup background.
        return shadowOf(info.getBackground()).getCreatedFromResId();
    }

    @Test
    public void examplesPageByArrowsOnlyAndColourTheDescriptionByType() {
        ActivityController<CheckActivity> controller = openCheck();
        CheckActivity check = controller.get();
        View pager = check.findViewById(R.id.pager);
        // The first example page already has its picture.
        assertNotNull(((PhotoView) ((ViewGroup) pager).getChildAt(0)).getDrawable());
        // The next check expects page 0 after the drag, so this swipe must not page.
        drag(pager, -250);
        assertEquals(R.drawable.example_green, arrowThenDescription(check, 0, 0, "Regular birthmark"));
        assertEquals(R.drawable.example_red, arrowThenDescription(check, 1, 1, "Uneven shape"));
        arrowThenDescription(check, 1, 2, "Irregular border");
        arrowThenDescription(check, 1, 3, "Several colours");
        // Large spot has neither type 1 nor type 2, so it gets the orange background.
        assertEquals(R.drawable.example_orange, arrowThenDescription(check, 1, 4, "Large spot"));
        arrowThenDescription(check, 0, 3, "Several colours");
        controller.pause().stop().destroy();
        // A fresh check screen reopens on page 3, the last example shown before the previous one
        // was destroyed.
        assertEquals(3, ((ViewPager) openCheck().get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tappedExampleOpensTheViewerWhichKeepsItsViewPerPhoto() {
        CheckActivity check = openCheck().get();
        tap(((ViewGroup) check.findViewById(R.id.pager)).getChildAt(0));
        Intent intent = shadowOf(check).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        // Page 0 shows regular.png, served through EXAMPLES_URI.
        assertEquals(Uri.withAppendedPath(MolesProvider.EXAMPLES_URI, "regular.png"), intent.getData());
        // The maximum zoom is 2, equal to PhotoHelper.OPTIONS.inSampleSize.
        assertEquals(2f, intent.getFloatExtra(PhotoViewActivity.EXTRA_MAX_ZOOM, 0), 0);

        // Zoomed, closed by a tap, opened again: the zoom is back, unless reset is asked for.
        float[] fitted = new float[9];
        float[] zoomed = new float[9];
        for (int run = 0; run < 3; run++) {
            // Only the third run asks for a reset.
            intent.putExtra(PhotoViewActivity.EXTRA_RESET_VIEW, run == 2);
            ActivityController<PhotoViewActivity> viewer = open(PhotoViewActivity.class, intent);
            AdjustableImageView image = (AdjustableImageView) viewer.get().findViewById(R.id.image);
            float[] values = new float[9];
            image.getImageMatrix().getValues(values);
            if (run == 0) {
                fitted = values;
                Matrix zoom = new Matrix(image.getImageMatrix());
                // Zooms 1.5 times about the view's centre.
                zoom.postScale(1.5f, 1.5f, image.getWidth() / 2, image.getHeight() / 2);
                image.setImageMatrix(zoom);
                // The draw lets the view apply the new matrix before zoomed is read back.
                draw(image);
                image.getImageMatrix().getValues(zoomed);
            }
            // Run 0 compares with itself, run 1 must bring back the zoom, and run 2 must show the
            // fitted matrix again.
            assertArrayEquals(run == 1 ? zoomed : fitted, values, 0.01f);
            tap(image);
            // A single tap on the full-screen image closes the viewer.
            assertTrue(viewer.get().isFinishing());
            viewer.pause().stop().destroy();
        }
    }

    /** Opens the viewer with its photo arriving before the first layout, as on recreation. */
    private static ActivityController<PhotoViewActivity> viewBeforeLayout(Intent intent) {
        // Only create and start run, so the photo can be set before the first layout, as on
        // recreation.
        ActivityController<PhotoViewActivity> viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).create().start();
        ImageView image = (ImageView) viewer.get().findViewById(R.id.image);
        Wait.until(() -> image.getDrawable() != null);
        viewer.postCreate(null).resume().visible();
        draw(image);
        return viewer;
    }

    @Test
    public void viewerBringsBackTheViewOfARotatedPhotoThatArrivesBeforeLayout() throws Exception {
        // The camera's 1400x1000 photo, turned by EXIF orientation 8, shown in a PhotoView.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Uri uri = TemporaryImageProvider.STATIC_IMAGE;
        OutputStream os = host.getContentResolver().openOutputStream(uri);
        Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        // The DATA column gives a file path, which ExifInterface needs in order to rewrite the
        // tag.
        Cursor file = host.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(file.moveToFirst());
        ExifInterface exif = new ExifInterface(file.getString(0));
        file.close();
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        PhotoView photo = new PhotoView(host);
        host.setContentView(photo);
        // loadPhoto reads the EXIF orientation and applies it as the view's rotation.
        photo.loadPhoto(uri);
        tap(photo);
        Intent intent = shadowOf(host).getNextStartedActivity();

        // Zoomed and panned, closed by a tap, opened again: the same view, still rotated.
        ActivityController<PhotoViewActivity> viewer = viewBeforeLayout(intent);
        AdjustableImageView image = (AdjustableImageView) viewer.get().findViewById(R.id.image);
        Matrix zoom = new Matrix(image.getImageMatrix());
        zoom.postScale(1.8f, 1.8f, image.getWidth() / 2, image.getHeight() / 2);
        zoom.postTranslate(-60, 40);
        image.setImageMatrix(zoom);
        draw(image);
        float[] closed = new float[9];
        image.getImageMatrix().getValues(closed);
        // A matrix that turns by a quarter has 0 at MSCALE_X, so this shows the rotation is held
        // in the image matrix.
        assertEquals(0, closed[Matrix.MSCALE_X], 1e-3);
        tap(image);
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();

        float[] opened = new float[9];
        ((ImageView) viewBeforeLayout(intent).get().findViewById(R.id.image)).getImageMatrix().getValues(opened);
        for (int i = 0; i < 9; i++) {
            // Translations may differ by up to 2 pixels after the second open; every other value
            // must match within 1e-3.
            assertEquals(closed[i], opened[i], i == Matrix.MTRANS_X || i == Matrix.MTRANS_Y ? 2 : 1e-3);
        }
    }

    @Test
    public void temporaryImageAnswersAnyProjectionAndDeletesOnlyAWrittenFile() throws Exception {
        android.content.ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = TemporaryImageProvider.newUri(RuntimeEnvironment.getApplication());
        // A null projection returns every column, and its _ID equals the uri's last path segment.
        Cursor all = r.query(uri, null, null, null, null);
        assertTrue(all.moveToFirst());
        assertEquals(uri.getLastPathSegment(), all.getString(all.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
        all.close();
        Cursor some = r.query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(some.moveToFirst());
        // DISPLAY_NAME is answered, but with null.
        assertNull(some.getString(0));
        assertTrue(some.getString(1).endsWith("/" + uri.getLastPathSegment()));
        some.close();
        // Nothing written yet: nothing to delete.
        assertEquals(0, r.delete(uri, null, null));
        r.openOutputStream(uri).close();
        // Once the file has been written through openOutputStream, delete reports one row.
        assertEquals(1, r.delete(uri, null, null));
    }

    @Test
    public void imageCaptureFragmentTakesFromCameraOrGalleryAndSurvivesRecreation() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ImageCaptureFragment.newInstance(true)).commit();
        idle();
        host.findViewById(R.id.camera_btn).performClick();
        // Item 0 of the chooser dialog is the camera, and item 1 (used below) the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        camera(host, 400, 300);
        assertEquals(1, shownChild(host, R.id.flipper));
        assertEquals(TemporaryImageProvider.STATIC_IMAGE, ((PhotoView) host.findViewById(R.id.image)).getPhotoUri());

        // Retake from the gallery: a cancelled pick keeps the photo, a picked one replaces it.
        Uri picked = Uri.withAppendedPath(MolesProvider.EXAMPLES_URI, "large.png");
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            host.findViewById(R.id.retake_photo).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
            // The gallery request is a chooser wrapping an ACTION_PICK intent in EXTRA_INTENT.
            assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // Both results carry the picked uri, so only the result code decides whether the photo
            // is replaced.
            shadowOf(host).receiveResult(chooser, result, new Intent().setData(picked));
            assertEquals(result == Activity.RESULT_OK ? picked : TemporaryImageProvider.STATIC_IMAGE,
                    ((PhotoView) host.findViewById(R.id.image)).getPhotoUri());
        }

        controller.recreate();
        host = controller.get();
        assertEquals(1, shownChild(host, R.id.flipper));
        // The gallery photo is still shown after recreation.
        assertEquals(picked, ((PhotoView) host.findViewById(R.id.image)).getPhotoUri());
    }
}
