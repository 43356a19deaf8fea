/*
 * Drives KAppWebChromeClient as the started activity installed it on the content view. The first
 * test checks that the loading views follow progress below and at 100. The second test stands in
 * for the page's upload callback with a list of answers and follows each upload through
 * MainActivity's result handling. Its cases are a picked file, a camera capture with and without a
 * result intent, a cancel, a pause while a chooser is open, and a result with another request
 * code. Answers are appended in order, so the list index identifies the case.
 */
package de.alnevan.knetapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import de.alnevan.kapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KAppWebChromeClientTest {

    @Test
    public void loadingViewsFollowTheContentProgress() {
        MainActivity activity = TestHost.start().get();
        WebView content = activity.findViewById(R.id.webViewContent);
        KAppWebChromeClient client = (KAppWebChromeClient) shadowOf(content).getWebChromeClient();
        client.onProgressChanged(content, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_bg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_image).getVisibility());
        client.onProgressChanged(content, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_image).getVisibility());
    }

    @Test
    public void fileUploadAnswersThePage() {
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        WebView content = activity.findViewById(R.id.webViewContent);
        KAppWebChromeClient client = (KAppWebChromeClient) shadowOf(content).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Every answer the page would receive is appended, null included, so answers.get(n) is the
        // answer to the n-th upload.
        ValueCallback<Uri[]> page = answers::add;

        // Null parameters work here because the client never reads them.
        assertTrue(client.onShowFileChooser(content, page, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's main intent is the file picker. The camera capture is its first extra
        // initial intent, writing to a FileProvider URI.
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.alnevan.kapp.fileprovider", photo.getAuthority());
        Uri picked = Uri.parse("content://media/external/images/7");
        // A result whose intent has a data URI answers the page with exactly that URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        client.onShowFileChooser(content, page, null);
        // A null result intent, as a camera capture returns, is answered with the stored file:
        // path inside the app's Pictures directory.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(answers.get(1)[0].toString().startsWith("file:" + activity.getExternalFilesDir("Pictures")));
        client.onShowFileChooser(content, page, null);
        // An intent without data also falls back to the stored camera path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(KAppManager.getInstance().getCameraPath(), answers.get(2)[0].toString());
        client.onShowFileChooser(content, page, null);
        // A cancel answers null, which ends the page's pending upload.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));

        client.onShowFileChooser(content, page, null);
        // Pausing and resuming with an upload pending answers an empty array, so the page is not
        // left waiting.
        controller.pause().resume();
        assertArrayEquals(new Uri[]{}, answers.get(4));
        // Request code 1 is not the chooser's code, so no answer is added and the count stays at
        // five.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(5, answers.size());
    }
}
