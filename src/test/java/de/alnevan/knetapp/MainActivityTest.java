/*
 * Drives MainActivity and KAppManager through TestHost, which clears the singletons before each
 * start the way a fresh process would. These tests cover saved-login restore, the rules that add
 * and strip user and p on URLs, translation by default locale, and reloading paused URLs when the
 * activity is recreated.
 */
package de.alnevan.knetapp;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import de.alnevan.kapp.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base URL already has a query, so every test appends its parameters with an ampersand.
     */
    private static final String SITE = "https://kapp.example.org/index.php?app=1";
    /**
     * The default locale is captured when the test is built, so restoreLocale can undo the locale
     * changes made in the translation test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void savedLoginIsRestoredOnTheNextStart() {
        TestHost.start();
        // The password is Uri-encoded, so its ampersand and space stay within the single p value
        // "se&c=ret 1". Save=1 asks for the login to be persisted.
        assertTrue(KAppManager.getInstance().login(SITE + "&save=1&user=anna&p=" + Uri.encode("se&c=ret 1")));

        // The second start clears the manager singleton, so being logged in here can only come
        // from the login persisted by the first start.
        MainActivity activity = TestHost.start().get();
        assertTrue(KAppManager.getInstance().isLoggedIn());
        Uri start = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.webViewContent)).getLastLoadedUrl());
        assertEquals("anna", start.getQueryParameter("user"));
        assertEquals("se&c=ret 1", start.getQueryParameter("p"));
        // The stored feed URL must carry the same decoded password as the start page.
        Uri feed = Uri.parse(activity.getSharedPreferences("de.alnevan.kapp.prefs", 0).getString("RssUrl", ""));
        assertEquals("se&c=ret 1", feed.getQueryParameter("p"));
    }

    @Test
    public void urlRules() {
        TestHost.start();
        KAppManager manager = KAppManager.getInstance();

        // With nobody logged in, user and p from a link are dropped, while other parameters such
        // as page=2 survive.
        Uri foreignLogin = manager.addLoginToUri(Uri.parse(SITE + "&user=eve&p=x&page=2"));
        assertEquals(null, foreignLogin.getQueryParameter("user"));
        assertEquals("2", foreignLogin.getQueryParameter("page"));
        // A link that carries login=1 keeps its user, so a login form can pass through.
        Uri loginForm = manager.addLoginToUri(Uri.parse(SITE + "&login=1&user=eve&p=x"));
        assertEquals("eve", loginForm.getQueryParameter("user"));

        manager.login(SITE + "&save=1&user=anna&p=secret");
        // Once logged in, the manager's own credentials replace whatever user and p the link
        // carries.
        Uri loggedIn = manager.addLoginToUri(Uri.parse(SITE + "&user=eve&p=x"));
        assertEquals("anna", loggedIn.getQueryParameter("user"));
        assertEquals("secret", loggedIn.getQueryParameter("p"));

        Uri stripped = manager.stripLoginParams(Uri.parse(SITE + "&user=anna&p=1&p2=2&page=3"));
        // Sorting the names through a TreeSet makes the comparison independent of parameter order.
        // Here user, p and p2 are removed, leaving app and page.
        assertEquals("[app, page]", new java.util.TreeSet<>(stripped.getQueryParameterNames()).toString());

        // The query holds a=1, an empty b and app=1. With true, mere presence is enough: a,b
        // passes and b,c fails on the missing c. With false, a value is also needed: a,b fails on
        // the empty b and a,app passes.
        Uri some = Uri.parse(SITE + "&a=1&b=");
        assertTrue(manager.checkParams(some, true, "a", "b"));
        assertFalse(manager.checkParams(some, true, "b", "c"));
        assertFalse(manager.checkParams(some, false, "a", "b"));
        assertTrue(manager.checkParams(some, false, "a", "app"));
    }

    @Test
    public void translateResourcePicksTheSystemLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Keine Internetverbindung.", KAppManager.translateResource(context, "NoInternetConnection"));
        Locale.setDefault(Locale.FRENCH);
        // The same key gives a different result once the default locale changes, so the lookup
        // follows Locale.getDefault at the moment of the call.
        assertEquals("1", KAppManager.translateResource(context, "NoInternetConnection"));
    }

    @Test
    public void pausedUrlsAreLoadedBackOnRecreate() {
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        ((WebView) activity.findViewById(R.id.webViewContent)).loadUrl(SITE + "&page=news");
        ((WebView) activity.findViewById(R.id.nav_view)).loadUrl(SITE + "&navi=1&open=2");
        // Entries are pushed into the shadow history by hand, because the back-forward list read
        // after recreation comes from this history rather than from loadUrl.
        shadowOf((WebView) activity.findViewById(R.id.webViewContent)).pushEntryToHistory(SITE + "&page=news");
        shadowOf((WebView) activity.findViewById(R.id.nav_view)).pushEntryToHistory(SITE + "&navi=1&open=2");
        // Pausing writes the content view's current URL to pausePrimUrl.
        controller.pause();
        assertEquals(SITE + "&page=news", activity.getSharedPreferences("de.alnevan.kapp.prefs", 0).getString("pausePrimUrl", ""));
        controller.resume();

        // The recreated activity has new WebViews, so both URLs can only come back from what was
        // saved during the pause.
        MainActivity recreated = controller.recreate().get();
        WebView content = recreated.findViewById(R.id.webViewContent);
        assertEquals(SITE + "&page=news", content.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(SITE + "&page=news", shadowOf(content).getLastLoadedUrl());
        assertEquals(SITE + "&navi=1&open=2", shadowOf((WebView) recreated.findViewById(R.id.nav_view)).getLastLoadedUrl());
    }
}
