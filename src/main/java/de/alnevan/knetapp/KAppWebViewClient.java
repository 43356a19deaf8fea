/*
 * Routes every link the two WebViews try to open. Mail links go to the manager's mail handler, and
 * links outside the configured protocol and host go to another app through ACTION_VIEW. Links on
 * the site first update the login state, then load in the content view with the stored login
 * added. The start and navigation pages are built from string resources and load only while the
 * manager reports a connection. The navigation view's page start and finish drive the manager's
 * progress indicator, and a load error hides the loading views and shows a dialog, so the
 * loading-view setters must have been called first.
 */
package de.alnevan.knetapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.alnevan.kapp.R;

/**
 * Keeps both WebViews on the site: loads the start and navigation pages with the stored login,
 * handles login and logout links, and hands mail and foreign links to other apps.
 */
public class KAppWebViewClient extends WebViewClient {
    private final MainActivity activity;
    private final WebView contentWebView;
    private final WebView navWebView;
    private final DrawerLayout drawerLayout;
    private final KAppManager manager = KAppManager.getInstance();
    private View loadingBackground;
    private View loadingImage;

    public KAppWebViewClient(MainActivity activity, WebView contentWebView, WebView navWebView,
                             DrawerLayout drawerLayout) {
        this.activity = activity;
        this.contentWebView = contentWebView;
        this.navWebView = navWebView;
        this.drawerLayout = drawerLayout;
        // From construction on, downloads started in the content view go to the manager's download
        // listener.
        contentWebView.setDownloadListener(manager.createDownloadListener());
    }

    public void setLoadingBackground(View loadingBackground) {
        this.loadingBackground = loadingBackground;
    }

    public void setLoadingImage(View loadingImage) {
        this.loadingImage = loadingImage;
    }

    /**
     * Built from the protocol, domain and appendix resources. The navigation page is this same
     * address with a navi=1 parameter appended.
     */
    private String startUrl() {
        return activity.getString(R.string.protocol) + "/" + activity.getString(R.string.domain) + activity.getString(R.string.appendix);
    }

    /**
     * Adds the manager's stored login parameters to the query before loading, so either view opens
     * as the logged-in user.
     */
    private void loadWithLogin(WebView webView, String url) {
        manager.loadUrl(webView, manager.addLoginToUri(Uri.parse(url)).toString());
    }

    public void loadStartPage() {
        // While offline, neither the content page nor the navigation page is loaded.
        if (manager.isOnline()) {
            loadWithLogin(contentWebView, startUrl());
            onMenuOpened();
        }
    }

    /**
     * Loads the navigation page anew, so the drawer shows the current login state.
     */
    public void onMenuOpened() {
        loadWithLogin(navWebView, startUrl() + "&navi=1");
    }

    public boolean canGoBack() {
        return contentWebView.canGoBack();
    }

    public void goBack() {
        contentWebView.goBack();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A mailto: link never reaches the WebView; the manager builds the mail intent from it.
        if ("mailto".equals(uri.getScheme())) {
            manager.openMailLink(uri);
        } else if (!url.startsWith(activity.getString(R.string.protocol))
                || !activity.getString(R.string.domain).equals(uri.getHost())) {
            // A different protocol prefix or a different host both count as foreign. If no app can
            // handle the link, a translated toast is shown instead of a crash.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                manager.toast(manager.translateKey("InvalidUrl"));
            }
        } else {
            // A logout parameter clears the login. Any other site link goes to login, so a link
            // that carries credentials logs the user in.
            if (manager.checkParams(uri, true, "logout")) {
                manager.logout();
            } else {
                manager.login(url);
            }
            // The page always loads in the content view, even when the link came from the
            // navigation view. In that case the drawer is closed afterwards.
            if (manager.isOnline()) {
                loadWithLogin(contentWebView, url);
            }
            if (view == navWebView) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
        // Always true: the WebView never follows a link itself, and each link is handled by one of
        // the branches above.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only the navigation view drives the manager's progress indicator; the content view's
        // loading views follow the chrome client's progress.
        if (view == navWebView) {
            manager.showProgress();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (view == navWebView) {
            manager.hideProgress();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error ends the load, so the loading views are hidden here instead of waiting for the
        // progress callback. The dialog's message is the translated text followed by the code, for
        // example ending in " -2".
        loadingBackground.setVisibility(View.GONE);
        loadingImage.setVisibility(View.GONE);
        manager.showErrorDialog(manager.translateKey("oopsError"),
                manager.translateKey("errMessageWithCode") + " " + errorCode);
    }
}
