/*
 * Tests the content view's download listener, from starting a download to opening the finished
 * file. A DownloadManager shadow, registered through Config, answers a finished download's media
 * type from its own request, so the completion handler can build its view intent. Each test starts
 * the activity through TestHost and takes the listener set on the content view. Downloads are
 * driven by broadcasts, which are delivered by idling the main looper. The cases are the granted
 * path, a missing storage permission, a blob address, a failed download and a click on the
 * notification.
 */
package de.alnevan.knetapp;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import de.alnevan.kapp.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.SystemDownloadManager.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system answers a finished download's media type from its request; Robolectric's shadow has no such column. */
    @Implements(DownloadManager.class)
    public static class SystemDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Looks up the request with the given id and returns the media type set on it, for
            // example application/pdf for the test's download.
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    private DownloadListener startWithListener() {
        // On a device the public directories lie in external storage; Robolectric puts them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = TestHost.start().get();
        return shadowOf((WebView) activity.findViewById(R.id.webViewContent)).getDownloadListener();
    }

    private void broadcast(String action, long id) {
        // The intent carries the download id as the system's own broadcast does. Idling the main
        // looper runs the registered receivers before the test checks what they started.
        app.sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStartsAndOpensWhenComplete() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadListener listener = startWithListener();
        String url = "https://kapp.example.org/files/get.php?id=4";
        // The cookie must be set before the download starts, because the request is expected to
        // copy it into a header.
        CookieManager.getInstance().setCookie(url, "session=42");
        // The filename in Content-Disposition becomes the request title unchanged, space included,
        // and the given user agent is copied into a User-Agent header.
        listener.onDownloadStart(url, "KAppAgent", "attachment; filename=\"plan 2026.pdf\"", "application/pdf", 100);

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        SystemDownloadManager shadow = Shadow.extract(downloads);
        // With the permission granted, exactly one request is queued. The shadow numbers requests
        // from zero, and that is also the id used in the completion broadcast.
        assertEquals(1, shadow.getRequestCount());
        DownloadManager.Request request = shadow.getRequest(0);
        assertEquals("plan 2026.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "session=42")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "KAppAgent")));
        assertEquals("The file is being downloaded.", ShadowToast.getTextOfLatestToast());

        // The file must exist before the completion broadcast, so the handler can give it a
        // content URI.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan 2026.pdf");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The system reports the finished file as a file: URI, its name percent-encoded.
        request.setDestinationUri(Uri.fromFile(file));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The finished file is shared through the app's FileProvider authority with a read grant,
        // and its type is the one the shadow above reports.
        assertEquals("content", view.getData().getScheme());
        assertEquals("de.alnevan.kapp.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failuresAndRefusals() {
        DownloadListener listener = startWithListener();
        // Without the storage permission nothing is queued, and the app's details settings open so
        // the user can grant it.
        listener.onDownloadStart("https://kapp.example.org/files/a.pdf", "KAppAgent", "", "application/pdf", 100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, ((SystemDownloadManager) Shadow.extract(downloads)).getRequestCount());

        // A blob: address is refused with a toast, which the assertion reads as the latest toast.
        listener.onDownloadStart("blob:https://kapp.example.org/1", "KAppAgent", "", "application/pdf", 100);
        assertEquals("This file format cannot be downloaded.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart("https://kapp.example.org/files/a.pdf", "KAppAgent", "", "application/pdf", 100);
        // Request 0 is marked as failed, so the completion broadcast must start no activity.
        shadowOf(((SystemDownloadManager) Shadow.extract(downloads)).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A click on the download notification opens the system's list of downloads.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, 1);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
