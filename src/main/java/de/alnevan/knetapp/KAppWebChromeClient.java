/*
 * Ties the content WebView's load progress to two loading views, and turns the page's file-upload
 * request into an activity started for a result. onProgressChanged ignores every view except the
 * content view. Both setters must run before the first progress call, because the views are used
 * directly. onShowFileChooser gives the page's callback and a planned camera file path to the
 * KAppManager singleton. It then starts a chooser that offers any openable file plus a camera
 * capture, and leaves the answer to the handler of request code 2.
 */
package de.alnevan.knetapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shows the loading views while the content view loads, and answers the page's file upload with
 * a chooser of files and the camera. MainActivity.onActivityResult (request code 2) gets the result.
 */
public class KAppWebChromeClient extends WebChromeClient {
    private final MainActivity activity;
    private final WebView contentWebView;
    private View loadingBackground;
    private View loadingImage;

    public KAppWebChromeClient(MainActivity activity, WebView contentWebView, WebView navWebView) {
        this.activity = activity;
        this.contentWebView = contentWebView;
    }

    public void setLoadingBackground(View loadingBackground) {
        this.loadingBackground = loadingBackground;
    }

    public void setLoadingImage(View loadingImage) {
        this.loadingImage = loadingImage;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (view == contentWebView) {
            // Any progress below 100 shows both views and exactly 100 hides them, so a call with
            // 10 shows them and one with 100 hides them.
            int visibility = newProgress < 100 ? View.VISIBLE : View.GONE;
            loadingBackground.setVisibility(visibility);
            loadingImage.setVisibility(visibility);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        KAppManager manager = KAppManager.getInstance();
        // The callback is kept in the manager so the result handler can answer the page later,
        // after this method has returned.
        manager.requestPermissions();
        manager.setFilePathCallback(filePathCallback);

        // The current time in milliseconds in the name gives each upload request its own file in
        // the app's external pictures directory.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "upload_" + System.currentTimeMillis() + ".jpg");
        // The manager keeps a file: path to answer the page with, because a capture that writes to
        // EXTRA_OUTPUT may return no data URI. The camera app itself gets a FileProvider content
        // URI, since another app cannot be handed a plain file URI.
        manager.setCameraPath("file:" + photo.getAbsolutePath());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(activity, "de.alnevan.kapp.fileprovider", photo));

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        // The file picker is the chooser's main intent, and the camera capture is added as an
        // extra initial option beside it.
        Intent chooser = Intent.createChooser(contentIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooser, 2);
        // Returning true tells the WebView that the stored callback will be answered later.
        return true;
    }
}
