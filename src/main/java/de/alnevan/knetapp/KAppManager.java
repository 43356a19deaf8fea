/*
 * Keeps one shared helper for a WebView-based MainActivity: it holds the login state (user name,
 * password, news type) in memory, saves it to a private file of key-prefixed lines, and rewrites
 * page URIs to add or strip the user and p query parameters. A successful login stores an update
 * URL and a timestamp in shared preferences and enqueues a periodic FetchFeedWorker every 15
 * minutes; logout clears the state, cancels that work and deletes the file. It also runs downloads
 * through DownloadManager, answers WebView file chooser callbacks, opens mail links and shows
 * toasts and an error dialog. It checks permissions and looks up localized text from "code|text"
 * string arrays by system language. initInstance must run before getInstance returns anything but
 * null, and initialize restores a saved login from the file.
 */
package de.alnevan.knetapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.alnevan.kapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class KAppManager {

    /**
     * While false, every logDebug and logError call does nothing; when true, all of them,
     * including those that print the user name and password, go out through Log.e.
     */
    private static final boolean debugMode = false;
    /**
     * Set once by initInstance and kept for the process, together with the activity passed on that
     * first call.
     */
    private static KAppManager instance;
    /**
     * The US locale keeps weekday and month names in English whatever the device locale is; this
     * format produces both the worker's "time" input and the "lastRssUpdate" preference.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private MainActivity activity;
    /**
     * An empty string means "not set"; isLoggedIn treats the user as logged in only when userName
     * and password are both non-empty.
     */
    private String userName = "";
    private String password = "";
    private String newsType = "";
    /**
     * These flags add up across successive parseLoginLine calls and are reset only once all three
     * have been seen.
     */
    private boolean userRead = false;
    private boolean passwordRead = false;
    private boolean newsTypeRead = false;
    /**
     * This is set by setFilePathCallback before a chooser opens and cleared after
     * handleFileChooserResult delivers one result.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> fileCallback;
    /**
     * Created lazily by showToast and dropped to null by cancelAllToasts, so a null list means
     * there is nothing to cancel.
     */
    private static ArrayList<Toast> toasts;
    /**
     * showErrorDialog checks this flag, and both of the dialog's button handlers reset it to
     * false.
     */
    private static boolean dialogShown;
    /**
     * handleFileChooserResult returns this path when the chooser reports success without an
     * intent.
     */
    private String cameraPath;
    private File loginFile;

    private KAppManager(MainActivity activity) {
        this.activity = activity;
        // The login file lives in the app's internal files directory, which is the same place
        // openFileInput and openFileOutput use by its bare name.
        this.loginFile = new File(activity.getFilesDir(), activity.getString(R.string.file_name));
        activity.getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
    }

    @SuppressLint("NewApi")
    private static boolean openAppSettings(Context context, String caller) {
        try {
            logError("open setting ", "trying to open app settings. cause: no needed permission ");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logError("open setting ", " failure at opening settings:" + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the worker input with the current formatted time and an update URL made of protocol +
     * "/" + domain + appendix + buildLoginQuery(); when nobody is logged in, the login part is
     * empty.
     */
    private Data buildFeedInputData() {

        Data.Builder build = new Data.Builder();

        String updateUrl;

        Date date = Calendar.getInstance().getTime();

        updateUrl = activity.getString(R.string.protocol) + "/" + activity.getString(R.string.domain) + activity.getString(R.string.appendix) + buildLoginQuery();

        build = build.putString("time", dateFormat.format(date));
        build = build.putString("updateUrl", updateUrl);

        return build.build();

    }

    /**
     * Each line is tested against all three keys, and a value is taken by removing its key. The
     * method returns true only on the call where the last missing flag becomes set, and then
     * resets the flags. Example: lines with the user, pwd and lang keys in turn give false, false,
     * true.
     */
    private boolean parseLoginLine(String line) {
        logDebug("proccess line: ", line);
        String userKey = this.activity.getString(R.string.user_key);
        String passwordKey = this.activity.getString(R.string.pwd_key);
        String languageKey = this.activity.getString(R.string.langParam);
        if (line.contains(userKey)) {
            this.userName = extractValue(line, userKey);
            logDebug("Ausgabe reader ", line);
            logDebug("Ausgabe reader ", "gelesen user: " + userName);
            userRead = true;

        }

        if (line.contains(passwordKey)) {
            this.password = extractValue(line, passwordKey);
            logDebug("Ausgabe reader ", line);
            logDebug("Ausgabe reader ", "gelesen pwd: " + password);
            passwordRead = true;

        }

        if (line.contains(languageKey)) {
            newsType = extractValue(line, languageKey);
            logDebug("Ausgabe reader ", line);
            logDebug("Ausgabe reader ", "gelesen newstype: " + newsType);
            newsTypeRead = true;

        }

        if (newsTypeRead && passwordRead && userRead) {
            newsTypeRead = false;
            passwordRead = false;
            userRead = false;
            return true;

        } else {
            return false;

        }

    }

    /**
     * Reads lines until parseLoginLine reports that all three values are present. It returns false
     * if the file is missing, a value is missing or an IOException occurs, but fields assigned
     * from earlier lines stay set even then.
     */
    private boolean readLoginFile() {
        boolean success = false;
        try {

            if (loginFile.exists()) {

                FileInputStream loginFileInput = this.activity.openFileInput(loginFile.getName());
                InputStreamReader loginFileReader = new InputStreamReader(loginFileInput, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(loginFileReader);

                String line;

                while ((line = bufferedReader.readLine()) != null) {

                    logDebug("Ausgabe reader ", line);
                    if (parseLoginLine(line)) {
                        success = true;
                        break;
                    }
                }
                // The reader is closed only on this normal path; an IOException thrown while
                // reading skips the close.
                bufferedReader.close();

            }
        } catch (IOException e) {
        }
        return success;

    }

    /**
     * The context must be a MainActivity because of the cast. The work runs on the UI thread,
     * cancels every toast shown so far and drops the list.
     */
    protected static void cancelAllToasts(Context context){
        MainActivity mainActivity = ((MainActivity) context);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toasts != null) {
                    for (Toast toast : toasts) {
                        toast.cancel();
                    }
                    toasts = null;
                }
            }
        });
    }

    /**
     * Uri.encode escapes the values so they can be appended to a URL; example: user "a b" and
     * password "x&y" give "&user=a%20b&p=x%26y&xml=1". The string starts with "&", so it is
     * appended directly after the appendix resource.
     */
    private String buildLoginQuery() {
        String login = "";
        if (isLoggedIn()) {
            login = "&user=" + Uri.encode(userName) + "&p=" + Uri.encode(password) + "&xml=1";
        }

        return login;
    }

    private void startRssFeed() {
        try {
            // Fifteen minutes is WorkManager's minimum interval for periodic work.
            PeriodicWorkRequest.Builder build = new PeriodicWorkRequest.Builder(FetchFeedWorker.class, 15, TimeUnit.MINUTES);
            build.setInputData(buildFeedInputData());
            build.addTag(activity.getResources().getString(R.string.RequestTag));
            final PeriodicWorkRequest request = build.build();
            // Unique work with REPLACE means each new login swaps the old schedule and its input
            // for a new one instead of adding a second worker; stopRssFeed cancels it by the same
            // tag string.
            WorkManager.getInstance().enqueueUniquePeriodicWork(activity.getResources().getString(R.string.RequestTag), ExistingPeriodicWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            logDebug("KAppRssFeed", "Error starting RssFeed:" + e);
        }
    }

    /**
     * This is the static twin of logDebug, for use inside static methods.
     */
    public static void logError(String tag, String message) {
        if (debugMode) {
            Log.e(tag, message);
        }
    }

    /**
     * The list is created on the calling thread, but the toast is built, shown and recorded on the
     * UI thread; each toast sits at the top center, offset 300 pixels down. Exceptions inside the
     * runnable are swallowed.
     */
    protected static void showToast(Context context, String message){
        MainActivity mainActivity = ((MainActivity) context);
        if (toasts == null) {
            toasts = new ArrayList<>();
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override

            public void run() {
                try {
                    Toast newToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    newToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
                    newToast.show();
                    toasts.add(newToast);
                    logError("Toasts", "Count:" + toasts.size());
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The key is the field name of a string array resource, found by reflection. Each entry has
     * the form "lang|text", and the entry for the system language is returned, or the map default
     * "1" when none matches. Example: {"de|Hallo","en|Hello"} on an English system gives "Hello".
     * An entry without "|" throws ArrayIndexOutOfBoundsException.
     */
    protected static String translateResource(Context context, String key) {

        logError("translation ", "getId :" + getResourceId(key, R.array.class));

        String[] entries = context.getResources().getStringArray(getResourceId(key, R.array.class));
        logError("translation ", Arrays.toString(entries));
        DefaultValueMap<String, String> translations = new DefaultValueMap<>("1");
        for (String s : entries) {
            String[] parts = s.split("\\|");
            logError("translation ", "werte :" + parts[0] + " => " + parts[1]);
            translations.put(parts[0], parts[1]);
        }

        logError("syslang", getSystemLanguage());
        return translations.get(getSystemLanguage());
    }

    private void stopRssFeed() {
        try {
            WorkManager.getInstance().cancelAllWorkByTag(activity.getResources().getString(R.string.RequestTag));
        } catch (Exception e) {
            logDebug("KAppRssFeed", "Error stopping RssFeed:" + e);
        }
    }

    /**
     * replaceAll treats both the key and the line separator as regular expressions and removes
     * every match, not only a leading one; example: key "user=" on "user=bob" gives "bob".
     */
    private String extractValue(String line, String Key) {
        String value = line.replaceAll(Key, "");
        value = value.replaceAll(System.getProperty("line.separator"), "");
        return value;
    }

    /**
     * Refuses to write unless the user name and password are both non-empty. MODE_PRIVATE
     * overwrites any earlier file. An empty newsType still writes its key line, which
     * parseLoginLine later reads back as "".
     */
    private boolean saveLoginFile() {
        try {
            logDebug("Schreibe Login", "starte schreibvorgang");
            logDebug("Schreibe Login", "User =" + userName);
            logDebug("Schreibe Login", "Pwd  =" + password);


            if (userName.equals("") || password.equals("")) {
                logDebug("Beende Loginsicherung ", " Value empty");
                return false;
            }

            FileOutputStream loginOutputStream = activity.openFileOutput(loginFile.getName(), Context.MODE_PRIVATE);

            // Each line is key + value + separator, the same layout that parseLoginLine and
            // extractValue take apart.
            byte[] str1 = (activity.getString(R.string.user_key) + userName + System.getProperty("line.separator")).getBytes("UTF-8");
            byte[] str2 = (activity.getString(R.string.pwd_key) + password + System.getProperty("line.separator")).getBytes("UTF-8");
            byte[] str3 = (activity.getString(R.string.langParam) + newsType + System.getProperty("line.separator")).getBytes("UTF-8");

            loginOutputStream.write(str1);
            loginOutputStream.write(str2);
            loginOutputStream.write(str3);
            loginOutputStream.close();
            return true;
        } catch (SecurityException | IOException ignored) {
        }
        return false;
    }

    private Intent buildMailIntent(String to, String subject, String body, String cc) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc passes a null extra instead of a one-element array.
        mailIntent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        // The message/rfc822 type asks the system for apps that send e-mail.
        mailIntent.setType("message/rfc822");
        return mailIntent;
    }

    public static KAppManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged, even when they
     * pass a different activity.
     */
    public static KAppManager initInstance(MainActivity ktMainActivity) {
        if (instance == null) {
            instance = new KAppManager(ktMainActivity);
        }
        return instance;
    }

    /**
     * Returns the default locale's language code in lower case, for example "de", which is the key
     * used by translateResource and resolveNewsType.
     */
    protected static String getSystemLanguage() {

        logError("Lang", Locale.getDefault().getLanguage().toLowerCase());
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * Looks up a static int field of a generated R inner class such as R.array, so the argument to
     * getInt is ignored. A missing name becomes a RuntimeException that carries the name and the
     * class.
     */
    protected static int getResourceId(String pVariableName, Class<?> pResourcename) {
        try {
            Field idField = pResourcename.getDeclaredField(pVariableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + pVariableName + " / " + pResourcename, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // From API 17 on, the airplane-mode flag is read from Settings.Global; older devices keep
        // it in Settings.System.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Reports online only when an active network is connected or connecting and airplane mode is
     * off. An offline result also shows a translated toast, while an exception returns false with
     * no toast.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected;

        try {
            isConnected = connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting()
                    && !KAppManager.isAirplaneModeOn(this.activity);
        } catch (Exception e) {
            logDebug("ConnectionTest", "Error in ConnectivityManager:" + e);
            return false;
        }

        if (!isConnected) {
            this.toast(translateKey("NoInternetConnection"));
        }

        return isConnected;
    }

    public void logDebug(String tag, String logMessage) {
        if (debugMode) {
            Log.e(tag, logMessage);
        }
    }

    /**
     * Keeps user and p from the URI only when it carries a login, logout, save or navilogin
     * parameter, and otherwise removes them. When logged in, it writes the stored credentials over
     * them. Example: "?page=2&user=x" while logged out becomes "?page=2".
     */
    public Uri addLoginToUri(Uri uriIn) {
        DefaultValueMap<String, String> oldParamsMap = getQueryParams(uriIn);


        // This empty branch leaves the URI's own user and p values in the map.
        if (oldParamsMap.containsKey("login") ||
                oldParamsMap.containsKey("logout") ||
                oldParamsMap.containsKey("save") ||
                oldParamsMap.containsKey("navilogin")
                ) {
        }
        else {
            oldParamsMap.remove("user");
            oldParamsMap.remove("p");
        }
        if (isLoggedIn()) {
            logDebug("addLoginToUri", "logged in");
            logDebug("LoginData", userName + " & " + password);
            oldParamsMap.put("user", userName);
            oldParamsMap.put("p", password);
            logDebug("LoginData changes", oldParamsMap.get("user") + " & " + oldParamsMap.get("p"));
        } else {
            logDebug("addLoginToUri", " NOT logged in");
        }
        // The query is cleared first, so the result holds only the map's entries, and entries with
        // empty values are dropped.
        return buildUriWithParams(uriIn, oldParamsMap, true);
    }

    /**
     * Serves the single-Uri file chooser: it passes the intent's data, or null when there is no
     * intent, and ignores the request and result codes. The callback is cleared so that a later
     * chooser starts fresh.
     */
    protected void handleFileResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;
        if (intent != null) {
            result = intent.getData();
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(result);
        }
        fileCallback = null;
    }

    /**
     * A cancelled chooser delivers null. A successful result with no intent is taken as a camera
     * capture and returns cameraPath. setFilePathCallback must have been called first, because
     * filePathCallback is used without a null check.
     */
    protected void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        Uri[] result = null;
        logDebug("Lolipop", "path=" + getCameraPath());
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {

                String dataStr = getCameraPath();
                if (dataStr != null) {
                    result = new Uri[]{Uri.parse(dataStr)};
                }
            } else {
                String dataStr = intent.getDataString();
                if (dataStr != null) {
                    result = new Uri[]{Uri.parse(dataStr)};
                }
            }
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }


    public DownloadListener createDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        };
    }

    /**
     * Only the first value of each parameter name is kept, so repeated names collapse into one.
     * Missing keys read as "" through the map's default, and the other helpers rely on that.
     */
    public DefaultValueMap<String, String> getQueryParams(Uri uri) {
        Set<String> params = uri.getQueryParameterNames();
        DefaultValueMap<String, String> query = new DefaultValueMap("");
        logDebug("Reading Url Params of:", uri.toString());
        for (String param : params) {
            query.put(param, uri.getQueryParameter(param));
            logDebug(" Url Params:", param + " = " + uri.getQueryParameter(param));
        }

        return query;
    }

    public DefaultValueMap<String, String> getQueryParamsFrom(String url) {
        return getQueryParams(Uri.parse(url));
    }

    /**
     * Copies every parameter except p, p2 and user, drops empty values, and rebuilds the URI on a
     * cleared query.
     */
    public Uri stripLoginParams(Uri uri) {
        HashMap<String, String> oldParams = getQueryParams(uri);

        DefaultValueMap<String, String> newParams = new DefaultValueMap("");

        for (HashMap.Entry<String, String> param : oldParams.entrySet()) {
            if (!param.getKey().equals("p")
                    && !param.getKey().equals("p2")
                    && !param.getKey().equals("user")) {
                newParams.put(param.getKey(), param.getValue());
            }
        }
        newParams.removeEmptyValues();
        return buildUriWithParams(uri, newParams, true);
    }

    /**
     * Removes the given keys when they have a value and rebuilds the rest onto a query-free copy
     * of the URI. Example: "?a=1&b=2" with key "a" gives "?b=2"; keys whose value is empty are
     * dropped anyway by rebuildUri.
     */
    public String clearParams(Uri uri, String... keys) {

        DefaultValueMap<String, String> params = getQueryParams(uri);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.clearQuery();

        for (String key : keys) {
            if (!params.get(key).equals("")) {
                params.remove(key);
            }
        }
        uri = rebuildUri(uriBuilder.build(), params);

        return uri.toString();
    }

    public void cancelToasts(){
        cancelAllToasts(activity);
    }

    protected void openMailLink(Uri newUri) {
        MailTo mailTo = MailTo.parse(newUri.toString());

        Intent newMail = buildMailIntent(
                mailTo.getTo(),
                mailTo.getSubject(),
                mailTo.getBody(),
                mailTo.getCc());
        this.activity.startActivity(newMail);
    }


    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    /**
     * The file name is taken from the text after "filename=" with the quotes removed, or else from
     * URLUtil.guessFileName. Example: 'attachment; filename="r.pdf"' gives "r.pdf".
     */
    public void startDownload(String url, String userAgent, String contentDisposition,
                              String mimetype, long contentLength) {

        logDebug(" downloader ", "content-Disposition :" + contentDisposition);
        String filename;
        if (contentDisposition.contains("filename=")) {
            String[] rawname = contentDisposition.split("filename=");
            filename = rawname[1].replace("filename=", "").replace("\"", "").trim();
        } else {
            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }
        // File.getName keeps only the last path segment, so "../x.pdf" becomes "x.pdf"; an empty
        // name, "." or ".." falls back to a name guessed from the URL without the disposition.
        filename = new File(filename).getName().trim();
        if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
            filename = URLUtil.guessFileName(url, null, mimetype);
        }

        // blob: URLs are answered with a format-error toast and no download is started.
        if (url.startsWith("blob:")) {
            toast(translateKey("FileFormatError"));
        } else if (!hasPermission(2)) {
            // If write permission is missing, the user is sent to the app settings page instead of
            // being asked through a permission dialog.
            KAppManager.openAppSettings(KAppManager.this.activity, "de.alnevan.knetapp");
        } else {
            try {
                logDebug("downloadListener", " start download:" + filename);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                logDebug("downloader ", "mimeType=" + mimetype);
                // The WebView's cookies and user agent go along with the request so that the
                // server sees the same session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(filename);
                request.setTitle(filename);

                // The file is saved under the public Downloads directory with the name worked out
                // above.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    dm.enqueue(request);
                    toast(translateKey("FileDownload"));
                } catch (NullPointerException e) {
                    logDebug("DownloadManager", "NullPointerException:" + e);
                } catch (Exception e) {
                    logDebug("DownloadManager", "Exception:" + e);
                }

            } catch (Exception e) {
                logDebug("Download Error ", "" + e);
                toast(translateKey("FileFormatError"));
            }
        }
    }

    public void showProgress() {
        ProgressBar pb = activity.findViewById(R.id.naviProgress);
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Only URLs with save=1 count as a login. A non-empty p2 replaces p, and an empty newstype
     * falls back to resolveNewsType. On success the method stores the prefs, starts the feed work
     * and then returns the result of saveLoginFile, so a failed file write returns false even
     * though the in-memory login and the feed remain.
     */
    public boolean login(String url) {
        DefaultValueMap<String, String> loginQueryParams = getQueryParamsFrom(url);
        if (!loginQueryParams.get("save").equals("1")) {
            logDebug("login", "failure");
            return false;
        }
        this.userName = loginQueryParams.get("user");
        this.password = loginQueryParams.get("p");

        if (!"".equals(loginQueryParams.get("p2"))) {
            this.password = loginQueryParams.get("p2");
        }

        this.newsType = loginQueryParams.get("newstype");
        if (this.newsType.equals(""))
        {
            this.newsType = resolveNewsType();
        }

        if (isLoggedIn()) {
            logDebug("login", "success");

            SharedPreferences prefs = this.activity.getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
            Date date = Calendar.getInstance().getTime();

            String updateUrl = activity.getString(R.string.protocol) + "/" + activity.getString(R.string.domain) + activity.getString(R.string.appendix) + buildLoginQuery();

            // The two values are written by separate edits, each applied asynchronously.
            prefs.edit().putString("lastRssUpdate", dateFormat.format(date)).apply();
            prefs.edit().putString("RssUrl", updateUrl).apply();
            this.startRssFeed();

            return saveLoginFile();
        } else {
            logDebug("login", "failure");
            return false;
        }
    }

    public void hideProgress() {
        ProgressBar pb = activity.findViewById(R.id.naviProgress);
        pb.setVisibility(View.GONE);
    }

    /**
     * Clears the in-memory login and cancels the feed work before deleting the file; the
     * lastRssUpdate and RssUrl preferences are left as they are.
     */
    public void logout() {
        this.userName = "";
        this.password = "";
        this.newsType = "";
        stopRssFeed();

            if (loginFile.exists()) {
                try {
                    loginFile.delete();
                    logDebug("Lösche Login", " erfolgt");
                } catch (Exception e) {
                    logDebug("Logout ", e.getMessage());
                }
            }

    }

    public void toast(String message) {
        KAppManager.showToast(this.activity, message);
    }

    /**
     * The font scale is fixed first, then the saved login is restored, and the debug info is
     * logged last.
     */
    public void initialize() {
        fixFontScale();
        restoreLogin();
        logDebugInfo();
    }

    /**
     * The result comes from isLoggedIn and not from readLoginFile, so a file that supplies the
     * user and the password but no news type still counts as logged in.
     */
    public boolean restoreLogin() {
        readLoginFile();

        return (this.isLoggedIn());
    }

    /**
     * data: URIs are rejected before parsing, because Uri query accessors throw on URIs that are
     * not hierarchical. Otherwise it returns true only when user and p are both non-empty.
     */
    protected boolean hasCredentials(Uri uri) {

        if (uri.toString().startsWith("data:")) {
            return false;
        }

        DefaultValueMap<String, String> params = getQueryParams(uri);

        if (!params.get("user").equals("") && !params.get("p").equals("")) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Caps the font scale at 1 and sets scaledDensity to density times 1, so sp units size like
     * dp; scales at or below 1 are left alone.
     */
    public void fixFontScale() {
        final android.content.res.Configuration configuration = this.activity.getResources().getConfiguration();
        logDebug("check Font ", "fontScale=" + configuration.fontScale);
        if (configuration.fontScale > 1)
        {
            logDebug("adjust Font ", "font too big. scale down...");
            configuration.fontScale = 1f;
            DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
            android.view.WindowManager wm = (android.view.WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            logDebug("adjusted font", "fontscale =" + configuration.fontScale);
            this.activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Merges the URI's existing parameters with newParams, with newParams winning on equal keys,
     * and rebuilds the query from the merge without empty keys or values. HashMap iteration means
     * the parameter order is not kept. Example: "?a=1&b=" plus {b:"2"} gives a=1 and b=2.
     */
    public Uri rebuildUri(Uri uri, DefaultValueMap<String, String> newParams) {
        DefaultValueMap<String, String> oldParams = getQueryParams(uri);
        oldParams.putAll(newParams);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.clearQuery();
        oldParams.removeEmptyValues();
        for (HashMap.Entry<String, String> param : oldParams.entrySet()) {
            if (param.getKey() != null
                    && param.getValue() != null
                    && !param.getValue().equals("")
                    && !param.getKey().equals("")) {
                uriBuilder.appendQueryParameter(
                        param.getKey(), param.getValue());
            }
        }

        Uri newUri = uriBuilder.build();

        logDebug("changing uri", "from :" + uri.toString() + " to " + newUri.toString());
        return newUri;
    }

    /**
     * With clearQuery set to true, rebuildUri reads back an empty query, so only newParams
     * survive.
     */
    protected Uri buildUriWithParams(Uri uri, DefaultValueMap<String, String> newParams, boolean clearQuery) {
        Uri.Builder base = uri.buildUpon();
        if (clearQuery) {
            base.clearQuery();
        }
        return rebuildUri(base.build(), newParams);
    }

    /**
     * Example: "?a=1" with keys a and b gives true when paramExists is true and false when it is
     * false.
     */
    public boolean checkParams(Uri uri, boolean paramExists, String... keys) {
        // with paramExists: true if any key has a value; otherwise: true only if every key has a value
        boolean matched = paramExists;

        DefaultValueMap<String, String> params = getQueryParams(uri);
        for (String key : keys) {
            if (paramExists) {
                matched = matched && params.get(key).equals("");
            } else {
                matched = matched || params.get(key).equals("");
            }
        }

        return !matched;
    }

    /**
     * Type 1 checks fine location, 2 write storage, 3 camera and 4 read storage, with 4 also
     * requiring API 16 or higher; any other number returns false.
     */
    public boolean hasPermission(int type) {
        switch (type) {
            case 2:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case 4:
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            case 3:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            case 1:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }

    /**
     * An empty title is replaced by the app label, taken from its resource or else from
     * nonLocalizedLabel. The text is HTML-escaped before it is wrapped in color markup, so any
     * tags in it show as literal characters. The dialog is not cancelable, and it is only shown
     * when the activity is not finishing and has window focus; otherwise it is quietly dropped.
     */
    public void showErrorDialog(String title, String message) {

        if (!dialogShown) {
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (title.equals("")) {
                if (stringId == 0) {
                    title = applicationInfo.nonLocalizedLabel.toString();
                } else {
                    title = activity.getString(stringId);
                }
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            dialog.setCancelable(false);
            dialog.setTitle(Html.fromHtml("<font color='#7F02AE'><b>" + TextUtils.htmlEncode(title) + "</b></font>"));
            dialog.setMessage(Html.fromHtml("<font color='#120049'>" + TextUtils.htmlEncode(message) + "</font>"));

            dialog.setPositiveButton(Html.fromHtml("<font color='#7F02AE'><b>" + TextUtils.htmlEncode(translateKey("ButtonOk")) + "</b></font>"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialogShown = false;
                        }
                    });
            dialog.setNegativeButton(Html.fromHtml("<font color='#7F02AE'><b>" + TextUtils.htmlEncode(translateKey("letMeCheck")) + "</b></font>"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button opens the general system Settings screen.
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            dialog.dismiss();
                            dialogShown = false;
                            activity.startActivity(i);
                        }
                    });

            AlertDialog alert = dialog.create();

            if (!activity.isFinishing()) {
                if (activity.hasWindowFocus()) {
                    alert.show();
                }
            }
        }
    }

    /**
     * Does anything only in debug mode, where it prints the build type and the stored credentials,
     * or "null" for an empty value.
     */
    public void logDebugInfo() {
        if (debugMode) {
            logError("build type", Build.TYPE);
            if (userName != null && !userName.equals("")) {
                logDebug("_debug user :", userName);
            } else {
                logDebug("_debug user :", "null");
            }
            if (password != null && !userName.equals("")) {
                logDebug("_debug pass :", password);
            } else {
                logDebug("_debug pass :", "null");
            }
        }
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return this.filePathCallback;
    }

    /**
     * Returns the current newsType if it is set; otherwise it maps the system language through the
     * "lang|type" entries of lang_short, falling back to "1".
     */
    public String resolveNewsType()
    {
        String newNewsType = this.newsType;
        if (newNewsType.equals(""))
        {
            String[] homeNews = this.activity.getResources().getStringArray(R.array.lang_short);
            DefaultValueMap<String,String> news = new DefaultValueMap<>("1");
            for (String s: homeNews) {
                String[] type = s.split("\\|");
                news.put(type[0],type[1]);
            }
            newNewsType = news.get( getLanguage() );
        }
        return newNewsType;
    }


    public String getCameraPath() {
        return this.cameraPath;
    }

    public void setCameraPath(String cameraPath) {
        this.cameraPath = cameraPath;
    }

    protected String getLanguage() {
        return getSystemLanguage();
    }

    public String translateKey(String key) {

        return translateResource(activity, key);
    }

    /**
     * Does nothing when neither feature is enabled in MainActivity. If both are enabled and both
     * permissions are missing, it asks for both in one request; otherwise it asks for whichever
     * enabled permission is missing, storage first. All requests use code 2.
     */
    public void requestPermissions() {

        String[] permArray = new String[2];
        permArray[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permArray[1] = Manifest.permission.CAMERA;

        if (!MainActivity.storageEnabled && !MainActivity.cameraEnabled) {
            return;
        }
        else if (MainActivity.storageEnabled && MainActivity.cameraEnabled && !hasPermission(2) && !hasPermission(3)) {
            this.activity.requestPermissionsCompat(permArray, 2);
        } else if (MainActivity.storageEnabled && !hasPermission(2)) {
            this.activity.requestPermissionsCompat(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else if (MainActivity.cameraEnabled && !hasPermission(3)) {
            this.activity.requestPermissionsCompat(new String[]{Manifest.permission.CAMERA}, 2);

        }
    }

    public boolean isLoggedIn() {
        return !userName.equals("") && !password.equals("");
    }

}
