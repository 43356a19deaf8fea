/*
 * Runs as background work that polls an RSS feed and posts a notification for each entry published
 * after the last recorded time. doWork loads the preferences, reads the stored time and the feed
 * URL from them, downloads the feed and passes the stream to parseFeed, which keeps only complete
 * items dated after lastUpdate. Each kept item becomes a notification. findNewestItem then moves
 * lastUpdate to the newest kept date, and that time is stored for the next run. lastUpdate and
 * prefs are fields shared by these steps, so fetchPreferences and readLastUpdate must run before
 * parsing.
 */
package de.alnevan.knetapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Xml;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.alnevan.kapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FetchFeedWorker extends Worker {
   private static String channelId = "KAppNewsChannel";
   private List<RssItem> feedItems;
   private Date lastUpdate = null;
   /**
    * Feed dates and the stored time share this pattern. Locale.US lets English day and month names
    * parse whatever the device locale is.
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
   private static String feedUrl;
   private SharedPreferences prefs;
   private String logTag = "FetchFeedWorker";

   public FetchFeedWorker(
      Context context,
      WorkerParameters params) {
      super(context, params);
   }

   /**
    * Scans every item and moves lastUpdate forward to the latest date newer than it, returning
    * that item, or null when none is newer. For a stored time T and items dated T+1 and T+3,
    * lastUpdate ends at T+3 and index points at the second item.
    */
   private RssItem findNewestItem() {
      RssItem item = null;
      KAppManager.logError("RssFeedModel", " Start " + feedItems);
      int index = -1;
      for (RssItem rss : feedItems) {
         KAppManager.logError("RssFeedModel", " Time: " + rss.date + " > " + lastUpdate);
         if (rss.date.after(lastUpdate)) {
            lastUpdate = rss.date;
            index = feedItems.indexOf(rss);
         }

      }
      KAppManager.logError("RssFeedModel", " Index: " + index);
      //if we have a newer item
      if (index >= 0) {
         item = feedItems.get(index);
      } else {
         item = null;
      }
      return item;
   }

   /**
    * A missing entry reads as the empty string, which the parse rejects. The result is then null
    * and doWork stops with failure, so the key must hold a time before the first run.
    */
   private Date readLastUpdate() {
      Date lastUpdate = null;
      try {
         String storedTime = prefs.getString("lastRssUpdate", "");
         lastUpdate = dateFormat.parse(storedTime);
      } catch (Exception e) {
         KAppManager.logError("RssFeedTime", "Error:" + e);
      }
      return lastUpdate;
   }

   private String getFeedUrl() {
      return prefs.getString("RssUrl", "");
   }

   /**
    * Flat pull parse: an item start tag sets isItem, and the text after any other named event is
    * taken as that element's value. Title, link, description and pubDate collect across tags. Once
    * all four are set, they form one item, kept only if inside an item and newer than lastUpdate,
    * and then all four are cleared. A full set gathered outside an item is cleared without being
    * kept.
    */
   private List<RssItem> parseFeed(InputStream inputStream) throws XmlPullParserException,
      IOException {
      String title = null;
      String link = null;
      String description = null;
      Date pubDate = null;

      boolean isItem = false;
      List<RssItem> items = new ArrayList<>();
      KAppManager.logError("feed parser", "started");
      try {
         XmlPullParser xmlPullParser = Xml.newPullParser();
         xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
         xmlPullParser.setInput(inputStream, null);

         xmlPullParser.nextTag();
         while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            int eventType = xmlPullParser.getEventType();
            String name = xmlPullParser.getName();
            // Text and other events without a name are skipped.
            if(name == null){
               continue;
            }

            if(eventType == XmlPullParser.END_TAG) {
               if(name.equalsIgnoreCase("item")) {
                  isItem = false;
               }
               continue;
            }

            if (eventType == XmlPullParser.START_TAG) {
               if(name.equalsIgnoreCase("item")) {
                  isItem = true;
                  continue;
               }
            }
            String result = "";
            // After the text, nextTag moves on, usually to the element's end tag, so the loop's
            // next call passes over it. An element whose next event is not text gets an empty
            // value.
            if (xmlPullParser.next() == XmlPullParser.TEXT) {
               result = xmlPullParser.getText();
               xmlPullParser.nextTag();
            }

            if (name.equalsIgnoreCase("title")) {
               title = result;
            } else if (name.equalsIgnoreCase("link")) {
               link = result;
            } else if (name.equalsIgnoreCase("description")) {
               description = result;
            } else if (name.equalsIgnoreCase("pubdate")) {
               // An unparseable date gives null, so the set stays incomplete until a later pubDate
               // parses.
               pubDate = parseDate(result);
            }

            if (title != null && link != null && description != null && pubDate != null) {
               if (isItem) {
                  //feed time after last update time
                  if (pubDate.after(lastUpdate)) {
                     RssItem item = new RssItem(title, link, description, pubDate);
                     items.add(item);
                  }
               }
               title = null;
               link = null;
               description = null;
               pubDate = null;
               isItem = false;
            }
         }
         KAppManager.logError("feed parser", "finished: " + lastUpdate);
         // Stores lastUpdate as read at the start of the run; doWork stores it again after
         // advancing it.
         saveLastUpdate(lastUpdate);
      } finally {
         inputStream.close();
      }
      return items;
   }

   private void saveLastUpdate(Date lastUpdate) {
      // Uses the same pattern that readLastUpdate parses, so the stored time reads back on the
      // next run.
      String time = dateFormat.format(lastUpdate);
      prefs.edit()
         .putString("lastRssUpdate", time)
         .apply();
   }

   /**
    * Sets the prefs field that every preference read and write here depends on. The boolean tells
    * whether the lookup threw.
    */
   private boolean fetchPreferences() {
      boolean check = false;
      try {
         prefs = getApplicationContext().getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
         check = true;
      } catch (Exception e) {
         KAppManager.logError("fetchPreferences", "Error" + e);
      }
      return check;
   }

   @SuppressLint("NewApi")
   private void showNotification(RssItem rssItem) {
      try {
         // Notification channels exist only from Android O on. Creating a channel again with the
         // same id is allowed, so this runs for each notification.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
               int importance = NotificationManager.IMPORTANCE_HIGH;

               NotificationChannel notificationChannel = new NotificationChannel(channelId, "KApp RSS Feeds", importance);
               notificationChannel.enableLights(true);
               notificationChannel.setLightColor(Color.RED);
               notificationChannel.enableVibration(true);
               notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

               NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
               notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
               KAppManager.logError("ServiceCaller ", e.getMessage());

            }

         }

         Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
         intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         // Tapping the notification starts MainActivity in a fresh task and clears the task it
         // had.
         PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent1, 0);
         NotificationManager mNotifyMgr =
            (NotificationManager) getApplicationContext()
               .getSystemService(Context.NOTIFICATION_SERVICE);
         // Notification id: sum of the character codes of the item's link, so each item keeps
         // its own notification.
         String id = rssItem.link;
         int notificationId = 0;
         // For a link "ab" the id is 97 + 98 = 195.
         for (char a : id.toCharArray()) {
            notificationId += a;
         }
         Notification notification1 = null;
         // On O and later the builder gets the channel id; older versions build without a channel.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification1 = (new NotificationCompat.Builder(getApplicationContext(), channelId))
               .setContentTitle(rssItem.title)
               .setContentText(rssItem.description)
               .setContentIntent(pIntent)
               .setSmallIcon(R.drawable.k_app_notify)
               .build();

         } else {
            notification1 =
               (new NotificationCompat.Builder(getApplicationContext())).setContentTitle(rssItem.title)
                  .setContentText(rssItem.description)
                  .setContentIntent(pIntent)
                  .setSmallIcon(R.drawable.k_app_notify)
                  .build();
         }
         // Failures are logged and swallowed, so one bad notification does not stop the loop in
         // doWork.
         try {
            mNotifyMgr.notify(notificationId, notification1);
         } catch (Exception e) {
            KAppManager.logError("Send Notification ", e.getMessage());

         }
      } catch (Exception e) {
         KAppManager.logError("App @Notification start", e.getMessage());
      }
   }

   /**
    * Returns null when the text does not match the pattern, including the empty value from a tag
    * with no text.
    */
   private Date parseDate(String dateTime) {
      Date date = null;
      try {
         date = dateFormat.parse(dateTime);
      } catch (Exception e) {
         KAppManager.logError("DateParse Error: ", e.getMessage());
      }
      return date;
   }

   @Override
   public Result doWork() {
      feedItems = new ArrayList<RssItem>();
      try {
         // inputTime is only logged; the time actually used comes from preferences.
         String inputTime = getInputData().getString("lastRssUpdate");
         KAppManager.logError("FetchFeedWorker", "input data=" + inputTime);
         fetchPreferences();
         lastUpdate = readLastUpdate();


         if (lastUpdate == null) {
            return Result.failure();
         }
         KAppManager.logError("worker time", dateFormat.format(lastUpdate));

         // An empty URL makes new URL throw, which is logged and ends in failure.
         feedUrl = getFeedUrl();
         KAppManager.logError("worker url", feedUrl);
         URL url = new URL(feedUrl);
         KAppManager.logError("Opening Stream to: ", feedUrl);
         final URLConnection connection = url.openConnection();
         final InputStream inputStream = connection.getInputStream();
         feedItems = parseFeed(inputStream);
         for (RssItem rss : feedItems) {
            KAppManager.logError("RssFeedModel", " Time: " + rss.date + " > " + lastUpdate);
            if (rss.date.after(lastUpdate)) {
               KAppManager.logError("Feed Title: ", rss.title);
               KAppManager.logError("Feed Description: ", rss.description);
               KAppManager.logError("Feed Link: ", rss.link);
               KAppManager.logError("Feed Time: ", dateFormat.format(rss.date));
               showNotification(rss);
            }

         }

         //find newest item in feeditems
         findNewestItem();
         saveLastUpdate(lastUpdate);

         // Indicate whether the work finished successfully with the Result
         return Result.success();
      } catch (IOException | XmlPullParserException e) {
         KAppManager.logError(logTag, "Error:" + e);
      } catch (Exception e) {
         KAppManager.logError(logTag, " some other Error occured: " + e);
      }
      return Result.failure();
   }

}
