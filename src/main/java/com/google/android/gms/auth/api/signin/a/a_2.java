/*
 * Reads the saved default Google sign-in account from a private preferences file through one
 * process-wide instance. The entry under the default key holds an id, and that id picks a second
 * entry, "googleSignInAccount:" plus the id, whose JSON text GoogleSignInAccount.zaa turns into an
 * account.
 */
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class a_2 {
    private static a_2 instance;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    private a_2(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance lazily under instanceLock, so concurrent first callers share one
     * object. Only the application context of the first caller is kept; contexts passed later are
     * ignored.
     */
    public static a_2 getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new a_2(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Returns null for a null or empty id, a missing entry, or JSON that fails to parse.
     */
    private final GoogleSignInAccount getAccount(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        String saved = getFromStore(storageKey("googleSignInAccount", guid));
        if (saved != null) {
            try {
                return GoogleSignInAccount.zaa(saved);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private final String getFromStore(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * For example, prefix "googleSignInAccount" and id "x1" give "googleSignInAccount:x1".
     */
    private static String storageKey(String prefix, String id) {
        return prefix + ":" + id;
    }

    public final GoogleSignInAccount getSavedDefaultGoogleSignInAccount() {
        return getAccount(getFromStore("defaultGoogleSignInAccount"));
    }
}
