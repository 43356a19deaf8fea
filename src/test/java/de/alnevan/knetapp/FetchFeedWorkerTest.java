/*
 * Runs FetchFeedWorker through WorkManager against a feed served by a local HTTP server, and
 * checks which items it announces and which time it keeps. Before each test, the app is started
 * through TestHost and the current body is served on a free loopback port. The feed address and a
 * last-update time are also stored in the preferences the worker reads. The feed holds one item
 * older than the stored time and two newer ones, so each newer item should get a notification on
 * the news channel and the newest publication time should be stored. With no stored time the
 * worker must fail before any request, and a body that is not XML must fail while leaving the
 * stored time unchanged.
 */
package de.alnevan.knetapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FetchFeedWorkerTest {
    /**
     * Items are listed oldest first, and only the second and third are later than the stored last
     * update.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n"
            + "<title>KApp</title><link>https://kapp.example.org/</link><description>News</description>\n"
            + item("Old", "/news/1", "Seen before", "Mon, 14 Dec 2026 08:00:00 +0000")
            + item("Concert", "/news/2", "Tonight at eight", "Tue, 15 Dec 2026 09:00:00 +0000")
            + item("Holiday", "/news/33", "School is closed", "Tue, 15 Dec 2026 11:30:00 +0000")
            + "</channel></rss>\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses Locale.US so English day and month names parse whatever the default locale is. Stored
     * times are compared as parsed instants rather than as text.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Atomic because the server handles requests on its own thread while the test thread reads the
     * count.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Read on every request, so a test can replace the body before it runs the worker.
     */
    private String body = FEED;
    private HttpServer server;
    private SharedPreferences prefs;

    private static String item(String title, String link, String description, String date) {
        return "<item>\n<title>" + title + "</title>\n<link>https://kapp.example.org" + link + "</link>\n<description>"
                + description + "</description>\n<pubDate>" + date + "</pubDate>\n</item>\n";
    }

    @Before
    public void serveFeed() throws Exception {
        TestHost.start();
        // Port 0 makes the system pick a free port, which is read back below to build the feed
        // address; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        prefs = app.getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("RssUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed")
                .putString("lastRssUpdate", "Tue, 15 Dec 2026 08:00:00 +0000").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 seconds in all), idling the main looper each
     * round so posted work runs. Returns the first finished state, or fails the test if none is
     * reached.
     */
    private WorkInfo.State runWorker() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(FetchFeedWorker.class);
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished()) {
                return info.getState();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the work did not finish");
    }

    @Test
    public void newItemsAreNotifiedEachAndTheNewestTimeIsStored() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two of the three items are newer than the stored time, so two notifications are
        // expected.
        assertEquals(2, shown.size());
        StringBuilder texts = new StringBuilder();
        for (Notification notification : shown) {
            assertEquals("KAppNewsChannel", notification.getChannelId());
            texts.append(notification.extras.getString(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.getString(Notification.EXTRA_TEXT)).append("; ");
        }
        assertTrue(texts.toString(), texts.toString().contains("Concert: Tonight at eight; "));
        assertTrue(texts.toString(), texts.toString().contains("Holiday: School is closed; "));
        // Compared as parsed instants, so the check passes whatever text form the worker writes
        // for the same time.
        assertEquals(dateFormat.parse("Tue, 15 Dec 2026 11:30:00 +0000"), dateFormat.parse(prefs.getString("lastRssUpdate", "")));
    }

    @Test
    public void withoutAStoredTimeTheFeedIsNotAsked() throws Exception {
        prefs.edit().remove("lastRssUpdate").commit();
        assertEquals(WorkInfo.State.FAILED, runWorker());
        // Zero requests show the worker checks the stored time before it contacts the feed.
        assertEquals(0, requests.get());
    }

    @Test
    public void aFeedThatIsNotXmlFailsAndKeepsTheTime() throws Exception {
        body = "not a feed";
        assertEquals(WorkInfo.State.FAILED, runWorker());
        assertEquals(1, requests.get());
        // The stored text is exactly as the setup wrote it, so the failed parse changed nothing.
        assertEquals("Tue, 15 Dec 2026 08:00:00 +0000", prefs.getString("lastRssUpdate", ""));
    }
}
