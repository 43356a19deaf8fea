/*
 * Hosts two WebViews, a content page and a navigation page inside a side drawer, which share one
 * chrome client, one view client and a static KAppManager obtained at creation. onCreate binds the
 * manager, requests permissions, shows the privacy snackbar, configures both views and cookies,
 * then loads either the URLs saved earlier or the start page. A back press first closes the
 * drawer, then steps back through the view client's history. On pause and on destroy the current
 * URLs of both views go to private preferences, and onCreate reads them back when it receives a
 * saved instance state. Activity results are routed to the manager's file and file chooser
 * handlers.
 */
package de.alnevan.knetapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.alnevan.kapp.R;

import java.util.Locale;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity {

    static boolean storageEnabled = true;
    static boolean cameraEnabled = true;
    private WebView navWebView, contentWebView;
    private DrawerLayout drawerLayout;

    private ImageButton toolMenuButton, toolMenuButton2;
    private ImageButton toolLogoButton;
    private KAppWebChromeClient chromeClient;
    private KAppWebViewClient webViewClient;
    /**
     * Static, so every lifecycle method reaches the same manager; each onCreate replaces it
     * through initInstance before anything else uses it.
     */
    private static KAppManager manager;

    /**
     * Works in priority order: an open drawer is closed; otherwise the view client goes back if it
     * can; otherwise the default back action runs only when allowDefault is true, so with false an
     * exhausted history does nothing.
     */
    private void handleBack(boolean allowDefault) {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (webViewClient.canGoBack()) {
            manager.logDebug("onGoBack", "true");
            webViewClient.goBack();
        } else {

            if (allowDefault) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Writes to the same prefs file and keys that onCreate reads back after a recreate.
     */
    private void savePausedUrls() {
        SharedPreferences settings = getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null URL, from a view that has loaded nothing yet, removes the key, so onCreate reads
        // the empty default and falls back to the start page.
        editor.putString("pauseNavUrl", navWebView.getUrl());
        editor.putString("pausePrimUrl", contentWebView.getUrl());
        // apply updates the in-memory prefs at once and writes to disk in the background, so pause
        // and destroy are not blocked.
        editor.apply();
    }

    /**
     * Must run after onCreate has looked up the buttons and drawer and built webViewClient,
     * because every listener dereferences those fields.
     */
    private void setupClickListeners() {
        toolLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo always returns the client to its start page, whatever either view is
                // showing.
                webViewClient.loadStartPage();
            }
        });

        toolMenuButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Toggles the drawer; onMenuOpened is called only on the opening branch, never
                // when the drawer closes.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                    webViewClient.onMenuOpened();
                }
            }
        });

        toolMenuButton2.setOnClickListener( new View.OnClickListener() {
            // Identical toggle for the second menu button.
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                    webViewClient.onMenuOpened();
                }
            }
        });
    }

    protected void requestPermissionsCompat(String[] permissionsArray, int requestCodeValue)
    {
        // Runtime permission requests exist only from API 23, so below that nothing is requested
        // and no result comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsArray, requestCodeValue);
        }
    }

    /**
     * When intent is null, only a file chooser result (request code 2) is answered: a camera
     * photo gives the stored photo path, a cancel gives null. Every result is passed on to super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        manager.logDebug("onActivityResult", "onActivityResult");

        if (intent == null) {
            manager.logDebug("onActivityResult", "data is null");
            // With a null intent only request code 2 reaches the chooser handler; any other code
            // is just logged and handed to super.
            if (requestCode == 2)
                manager.handleFileChooserResult(requestCode, resultCode, intent);
        } else {
            manager.logDebug("activityResult", "rqCode=" + requestCode + ", resCode=" + resultCode + " intent_data=" + intent.toString());

            // Code 1 goes to the file handler, code 2 to the chooser handling below, and any other
            // code shows a translated toast before reaching super.
            switch (requestCode) {
                case 1:
                    manager.handleFileResult(requestCode, resultCode, intent);
                    break;
                case 2:
                    manager.logDebug("onActivityResult","requestCode=2");

                    String dataString = intent.getDataString();
                    // No data string means the camera path was used: the callback receives the
                    // stored camera path as a one-element Uri array and is then cleared so it is
                    // not answered twice.
                    if (dataString == null) {
                        manager.logDebug("onActivityResult", "photo: " + manager.getCameraPath());
                        manager.getFilePathCallback().onReceiveValue(new Uri[]{Uri.parse(manager.getCameraPath())});
                        manager.setFilePathCallback(null);
                        // Returns early, so this camera case does not reach the super call at the
                        // end.
                        return;
                    } else {
                        manager.logDebug("onActivityResult","dataString");
                        manager.handleFileChooserResult(requestCode, resultCode, intent);
                    }

                    break;
                default:
                    Toast.makeText(getApplicationContext(), manager.translateKey("ActivityResultUnhandled"), Toast.LENGTH_LONG).show();
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Passing true lets the system default run once the drawer is closed and no history is
        // left.
        handleBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because every later step and lifecycle method uses the static manager.
        manager = KAppManager.initInstance(this);
        manager.logDebug("onCreate", "evercreate!!!!!!");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the deletion is guarded.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("KAppNewsChannel");
        }

        // Called on the instance just bound to this activity, before the layout is inflated.
        manager.initialize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for all four permissions with request code 1 when any of the three checked ones
            // is missing; write storage is requested but not itself checked.
            if ((ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, CAMERA) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, INTERNET) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA, INTERNET}, 1);
            }
        }

        // Must come before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final String curLang = Locale.getDefault().getLanguage().toLowerCase();
        String datenschutzID;
        // Only a device language of exactly "de" picks the German privacy text; any other, for
        // example "fr", gets the English one.
        if (curLang.equals("de"))
        {
            datenschutzID = getString(R.string.DatenschutzerklärungDE2018_08_23);
        }
        else{
            datenschutzID = getString(R.string.DatenschutzerklärungEN2018_08_23);
        }

        // The update text uses the same resource for every language.
        String datenschutzupdate = getString(R.string.DatenschutzupdateDE);
        PrivacyNoticeSnackbar datenschutzSnackbar = new PrivacyNoticeSnackbar(this,datenschutzID, datenschutzupdate, "Datenschutz");
        // Created and shown on every onCreate, recreations included.
        datenschutzSnackbar.show();

        drawerLayout = findViewById(R.id.drawer_layout);
        // Unlocked, so the drawer can also be swiped open, besides the menu buttons.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        toolMenuButton = findViewById(R.id.toolMenuButton);
        toolMenuButton2 = findViewById(R.id.toolMenuButton2);
        toolLogoButton = findViewById(R.id.toolLogoButton);
        contentWebView = findViewById(R.id.webViewContent);
        // The tags are the only per-view marker set here; both views get the same client instances
        // below.
        contentWebView.setTag("Content");
        navWebView = findViewById(R.id.nav_view);
        navWebView.setTag("Navigation");

        // One chrome client and one view client each serve both views, and both clients get the
        // same loading background and image.
        chromeClient = new KAppWebChromeClient(this, contentWebView, navWebView);
        webViewClient = new KAppWebViewClient(this, contentWebView, navWebView, drawerLayout);
        webViewClient.setLoadingBackground(findViewById(R.id.loading_bg));
        webViewClient.setLoadingImage(findViewById(R.id.loading_image));

        chromeClient.setLoadingBackground(findViewById(R.id.loading_bg));
        chromeClient.setLoadingImage(findViewById(R.id.loading_image));

        // webSettings1 configures the content view, webSettings2 the navigation view.
        WebSettings webSettings1 = contentWebView.getSettings();
        WebSettings webSettings2 = navWebView.getSettings();

        webSettings1.setJavaScriptEnabled(true);
        webSettings2.setJavaScriptEnabled(true);

        // File access is on, but pages loaded from file URLs may not read other files or other
        // origins; those two setters exist from API 16.
        webSettings1.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings1.setAllowFileAccessFromFileURLs(false);
            webSettings1.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings1.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings1.setLoadWithOverviewMode(true);
        webSettings1.setUseWideViewPort(true);
        webSettings1.setDomStorageEnabled(true);

        // Pinch zoom is enabled on the content view while the on-screen zoom buttons stay hidden.
        webSettings1.setBuiltInZoomControls(true);
        webSettings1.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load some HTTP subresources; the hardware layer is also applied
            // only on API 21 and up.
            webSettings1.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            contentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // The navigation view gets fewer settings: no zoom, no explicit cache mode and no
        // mixed-content mode.
        webSettings2.setAllowFileAccess(true);
        webSettings2.setLoadWithOverviewMode(true);
        webSettings2.setUseWideViewPort(true);
        webSettings2.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings1.setAllowFileAccessFromFileURLs(false);
            webSettings1.setAllowUniversalAccessFromFileURLs(false);
        }

        // Both clients are attached only after all settings are applied.
        navWebView.setWebChromeClient(chromeClient);
        contentWebView.setWebChromeClient(chromeClient);

        navWebView.setWebViewClient(webViewClient);
        contentWebView.setWebViewClient(webViewClient);

        //Remote debugging in chrome dev tools, only for debuggable apps
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Bitwise test of the debuggable flag; release builds without it never enable remote
            // debugging.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        //enabling cookie support
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 third-party cookies are enabled per view, here only for the content
            // view; before that cookies are switched on globally.
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(contentWebView, true);
        } else {
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        }

        android.webkit.CookieManager.getInstance().acceptCookie();

        // Runs after every field the listeners use has been assigned above.
        setupClickListeners();

        if (savedInstanceState != null) {
            manager.logDebug("recreate", "loading saved state");
            SharedPreferences settings = getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
            String navurl = settings.getString("pauseNavUrl", "");
            String primurl = settings.getString("pausePrimUrl", "");
            // Content state comes from the top-level bundle and navigation state from the nested
            // "navState" bundle, matching how onSaveInstanceState writes them.
            contentWebView.restoreState(savedInstanceState);
            navWebView.restoreState(savedInstanceState.getBundle("navState"));
            // Both saved URLs must be non-empty; if either is missing, for example when a view had
            // no URL at pause, the start page loads instead.
            if (!navurl.equals("") && !primurl.equals("")) {
                manager.logDebug("recreate",  "loading:" + navurl);
                manager.loadUrl(navWebView, navurl);
                manager.loadUrl(contentWebView, primurl);
            } else {
                webViewClient.loadStartPage();
            }
        } else {
            // A fresh start without saved state always opens the start page.
            webViewClient.loadStartPage();
        }

    }

    @Override
    public void onDestroy() {
        // Same steps as onPause, writing to the same two preference keys.
        manager.cancelToasts();
        savePausedUrls();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Toolbar menu
        int id = item.getItemId();

        // The settings item is consumed here without any further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cancels pending toasts and saves both URLs on every pause, so a later recreation finds
        // current values.
        manager.cancelToasts();
        savePausedUrls();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        contentWebView.saveState(savedInstanceState);
        navWebView.saveState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

        // Cancel a pending file chooser request
        if (manager.getFilePathCallback() == null) {
            return;
        }

        manager.getFilePathCallback().onReceiveValue(new Uri[]{});
        manager.setFilePathCallback(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //bundle must contain all info required to restore the app instance:
        //current url, scroll position, user input in forms
        super.onSaveInstanceState(outState);
        // The navigation view writes into its own bundle, so it does not overwrite the content state.
        contentWebView.saveState(outState);
        Bundle navState = new Bundle();
        navWebView.saveState(navState);
        // The key must match the "navState" lookup in onCreate.
        outState.putBundle("navState", navState);
    }

}
