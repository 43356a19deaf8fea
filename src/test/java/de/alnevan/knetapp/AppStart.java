/*
 * Runs the app start under Robolectric with native graphics. The manifest's startup provider is
 * created first, as the system does before any activity, and then MainActivity is set up through
 * its lifecycle. The test prints the addresses the content and navigation views last loaded, and
 * draws the decor view into a bitmap saved as a PNG. It asserts nothing and only shows what the
 * start produces.
 */
package de.alnevan.knetapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import de.alnevan.kapp.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done here by Robolectric: creates the manifest's InitializationProvider as a
 * device would, starts MainActivity, prints what the two WebViews loaded and writes a picture of
 * the screen to target/screen.png. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Created before the activity, so whatever the provider initialises is ready when
        // MainActivity starts, as on a device.
        Robolectric.setupContentProvider(InitializationProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView content = activity.findViewById(R.id.webViewContent);
        WebView navigation = activity.findViewById(R.id.nav_view);
        System.out.println("content view loaded: " + shadowOf(content).getLastLoadedUrl());
        System.out.println("navigation view loaded: " + shadowOf(navigation).getLastLoadedUrl());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
