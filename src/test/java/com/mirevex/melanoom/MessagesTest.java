package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirevex.melanoom.info.EnquiryActivity;
import com.mirevex.melanoom.info.FeedbackActivity;
import com.mirevex.melanoom.info.FeedbackService;
import com.mirevex.melanoom.info.MoreActivity;
import com.mirevex.melanoom.push.NotificationProvider;
import com.mirevex.melanoom.push.ReadNotificationsActivity;
import com.mirevex.melanoom.push.SyncMessagesService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import webservices.StandInServer;

/** J15 enquiry, J16 feedback and J17 messages, against the web services stand-in on port 8089. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Created lazily by serve and left null until then; the first part of the failed-sends test
     * relies on that to have no server listening.
     */
    private StandInServer server;
    /**
     * Temp file behind the server's message list, created once per test instance and overwritten
     * by every later serve call.
     */
    private File messages;

    @After
    public void stopServer() {
        // A test that never reaches serve leaves the field null, so the guard keeps teardown from
        // throwing.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in (once) serving the given messages: id, title pairs; description is title + "!". */
    private void serve(Object... idTitle) throws IOException {
        // Arguments are read in pairs, so an odd count throws at idTitle[i + 1]. For example,
        // serve(1, "Welcome") adds a message with id 1, title Welcome and description Welcome!.
        // Ids are appended as given, so a non-numeric id such as "two" reaches the XML unchanged.
        StringBuilder xml = new StringBuilder("<response><messages>");
        for (int i = 0; i < idTitle.length; i += 2) {
            xml.append("<message><messageID>").append(idTitle[i]).append("</messageID><title>").append(idTitle[i + 1])
                    .append("</title><description>").append(idTitle[i + 1]).append("!</description><more_info/></message>");
        }
        if (messages == null) {
            messages = File.createTempFile("messages", ".xml");
            messages.deleteOnExit();
        }
        // The whole file is rewritten on each call, so serve() with no arguments leaves an empty
        // messages element.
        FileOutputStream out = new FileOutputStream(messages);
        out.write(xml.append("</messages></response>").toString().getBytes("UTF-8"));
        out.close();
        // Only the first call binds the port; later calls change the served list by rewriting the
        // file passed in here.
        if (server == null) {
            server = new StandInServer(8089, messages);
        }
    }

    /**
     * Clicks the given row of the More list and asserts that the started activity is the expected
     * class. It then builds that screen from the captured intent so its extras carry over; the
     * tests use row 3 for the enquiry and row 4 for feedback.
     */
    private static <T extends Activity> T openFromMore(int row, Class<T> screen) {
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        shadowOf((ListView) more.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps Send, checks and closes the thanks, and runs the FeedbackService the screen started. */
    private static void sendAndThank(Activity screen, int thanks) {
        screen.findViewById(R.id.send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(thanks), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the dialog button before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Robolectric records started services without running them, so the FeedbackService is
        // built and handleIntent is called synchronously; the network send happens on this line.
        Intent sent = shadowOf(screen.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(FeedbackService.class, sent).create().handleIntent();
    }

    /**
     * Returns null when nothing was posted under that id, which the assertNull checks rely on.
     */
    private static Notification notification(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification, String key) {
        // Throws if the notification has no value under that key.
        return notification.extras.getCharSequence(key).toString();
    }

    private static void sync() {
        Robolectric.buildIntentService(SyncMessagesService.class, new Intent()).create().handleIntent();
    }

    /**
     * Lists the provider rows ordered by ID as "id title description;" each, e.g. "1 Welcome
     * Welcome!;"; with no rows it returns an empty string.
     */
    private static String titles() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(NotificationProvider.CONTENT_URI,
                new String[] {NotificationProvider.ID, NotificationProvider.TITLE, NotificationProvider.DESCRIPTION}, null, null,
                NotificationProvider.ID);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getLong(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getString(2)).append(';');
        }
        cursor.close();
        return rows.toString();
    }

    /** Opens the messages screen as the notification does and waits for its loader. */
    private static ReadNotificationsActivity readMessages(Intent intent) {
        ReadNotificationsActivity screen = Robolectric.buildActivity(ReadNotificationsActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.message_pager);
        // The screen fills the pager from a loader, so this polls until either pages exist or the
        // empty view has been shown.
        Wait.until(() -> pager.getAdapter().getCount() > 0
                || screen.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void enquiryFromMoreReachesTheServer() throws Exception {
        serve();
        EnquiryActivity enquiry = openFromMore(3, EnquiryActivity.class);
        // The enquiry form is expected to build nine item rows.
        assertEquals(9, ((ViewGroup) enquiry.findViewById(R.id.item_container)).getChildCount());
        sendAndThank(enquiry, R.string.enquiry_thanks);

        Map<String, String> form = server.feedback().get(0);
        assertEquals(enquiry.getString(R.string.enquiry_app_id), form.get("appID"));
        // The transcript puts each question on a line prefixed "Q:" and ends the line with CRLF.
        assertTrue(form.get("feedback_text").startsWith("Q:" + enquiry.getString(R.string.enquiry_question1) + "\r\n"));
        assertNull(notification(Notifications.ENQUIRY_ERROR));
    }

    @Test
    public void feedbackFromMoreReachesTheServer() throws Exception {
        serve();
        FeedbackActivity feedback = openFromMore(4, FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.email)).setText("a@example.org");
        ((TextView) feedback.findViewById(R.id.feedback)).setText("Nice app");
        sendAndThank(feedback, R.string.feedback_thanks);

        Map<String, String> form = server.feedback().get(0);
        assertEquals(feedback.getString(R.string.feedback_app_id), form.get("appID"));
        assertEquals("a@example.org", form.get("email"));
        assertEquals("Nice app", form.get("feedback_text"));
        assertTrue(form.get("phone_specs").startsWith("Android "));
        assertNull(notification(Notifications.FEEDBACK_ERROR));
    }

    @Test
    public void dashboardSyncNotifiesAndOpensMessagesNewestFirst() throws Exception {
        serve(1, "Welcome", 2, "Summer");
        DashboardActivity dashboard = StartTest.startApp();
        // Starting the dashboard is expected to start SyncMessagesService; it is checked and then
        // run by hand.
        Intent start = shadowOf(dashboard.getApplication()).getNextStartedService();
        assertEquals(SyncMessagesService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(SyncMessagesService.class, start).create().handleIntent();

        Notification note = notification(Notifications.MESSAGE);
        // Two new messages select the quantity-2 plural for the ticker.
        assertEquals(dashboard.getResources().getQuantityString(R.plurals.message_notification_title, 2),
                note.tickerText.toString());
        assertEquals(dashboard.getString(R.string.multiple_message_notification, 2), text(note, Notification.EXTRA_TEXT));
        ReadNotificationsActivity screen = readMessages(shadowOf(note.contentIntent).getSavedIntent());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.message_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first page shows Summer (id 2) ahead of Welcome (id 1), so the pager lists newest
        // first and the indicator reads "1 / 2".
        View page = pager.getChildAt(0);
        assertEquals("Summer", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("Summer!", ((TextView) page.findViewById(R.id.text)).getText().toString());
        assertEquals("1 / 2", ((TextView) page.findViewById(R.id.indicator)).getText().toString());
        // With pages present the empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void failedSendsPostNotificationsThatEachResendTheirOwnRequest() throws Exception {
        // Server down: a feedback, then an enquiry fail; each notification re-sends its own request.
        FeedbackActivity feedback = openFromMore(4, FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.feedback)).setText("Nice app");
        // serve has not been called yet in this test, so this send and the enquiry below both fail
        // and post error notifications.
        sendAndThank(feedback, R.string.feedback_thanks);
        EnquiryActivity enquiry = openFromMore(3, EnquiryActivity.class);
        sendAndThank(enquiry, R.string.enquiry_thanks);
        Notification enquiryNote = notification(Notifications.ENQUIRY_ERROR);
        assertEquals(enquiry.getString(R.string.enquiry_sending_tap_to_resend), text(enquiryNote, Notification.EXTRA_TEXT));
        Notification feedbackNote = notification(Notifications.FEEDBACK_ERROR);
        assertEquals(feedback.getString(R.string.feedback_sending_failed), feedbackNote.tickerText.toString());
        assertEquals(feedback.getString(R.string.feedback_sending_tap_to_resend), text(feedbackNote, Notification.EXTRA_TEXT));

        // The server starts only now; each notification's PendingIntent holds the exact intent to
        // resend.
        serve();
        for (Notification note : new Notification[] {enquiryNote, feedbackNote}) {
            Intent resend = shadowOf(note.contentIntent).getSavedIntent();
            Robolectric.buildIntentService(FeedbackService.class, resend).create().handleIntent();
        }
        // Index 0 is the enquiry because the loop resends enquiryNote before feedbackNote.
        assertEquals(enquiry.getString(R.string.enquiry_app_id), server.feedback().get(0).get("appID"));
        assertEquals(feedback.getString(R.string.feedback_app_id), server.feedback().get(1).get("appID"));
        assertEquals("Nice app", server.feedback().get(1).get("feedback_text"));

        // A false answer (the server takes no empty feedback) fails the same way.
        ((NotificationManager) enquiry.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // This feedback screen has empty text, and the server rejects it. The count stays at 2,
        // and the same failure notification is posted again after cancelAll.
        sendAndThank(openFromMore(4, FeedbackActivity.class), R.string.feedback_thanks);
        assertEquals(2, server.feedback().size());
        assertEquals(feedbackNote.tickerText, notification(Notifications.FEEDBACK_ERROR).tickerText);
    }

    @Test
    public void syncMirrorsTheServerList() throws Exception {
        serve(1, "Welcome", 2, "Summer");
        sync();
        // Each row is id, title and description joined by spaces, so serve(1, "Welcome", 2,
        // "Summer") mirrors as both rows.
        assertEquals("1 Welcome Welcome!;2 Summer Summer!;", titles());

        // Known ones are updated, gone ones deleted, and a single new one is named in the notification.
        serve(2, "Autumn", 3, "Winter");
        sync();
        // Id 1 disappeared from the list and was deleted, id 2 had its title changed to Autumn,
        // and id 3 was inserted.
        assertEquals("2 Autumn Autumn!;3 Winter Winter!;", titles());
        Notification note = notification(Notifications.MESSAGE);
        // With exactly one new message, the notification text is that message's title instead of a
        // count.
        assertEquals("Winter", text(note, Notification.EXTRA_TEXT));
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getQuantityString(R.plurals.message_notification_title, 1), note.tickerText.toString());

        // Nothing new: no new notification; an empty list empties the screen.
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The list is unchanged from the last sync, so no id is new and, after cancelAll, nothing
        // is posted.
        sync();
        assertNull(notification(Notifications.MESSAGE));
        serve();
        sync();
        assertEquals("", titles());
        // A plain Intent opens the screen without notification extras; with no rows the loader
        // shows the empty view.
        ReadNotificationsActivity screen = readMessages(new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());

        // A message without a numeric id is skipped; the others are still mirrored.
        serve(1, "Welcome", 2, "Summer");
        sync();
        // "two" is not a numeric id, so that message is skipped. Ids 1 and 2 are absent and get
        // deleted, leaving only id 4.
        serve("two", "Broken", 4, "Spring");
        sync();
        assertEquals("4 Spring Spring!;", titles());
    }

    @Test
    public void enquiryAnswer45SwitchesQuestions5And6InTheTranscript() throws Exception {
        serve();
        EnquiryActivity enquiry = Robolectric.setupActivity(EnquiryActivity.class);
        ViewGroup items = (ViewGroup) enquiry.findViewById(R.id.item_container);
        // By default question 5 is shown and question 6 is hidden.
        assertEquals(View.VISIBLE, items.getChildAt(5).getVisibility());
        assertEquals(View.GONE, items.getChildAt(6).getVisibility());

        ((Spinner) items.getChildAt(4).findViewById(R.id.spinner)).setSelection(1);
        // Runs the spinner's queued selection callback, which swaps the visibility of questions 5
        // and 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, items.getChildAt(5).getVisibility());
        assertEquals(View.VISIBLE, items.getChildAt(6).getVisibility());
        ((TextView) enquiry.findViewById(R.id.notes)).setText("More please");
        sendAndThank(enquiry, R.string.enquiry_thanks);

        String text = server.feedback().get(0).get("feedback_text");
        String[] answers6 = enquiry.getResources().getStringArray(R.array.enquiry_answers6);
        String[] answers45 = enquiry.getResources().getStringArray(R.array.enquiry_answers4_5);
        // After question 4_5 comes question 6 with its first answer, the default since its spinner
        // was left untouched; a blank line separates each question-and-answer pair.
        assertTrue(text.contains("Q:" + enquiry.getString(R.string.enquiry_question4_5) + "\r\nA:" + answers45[1] + "\r\n\r\n"
                + "Q:" + enquiry.getString(R.string.enquiry_question6) + "\r\nA:" + answers6[0] + "\r\n\r\n"));
        assertFalse(text.contains(enquiry.getString(R.string.enquiry_question5)));
        // The transcript closes with question 8's default answer followed by a Notes: section
        // holding the typed notes.
        assertTrue(text.endsWith("A:" + enquiry.getResources().getStringArray(R.array.enquiry_answers8)[0]
                + "\r\n\r\nNotes:\r\nMore please"));
    }
}
