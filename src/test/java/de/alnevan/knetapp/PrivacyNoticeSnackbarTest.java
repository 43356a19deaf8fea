/*
 * Checks the privacy snackbar across starts: a fresh start shows it, and tapping its action stores
 * an id under Datenschutz. The next start stays silent, and storing a different id makes the
 * notice show again.
 */
package de.alnevan.knetapp;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeSnackbarTest {

    @Test
    public void noticeShowsUntilConfirmedOncePerId() {
        MainActivity activity = TestHost.start().get();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Unsere Datenschutzerklärung wurde aktualisiert.", text.getText().toString());
        // Idling the main looper runs the work posted by the click, so the preference is written
        // before it is read.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences("de.alnevan.kapp.prefs", 0);
        assertEquals("EN2018_08_23", prefs.getString("Datenschutz", ""));

        // With the current id stored, no snackbar is added at all, so its text view cannot be
        // found.
        assertNull(TestHost.start().get().findViewById(com.google.android.material.R.id.snackbar_text));

        // Commit writes synchronously, so the next start already sees the older id.
        prefs.edit().putString("Datenschutz", "EN2017_01_01").commit();
        activity = TestHost.start().get();
        assertEquals("Unsere Datenschutzerklärung wurde aktualisiert.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }
}
