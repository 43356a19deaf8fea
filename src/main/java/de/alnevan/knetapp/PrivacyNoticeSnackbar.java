/*
 * Shows a snackbar with the given text that stays until its OK action is pressed, and remembers
 * the confirmed notice id under the given key in the app's private preferences. show can be called
 * at every start: once the stored value equals this notice id it does nothing, so a new notice id
 * makes the notice show again.
 */
package de.alnevan.knetapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a privacy notice until the user confirms it. The confirmed notice id is stored under the
 * key, so each notice id is shown until it is confirmed once.
 */
public class PrivacyNoticeSnackbar {
    private final Activity activity;
    private final String noticeId;
    private final String text;
    private final String key;

    public PrivacyNoticeSnackbar(Activity activity, String noticeId, String text, String key) {
        this.activity = activity;
        this.noticeId = noticeId;
        this.text = text;
        this.key = key;
    }

    public void show() {
        final SharedPreferences prefs = activity.getSharedPreferences("de.alnevan.kapp.prefs", Context.MODE_PRIVATE);
        // When nothing is stored, the empty default is compared, so the notice keeps showing until
        // the first confirmation.
        if (noticeId.equals(prefs.getString(key, ""))) {
            return;
        }
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE)
                .setAction(KAppManager.translateResource(activity, "ButtonOk"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saved only when the OK action is pressed, and written in the background
                        // with apply.
                        prefs.edit().putString(key, noticeId).apply();
                    }
                })
                .show();
    }
}
