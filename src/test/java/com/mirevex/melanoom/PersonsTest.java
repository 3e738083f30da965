/*
 * Robolectric tests for the persons list, for adding, renaming and deleting persons, for the
 * provider rules on the active person and the self person, and for the photo export. The shared
 * helpers write rows through the app's content resolver (insert, photo) and read them back
 * (persons, count). They also find the activity or dialog that a click started (open, dialogView)
 * and drive the export service to its end (export). The Scanner shadow replaces
 * MediaScannerConnection.scanFile for the whole class. Tests expect a fresh database to hold a
 * person with id 0, shown as "Me", who is active at first.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.photo.ExportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** J6 (persons, export) and J7 (edit persons), and the provider rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PersonsTest.Scanner.class)
public class PersonsTest {
    /** The media scanner: it notes the paths and answers at once, before the caller waits. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Static, so it outlives a single export; export() empties it before each run, and the
         * tests read it in the order the paths were scanned.
         */
        static final List<String> scanned = new ArrayList<String>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                // The path comes back unchanged, with a file Uri built from it.
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Each call takes queued intents off the shadow until one names the wanted class, so any
     * intents it skips are gone for later calls. The activity is built with that intent and taken
     * through setup (create, start, resume).
     */
    static <T extends FragmentActivity> ActivityController<T> open(FragmentActivity from, Class<T> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (!type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * Idling the main looper first runs the fragment transaction that showing the dialog queued;
     * without it a dialog opened by the click just before would not be found by its tag yet.
     */
    static View dialogView(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The pairs alternate column and value, e.g. ("name", "Anna"); each value is put as its
     * String.valueOf, so 0.5 is sent as "0.5". The new row's id is parsed from the last path
     * segment of the Uri that insert returns.
     */
    static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Long.parseLong(resolver().insert(uri, values).getLastPathSegment());
    }

    /** A spot of the person with one photo taken at the time, written as EditPictureActivity does. */
    static long photo(long person, String spot, long time, boolean ready) throws Exception {
        // Only personid and name matter to the tests; the other spot columns get fixed values.
        long spotId = insert(MolesProvider.SPOTS_URI, "personid", person, "name", spot, "body_part", 1,
                "rear_side", 0, "x", 0.5, "y", 0.5);
        long id = insert(MolesProvider.spotImages(spotId), "timestamp", time, "crop_left", 0, "crop_top", 0,
                "crop_right", 1, "crop_bottom", 1);
        // The photo's own Uri is the spot's images Uri with the new row id appended, and writes to
        // it reach this row only.
        Uri uri = MolesProvider.spotImages(spotId).buildUpon().appendPath(Long.toString(id)).build();
        if (ready) {
            // The file holds "photo <id>", so a test can tell from the bytes which photo an
            // exported file came from. data_ready is set only after the stream is closed, the same
            // order the editor uses.
            OutputStream out = resolver().openOutputStream(uri);
            out.write(("photo " + id).getBytes());
            out.close();
            ContentValues values = new ContentValues();
            values.put("data_ready", 1);
            resolver().update(uri, values, null, null);
        }
        return id;
    }

    /** Active flags by name, in row order. */
    static String persons() {
        // Ordering by _id keeps creation order, so the result compares as a fixed string. Each
        // name is followed by "*" when is_active is nonzero and by a space otherwise, e.g. "Me
        // Anna* Bob".
        Cursor c = resolver().query(MolesProvider.PERSONS_URI, new String[] {"name", "is_active"}, null, null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(0)).append(c.getInt(1) != 0 ? "* " : " ");
        }
        c.close();
        return s.toString().trim();
    }

    /** Runs the started export service as Android would and waits for its end. */
    static List<String> export(Intent intent) throws Exception {
        // Clearing the log matters because the wait below looks for the finish message, and a
        // message left from an earlier export would end it at once.
        ShadowLog.clear();
        Scanner.scanned.clear();
        // onStartCommand with start id 1 hands the intent to the IntentService's worker, so the
        // work runs off this thread and the test has to wait for the log line.
        Robolectric.buildIntentService(ExportService.class, intent).create().get().onStartCommand(intent, 0, 1);
        Wait.until(() -> ShadowLog.getLogsForTag("Huidmonitor").stream()
                .anyMatch(l -> l.msg.equals("Photo export finished")));
        // The result is the sorted file names in DCIM/Huidmonitor on external storage, so the
        // order follows person name and not photo time.
        String[] names = new File(Environment.getExternalStorageDirectory(), "DCIM/Huidmonitor").list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * The month argument starts at 1 and Calendar months start at 0, hence month - 1. The seconds
     * are fixed at 30, and the export names tested here stop at the minute.
     */
    static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 30);
        return calendar.getTimeInMillis();
    }

    @Test
    public void personsTileAddsActivatesAndExports() throws Exception {
        DashboardActivity dashboard = StartTest.startApp();
        // The persons tile sits in row2, and its index in the tile labels minus 2 gives its
        // position inside that row.
        int tile = StartTest.tileLabels(dashboard).indexOf(dashboard.getString(R.string.dash_persons));
        ((ViewGroup) dashboard.findViewById(R.id.row2)).getChildAt(tile - 2).performClick();
        ActivityController<PersonsActivity> controller = open(dashboard, PersonsActivity.class);
        PersonsActivity persons = controller.get();
        final ListView list = (ListView) persons.findViewById(android.R.id.list);
        Wait.until(() -> list.getCount() == 1);
        assertEquals(0, list.getCheckedItemPosition());

        persons.findViewById(R.id.hint).performClick();
        assertNotNull(dialogView(persons, "persons_hint"));

        persons.findViewById(R.id.add).performClick();
        View dialog = dialogView(persons, "add_person_dlg");
        EditText name = (EditText) dialog.findViewById(R.id.text);
        // The suggested name comes from the application's person counter, which starts at 1.
        assertEquals("Person 1", name.getText().toString());
        // A name of only a space leaves save disabled.
        name.setText(" ");
        assertFalse(dialog.findViewById(R.id.save).isEnabled());
        name.setText(" Anna ");
        dialog.findViewById(R.id.save).performClick();
        Wait.until(() -> list.getCount() == 2);
        // Saving moved the counter from 1 to 2.
        assertEquals(2, ((MelanoomApplication) persons.getApplication()).getPersonCounter());

        // Choosing Anna, then exporting and closing the screen, leaves Anna as the only active
        // person.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        persons.findViewById(R.id.export).performClick();
        controller.pause().stop().destroy();
        assertEquals("Me Anna*", persons());

        // Other services may have been started, for example at app start, so intents are skipped
        // until the one for ExportService.
        Intent service;
        do {
            service = shadowOf(persons).getNextStartedService();
        } while (!ExportService.class.getName().equals(service.getComponent().getClassName()));
        // Anna is person 1, the first row inserted after the self person with id 0.
        long id = photo(1, "Arm", time(2014, 3, 5, 9, 7), true);
        // The exported name is person_spot_day-month-year-hour-minute_photo<id>.jpg.
        assertEquals(Arrays.asList("Anna_Arm_05-03-2014-09-07_photo" + id + ".jpg"), export(service));
    }

    @Test
    public void addSuggestsTheCounterThatOnlySavingAdvances() throws Exception {
        PersonsActivity persons = Robolectric.buildActivity(PersonsActivity.class).setup().get();
        String[] suggested = new String[3];
        for (int i = 0; i < 3; i++) {
            persons.findViewById(R.id.add).performClick();
            View dialog = dialogView(persons, "add_person_dlg");
            suggested[i] = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
            // The first dialog is cancelled and the next two are saved.
            dialog.findViewById(i == 0 ? R.id.cancel : R.id.save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancelling did not advance the counter, so the second suggestion repeats "Person 1" and
        // only the save moves it to "Person 2".
        assertEquals(Arrays.asList("Person 1", "Person 1", "Person 2"), Arrays.asList(suggested));
        Wait.until(() -> persons().equals("Me* Person 1 Person 2"));
    }

    @Test
    public void editPersonsRenamesAndDeletesWithPluralPrompt() throws Exception {
        insert(MolesProvider.PERSONS_URI, "name", "Anna");
        insert(MolesProvider.PERSONS_URI, "name", "Bob");
        PersonsActivity persons = Robolectric.buildActivity(PersonsActivity.class).setup().get();
        persons.findViewById(R.id.edit).performClick();
        EditPersonsActivity edit = open(persons, EditPersonsActivity.class).get();
        final ListView list = (ListView) edit.findViewById(android.R.id.list);
        // Three rows: the self person, Anna and Bob.
        Wait.until(() -> list.getCount() == 3);
        assertEquals("Edit persons", ((TextView) edit.findViewById(R.id.screen_title_text)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Selecting a single row shows the extra button, which opens the rename dialog on that
        // row.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.extra).getVisibility());
        edit.findViewById(R.id.extra).performClick();
        View dialog = dialogView(edit, "rename_person_dlg");
        assertEquals("Anna", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        ((TextView) dialog.findViewById(R.id.text)).setText("Ann");
        dialog.findViewById(R.id.save).performClick();
        // A long click opens the same rename dialog, filled with that row's name.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        dialog = dialogView(edit, "rename_person_dlg");
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        ((TextView) dialog.findViewById(R.id.text)).setText("Bo");
        dialog.findViewById(R.id.save).performClick();
        Wait.until(() -> persons().equals("Me* Ann Bo"));

        // Select all takes in the self person too, so the prompt counts 3. After the delete only
        // "Me*" remains, because the provider keeps the self person.
        edit.findViewById(R.id.select_all).performClick();
        edit.findViewById(R.id.delete).performClick();
        dialog = dialogView(edit, "delete_person_dlg");
        assertEquals("Delete 3 persons with all their spots and pictures?",
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Me*", persons());
    }

    /**
     * A null projection asks for all columns; only the row count is returned.
     */
    static int count(Uri uri, String where, String... args) {
        Cursor c = resolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void triggersKeepOneActivePersonAndTheSelfPerson() throws Exception {
        long anna = insert(MolesProvider.PERSONS_URI, "name", "Anna");
        long bob = insert(MolesProvider.PERSONS_URI, "name", "Bob");
        ContentValues active = new ContentValues();
        active.put("is_active", 1);
        // Making Anna active clears the self person's flag, so at most one person is active.
        resolver().update(MolesProvider.PERSONS_URI, active, "_id=?", new String[] {Long.toString(anna)});
        assertEquals("Me Anna* Bob", persons());
        // Deleting the active person makes the self person active again.
        resolver().delete(MolesProvider.PERSONS_URI, "_id=?", new String[] {Long.toString(anna)});
        assertEquals("Me* Bob", persons());

        // Time 0 is used because these photos are only counted, never exported.
        photo(0, "Arm", 0, true);
        photo(bob, "Leg", 0, true);
        insert(MolesProvider.counterUri(0, 1, false), "value", 2);
        // Deleting person 0 keeps the self row, but its counter row, spots and photos go. Bob's
        // spot and photo stay, so one photo remains in total.
        resolver().delete(MolesProvider.PERSONS_URI, "_id=?", new String[] {"0"});
        assertEquals("Me* Bob", persons());
        assertEquals(0, count(MolesProvider.counterUri(0, 1, false), null));
        assertEquals(0, count(MolesProvider.SPOTS_URI, "personid=0"));
        assertEquals(1, count(MolesProvider.SPOTS_URI, "personid=?", Long.toString(bob)));
        assertEquals(1, count(MolesProvider.PHOTOS_URI, null));
    }

    @Test
    public void exportNamesReadyPhotosAndSkipsTheOthers() throws Exception {
        long anna = insert(MolesProvider.PERSONS_URI, "name", "Anna");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportService.class);
        long time = time(2015, 12, 31, 23, 59);
        // A photo without data_ready is neither exported nor scanned.
        photo(anna, "Neck", time, false);
        assertEquals(0, export(intent).size());
        assertEquals(0, Scanner.scanned.size());

        long mine = photo(0, "Back", time, true);
        long hers = photo(anna, "Back", time, true);
        // Anna's file sorts before Me's by name, whatever the insert order.
        assertEquals(Arrays.asList("Anna_Back_31-12-2015-23-59_photo" + hers + ".jpg",
                "Me_Back_31-12-2015-23-59_photo" + mine + ".jpg"), export(intent));
        assertEquals(2, Scanner.scanned.size());
        // The second path scanned is Anna's photo, and its bytes come through the export
        // unchanged.
        assertEquals("photo " + hers, new String(java.nio.file.Files.readAllBytes(new File(
                Scanner.scanned.get(1)).toPath())));
    }
}
