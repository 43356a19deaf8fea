/*
 * Tests KAppWebViewClient through the activity's own views. It covers the start page and its
 * login, site links that log in and out, drawer navigation, mail and foreign links, the toolbar
 * and back buttons, and the load error dialog. start() builds the activity through TestHost and
 * takes the client from the content view, so each test works on the wiring the activity made.
 * Loaded addresses are read from the WebView shadows, which record the last address without
 * rendering. settle finishes drawer animations by stepping the clock and the looper until the
 * drawer is at rest.
 */
package de.alnevan.knetapp;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.alnevan.kapp.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KAppWebViewClientTest {
    /**
     * The start address the test resources produce. Links under it are on the site, and a link to
     * any other host is foreign.
     */
    private static final String SITE = "https://kapp.example.org/index.php?app=1";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView content;
    private WebView navigation;
    private KAppWebViewClient client;

    private void start() {
        ActivityController<MainActivity> controller = TestHost.start();
        activity = controller.get();
        content = activity.findViewById(R.id.webViewContent);
        navigation = activity.findViewById(R.id.nav_view);
        client = (KAppWebViewClient) shadowOf(content).getWebViewClient();
    }

    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * 100 steps of 16 ms, about 1.6 seconds of frames. Each step moves the drawer's animation
     * forward and runs posted work, which is enough for the drawer to come to rest.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startPageCarriesTheStoredLoginAndNeedsTheNetwork() {
        start();
        // Logging in with save=1 stores the login, so the logo button's reload carries it into
        // both views.
        KAppManager.getInstance().login(SITE + "&save=1&user=anna&p=secret");
        activity.findViewById(R.id.toolLogoButton).performClick();
        // The content page gets the password parameter, while the navigation page gets the user
        // and navi=1.
        assertEquals("secret", Uri.parse(loaded(content)).getQueryParameter("p"));
        Uri nav = Uri.parse(loaded(navigation));
        assertEquals("1", nav.getQueryParameter("navi"));
        assertEquals("anna", nav.getQueryParameter("user"));

        // Reset first, so a skipped load leaves about:blank as the last address.
        content.loadUrl("about:blank");
        // With no active network the online check fails: nothing loads, and the check's toast is
        // the latest one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.toolLogoButton).performClick();
        assertEquals("about:blank", loaded(content));
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAndLogoutLinks() throws Exception {
        start();
        KAppManager manager = KAppManager.getInstance();
        // A site link with save=1 and credentials logs in and writes login.txt. It also points the
        // feed address at the user, stores a last-update time and enqueues one unfinished feed job
        // tagged KAppRssFeed.
        assertTrue(client.shouldOverrideUrlLoading(content, SITE + "&save=1&user=anna&p=secret"));
        assertTrue(manager.isLoggedIn());
        File loginFile = new File(activity.getFilesDir(), "login.txt");
        assertTrue(loginFile.exists());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("de.alnevan.kapp.prefs", 0);
        assertEquals("anna", Uri.parse(prefs.getString("RssUrl", "")).getQueryParameter("user"));
        assertNotEquals("", prefs.getString("lastRssUpdate", ""));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("KAppRssFeed").get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());
        // The link itself is then loaded in the content view with the login added.
        assertEquals("secret", Uri.parse(loaded(content)).getQueryParameter("p"));

        // A logout link removes the login file, cancels the feed job and loads the link without
        // the password.
        assertTrue(client.shouldOverrideUrlLoading(content, SITE + "&logout=1"));
        assertFalse(manager.isLoggedIn());
        assertFalse(loginFile.exists());
        work = WorkManager.getInstance(app).getWorkInfosByTag("KAppRssFeed").get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        assertNull(Uri.parse(loaded(content)).getQueryParameter("p"));
    }

    @Test
    public void navigationMailAndForeignLinks() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened and settled first, so the close after the navigation link can be
        // seen.
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // A link from the navigation view loads in the content view with nothing added, since no
        // login is stored, and the drawer then closes.
        assertTrue(client.shouldOverrideUrlLoading(navigation, SITE + "&page=news"));
        assertEquals(SITE + "&page=news", loaded(content));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The manager turns the mailto address, subject, body and cc into an ACTION_SEND intent.
        assertTrue(client.shouldOverrideUrlLoading(content, "mailto:info@example.org?subject=Hi&body=Text&cc=cc@example.org"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"cc@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // A link to another host goes out as ACTION_VIEW with the same address.
        assertTrue(client.shouldOverrideUrlLoading(content, "https://other.example.org/page"));
        assertEquals(Uri.parse("https://other.example.org/page"), shadowOf(app).getNextStartedActivity().getData());
        // From here Robolectric requires an activity that can handle each intent. The unknown
        // scheme therefore throws ActivityNotFoundException, and the client shows its toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(content, "unknown:thing"));
        assertEquals("This link cannot be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuBackAndLogoButtons() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        navigation.loadUrl("about:blank");
        // The menu button opens the drawer and reloads the navigation page with navi=1; the second
        // menu button closes the drawer.
        activity.findViewById(R.id.toolMenuButton).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(SITE + "&navi=1", loaded(navigation));
        activity.findViewById(R.id.toolMenuButton2).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back closes the drawer and does not send the content view back.
        activity.findViewById(R.id.toolMenuButton2).performClick();
        settle(drawer);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, shadowOf(content).getGoBackInvocations());
        // Once the content view has history, back calls goBack exactly once.
        shadowOf(content).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(content).getGoBackInvocations());

        // The logo button reloads the start address, which is SITE unchanged because no login is
        // stored.
        content.loadUrl("about:blank");
        activity.findViewById(R.id.toolLogoButton).performClick();
        assertEquals(SITE, loaded(content));
    }

    @Test
    public void loadErrorShowsTheDialog() {
        start();
        // Made visible first, so the check below shows the error hid it.
        activity.findViewById(R.id.loading_bg).setVisibility(View.VISIBLE);
        // The message shown is the translated text followed by the code, here -2.
        client.onReceivedError(content, -2, "host lookup", SITE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bg).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The page could not be loaded. Error code: -2",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's negative button opens the system settings, once the looper has run the
        // click.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
