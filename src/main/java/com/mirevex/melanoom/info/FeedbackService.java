/*
 * Sends a feedback or enquiry message to a web service in the background. onHandleIntent builds
 * form fields from the intent extras plus a device description, posts them over HTTP and reads a
 * boolean from the XML reply. A false reply, an IO error or a parse error posts an error
 * notification. Tapping that notification restarts this service with the same intent, which
 * resends the message.
 */
package com.mirevex.melanoom.info;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.androidquery.util.XmlDom;
import com.mirevex.melanoom.Notifications;
import com.mirevex.melanoom.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.SAXException;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * network call stays off the main thread.
 */
public class FeedbackService extends IntentService {
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_IS_ENQUIRY = "isEnquiry";
    
    public FeedbackService() {
        super("Feedback");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("appID", intent.getStringExtra(EXTRA_APP_ID)));
        parameters.add(new BasicNameValuePair("email", intent.getStringExtra(Intent.EXTRA_EMAIL)));
        parameters.add(new BasicNameValuePair("feedback_text", intent.getStringExtra(Intent.EXTRA_TEXT)));
        parameters.add(new BasicNameValuePair("phone_specs", getPhoneSpecs()));
        
        HttpClient client = new DefaultHttpClient();
        InputStream stream = null;
        boolean success = false;
        
        try {
            HttpPost request = new HttpPost(getString(R.string.feedback_ws_url));
            UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(parameters);
            request.setEntity(requestEntity);
            
            HttpResponse response = client.execute(request);
            stream = response.getEntity().getContent();
            
            XmlDom xml = new XmlDom(stream);
            // Boolean.valueOf gives true only for the text "true" in any letter case, so an empty
            // or unexpected reply counts as a failure.
            success = Boolean.valueOf(xml.text());
            
            if (!success) {
                createNotification(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            
            createNotification(intent);
        } catch (SAXException e) {
            e.printStackTrace();
            
            createNotification(intent);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
    
    private String getPhoneSpecs() {
        // Produces text of the form "Android <release> (<build type>) on <manufacturer>
        // <product>".
        return "Android " + Build.VERSION.RELEASE + " (" + Build.TYPE + ") on " + Build.MANUFACTURER + " " + Build.PRODUCT;
    }
    
    private void createNotification(Intent intent) {
        boolean isEnquiry = intent.getBooleanExtra(EXTRA_IS_ENQUIRY, false);
        
        // Enquiry and feedback failures use separate ids, so each kind keeps at most one
        // notification, and a new failure of the same kind replaces the old one.
        int id = isEnquiry ? Notifications.ENQUIRY_ERROR : Notifications.FEEDBACK_ERROR;
        
        int title = isEnquiry ? R.string.enquiry_sending_failed : R.string.feedback_sending_failed;
        int text = isEnquiry ? R.string.enquiry_sending_tap_to_resend : R.string.feedback_sending_tap_to_resend;
        Notification notification = new Notification(android.R.drawable.stat_notify_error, 
                 getString(title),
                 System.currentTimeMillis());
        
        // The request code equals the notification id and FLAG_UPDATE_CURRENT swaps in this
        // intent's extras, so a tap resends the latest failed message of that kind.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(getApplicationContext(), 
                    getString(R.string.app_name),
                    getString(text), 
                    pendingIntent);
        // Auto-cancel removes the notification when it is tapped, so a resend that fails again
        // posts a fresh one.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
