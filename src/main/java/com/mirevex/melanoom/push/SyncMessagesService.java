/*
 * Syncs the local push messages with a web service on the IntentService worker thread. It posts
 * the app id, parses the XML reply and mirrors its message elements into NotificationProvider.
 * Stored rows whose ids appear in the reply are updated, unseen ids are inserted, and stored ids
 * missing from the reply are deleted, so the table ends up holding exactly the parsed messages.
 * When any message is new, a single status-bar notification reports it and opens
 * ReadNotificationsActivity. Network and parse errors are only logged, and stored rows are then
 * left as they were.
 */
package com.mirevex.melanoom.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.androidquery.util.XmlDom;
import com.mirevex.melanoom.Notifications;
import com.mirevex.melanoom.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.SAXException;

public class SyncMessagesService extends IntentService
{
  public SyncMessagesService()
  {
    super("SyncMessagesService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair("appID", getString(R.string.notifications_app_id)));
    // last_message is sent as "0" on every request, whatever is already stored.
    parameters.add(new BasicNameValuePair("last_message", "0"));
    HttpClient client = new DefaultHttpClient();
    InputStream is = null;
    try
    {
      HttpPost method = new HttpPost(getString(R.string.notification_ws_url));
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters);
      method.setEntity(entity);
      HttpResponse response = client.execute(method);
      is = response.getEntity().getContent();
      // Without a messages element, handleMessages is not called, so nothing is inserted or
      // deleted.
      XmlDom messagesNode = new XmlDom(is).tag("messages");
      if (messagesNode != null)
      {
        handleMessages(messagesNode.tags("message"));
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on every path. closeQuietly also accepts the null left by a failure before the stream
      // opened.
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Collects every stored id. handleMessages treats each one as obsolete until the reply mentions
   * it.
   */
  private Set<Long> getStoredNotificationsIDs()
  {
    Set<Long> result = new HashSet<Long>();
    Cursor cursor = getContentResolver().query(NotificationProvider.CONTENT_URI,
                                               new String[] {NotificationProvider.ID }, null, null, null);
    // An empty table makes moveToFirst return false, and the set stays empty.
    if (cursor.moveToFirst())
    {
      do
      {
        result.add(cursor.getLong(0));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    return result;
  }

  private void handleMessages(List<XmlDom> messages)
  {
    // For example, stored {1,2,3} and a reply of {2,3,4} update 2 and 3, insert 4, delete 1, and
    // count one new message.
    Set<Long> obsoleteIDs = getStoredNotificationsIDs();
    // An empty or missing message list skips straight to the loop below, which deletes every
    // stored row.
    if (messages  != null && messages.size() > 0)
    {
      int newMessagesCount = 0;
      String newMessageTitle = null;
      for (XmlDom msgNode : messages)
      {
        // A message with a non-numeric messageID or a missing element is skipped; the others are
        // still stored, and the obsolete rows still deleted.
        long id;
        String title;
        ContentValues values = new ContentValues();
        try
        {
          id = Long.parseLong(msgNode.tag("messageID").text());
          title = msgNode.tag("title").text();
          values.put(NotificationProvider.ID, id);
          values.put(NotificationProvider.TITLE, title);
          values.put(NotificationProvider.DESCRIPTION, msgNode.tag("description").text());
          values.put(NotificationProvider.URL, msgNode.tag("more_info").text());
        }
        catch (NumberFormatException | NullPointerException e)
        {
          e.printStackTrace();
          continue;
        }
        if (obsoleteIDs.contains(id))
        {
          // Taking the id out of the set keeps its row from being deleted in the final loop.
          obsoleteIDs.remove(id);
          getContentResolver().update(NotificationProvider.CONTENT_URI, values, NotificationProvider.ID + "=?", new String[] { Long.toString(id) });
        }
        else
        {
          getContentResolver().insert(NotificationProvider.CONTENT_URI, values);
          // Holds the title of the last new message in reply order. It is shown only when exactly
          // one message is new.
          newMessageTitle = title;
          ++newMessagesCount;
        }
      }
      if (newMessagesCount > 0)
      {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // The fixed id means a later sync replaces this notification instead of adding another.
        nm.notify(Notifications.MESSAGE, createNotification(newMessagesCount, newMessageTitle));
      }
    }
    // Each leftover id is deleted one at a time through the collection Uri with an _id filter.
    for (Long id : obsoleteIDs)
    {
      getContentResolver().delete(NotificationProvider.CONTENT_URI, NotificationProvider.ID + "=?", new String[] { Long.toString(id) });
    }
  }

  private Notification createNotification(int messageCount, String firstMessageTitle)
  {
    Notification notification = new Notification(R.drawable.ic_notification_news,
                                                 getResources().getQuantityString(R.plurals.message_notification_title, messageCount),
                                                 System.currentTimeMillis());
    String title = getString(R.string.app_name);
    // One new message shows its own title. Several show the formatted string with the count, e.g.
    // 3.
    String text = messageCount == 1 ? firstMessageTitle : getString(R.string.multiple_message_notification, messageCount);
    Intent notificationIntent = new Intent(getApplicationContext(), ReadNotificationsActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

    notification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
    // Assigning the flag clears any earlier flags and makes a tap dismiss the notification.
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    return notification;
  }
}
